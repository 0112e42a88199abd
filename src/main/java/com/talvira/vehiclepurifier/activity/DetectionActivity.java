/*
 * Shows a four-page vertical pager for a one-key detection screen. It animates an image on the
 * current page and starts detection from a button on the last page. initView must run before
 * listener, because listener uses start_Test, which initView looks up on the fourth inflated page.
 * The page-change listener starts the selected page's animation and clears those of nearby pages.
 * The start button goes through the handler, which checks the bound device and the static
 * BluetoothService flags, sets those flags to detection when allowed, and finishes the activity in
 * every case.
 */
package com.talvira.vehiclepurifier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.entity.DeviceState;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.service.BluetoothService;
import com.talvira.vehiclepurifier.tool.ToastUtil;
import com.talvira.vehiclepurifier.view.VerticalViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 一键检测
 * 
 */
public class DetectionActivity extends BaseActivity {

	/**
	 * Holds the four inflated pages in order; indices 0 to 3 serve both for the view lookups in
	 * initView and as pager positions in onPageSelected.
	 */
	private List<View> listViews = new ArrayList<View>();
	@CDInjectView(id = R.id.verticalviewpager)
	private VerticalViewPager verticalViewPager;
	@CDInjectView(id = R.id.vpheadview_txtcent)
	private TextView vp_center_txt;
	@CDInjectView(id = R.id.vpheadview_imgleft)
	private ImageView vp_left_img;
	@CDInjectView(id = R.id.vpheadview_leftlayout)
	private LinearLayout vp_left_layout;
	private ImageView lay1_round_img, lay2_round_img, lay3_scale_img;
	private Button start_Test;

	private Context context = this;

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		// initView must come first: listener dereferences start_Test and the pager, which are only
		// set up there.
		initView();
		listener();
	}

	private void initView() {

		vp_left_img.setImageResource(R.drawable.back);
		vp_center_txt.setText("一键检测");

		LayoutInflater mInflater = getLayoutInflater();
		// Inflated with a null parent, so each page stays detached until the adapter adds it to
		// the pager.
		listViews.add(mInflater.inflate(R.layout.lay1, null));
		listViews.add(mInflater.inflate(R.layout.lay2, null));
		listViews.add(mInflater.inflate(R.layout.lay3, null));
		listViews.add(mInflater.inflate(R.layout.lay4, null));

		lay1_round_img = (ImageView) listViews.get(0).findViewById(R.id.lay1_round_img);
		lay2_round_img = (ImageView) listViews.get(1).findViewById(R.id.lay2_round_img);
		lay3_scale_img = (ImageView) listViews.get(2).findViewById(R.id.lay3_scale_img);
		start_Test = (Button) listViews.get(3).findViewById(R.id.start_Test);

		// Page 0 is visible first, so its rotation starts here rather than waiting for a page
		// change.
		initanimaion(lay1_round_img);

		verticalViewPager.setAdapter(new MyPagerAdapter(listViews));
	}

	private void listener() {

		start_Test.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The click goes through the handler with what 46, and handleMessage acts only on
				// that same value, so the two must change together.
				handler.sendEmptyMessage(46);
			}
		});
		vp_left_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DetectionActivity.this.finish();
			}
		});
		verticalViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Log.d("onPageSelected", "onPageSelected" + position);
				// Each branch starts the selected page's animation and clears the animations of
				// adjacent pages; position 3, the button page, only clears page 2's scale
				// animation. Example: swiping from page 1 to page 2 clears lay2_round_img and
				// starts the scale set on lay3_scale_img.
				if (position == 0) {
					initanimaion(lay1_round_img);
					if (lay2_round_img != null) {
						lay2_round_img.clearAnimation();
					}
				} else if (position == 1) {
					initanimaion(lay2_round_img);

					if (lay1_round_img != null) {
						lay1_round_img.clearAnimation();
					}
					if (lay3_scale_img != null) {
						lay3_scale_img.clearAnimation();
					}

				} else if (position == 2) {
					if (lay2_round_img != null) {
						lay2_round_img.clearAnimation();
					}
					ContinueAnimation(lay3_scale_img);

				} else {
					if (lay3_scale_img != null) {
						lay3_scale_img.clearAnimation();
					}
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Serves the pre-built page views directly: instantiateItem adds the stored view to the
	 * container and returns that view as the page key, so isViewFromObject is an identity check
	 * and destroyItem removes the same view. The casts require the container to be a
	 * VerticalViewPager.
	 */
	public class MyPagerAdapter extends PagerAdapter {

		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((VerticalViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((VerticalViewPager) container).addView(mListViews.get(position));
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	/**
	 * Loads the rotation from resources, then overrides its duration to 2000 ms with a linear
	 * interpolator so the speed stays constant; fillAfter keeps the last frame. A new Animation is
	 * built on each call and replaces any animation running on that view.
	 */
	public void initanimaion(ImageView imageView) {
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.refresh_icon_animation);
		operatingAnim.setDuration(2000);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		operatingAnim.setFillAfter(true);
		imageView.startAnimation(operatingAnim);
	}

	/**
	 * Plays two scale animations at once in one AnimationSet that does not share its interpolator;
	 * the set's 3000 ms duration is applied to both children. Only the first child gets the linear
	 * interpolator and fillAfter.
	 */
	public void ContinueAnimation(ImageView imageView) {
		AnimationSet set = new AnimationSet(false);
		Animation scalmax = AnimationUtils.loadAnimation(this, R.anim.scaleanim);
		Animation scalmax2 = AnimationUtils.loadAnimation(this, R.anim.scaleanim2);
		set.addAnimation(scalmax);
		set.addAnimation(scalmax2);
		set.setDuration(3000);
		LinearInterpolator lin = new LinearInterpolator();
		scalmax.setInterpolator(lin);
		scalmax.setFillAfter(true);
		imageView.startAnimation(set);
	}
	
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {  
		public void handleMessage(Message msg) {  
			if (msg.what == 46) {
				// Detection may start only when the bound device is in DS_United state and
				// isBone() is true; otherwise a toast asks the user to connect the bound device.
				// It is refused as busy when BluetoothService.isCan is false or destate already
				// equals detection, so a second press does not restart a running detection.
				if (CDApplication.userInfo.getMyDevice().getDeviceState() == DeviceState.DS_United && CDApplication.userInfo.getMyDevice().isBone()) {
					if (!BluetoothService.isCan || BluetoothService.destate == BluetoothService.detection) {
						ToastUtil.showLong(context, "设备正忙！请稍后再试");
					} else {
						// Both state and destate are set to detection; destate is the field the
						// busy check above reads on the next press.
						CDApplication.isDetec = true;
						BluetoothService.state = BluetoothService.detection;
						BluetoothService.destate = BluetoothService.detection;
					}
				} else {
					ToastUtil.showLong(context, "请链接已绑定设备");
				}
				// Runs in every branch, whether detection was started or refused.
				DetectionActivity.this.finish();
			}
		};
	};
}
