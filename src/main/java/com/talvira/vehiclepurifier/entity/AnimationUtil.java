/*
 * Starts view animations loaded from animation resources. Both initanimaion overloads play the
 * refresh icon animation with a linear interpolator and keep its end state, while
 * ContinueAnimation plays two scale animations together as one set.
 */
package com.talvira.vehiclepurifier.entity;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.talvira.vehiclepurifier.R;

public class AnimationUtil {
	//初始化动画
	public	static void initanimaion(View imageView ,Context context) {
		Animation operatingAnim = AnimationUtils.loadAnimation(context,
				R.anim.refresh_icon_animation);
		// Replaces the resource's duration with 2000 ms; the overload below takes the duration in
		// milliseconds from the caller instead.
		operatingAnim.setDuration(2000);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		// Keeps the view at the animation's final transform after it ends instead of snapping
		// back.
		operatingAnim.setFillAfter(true);
		// 开始动画
		imageView.startAnimation(operatingAnim);
	}
	public	static void initanimaion(View imageView ,Context context,int time) {
		Animation operatingAnim = AnimationUtils.loadAnimation(context,
				R.anim.refresh_icon_animation);
		operatingAnim.setDuration(time);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		operatingAnim.setFillAfter(true);
		// 开始动画
		imageView.startAnimation(operatingAnim);
	}
	//持续向外缩放
	public static void ContinueAnimation(View imageView, Context context){
		// true makes the children share the set's interpolator.
		AnimationSet set=new AnimationSet(true);
		Animation scalmax = AnimationUtils.loadAnimation(context,
				R.anim.scaleanim);
		Animation scalmax2 = AnimationUtils.loadAnimation(context,
				R.anim.scaleanim2);
		set.addAnimation(scalmax);
		set.addAnimation(scalmax2);
		// On a set, the duration is applied to each child, so both scales run 3000 ms together.
		set.setDuration(3000);
		LinearInterpolator lin = new LinearInterpolator();
		scalmax.setInterpolator(lin);
		scalmax.setFillAfter(true);
		imageView.startAnimation(set);				

	};
}
