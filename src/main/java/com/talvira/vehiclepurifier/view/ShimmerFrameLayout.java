package com.talvira.vehiclepurifier.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose children shimmer: they are drawn dimmed (base alpha), and a bright band
 * sweeps across them from bottom to top again and again. The band is always linear and as wide as
 * the view.
 */
public class ShimmerFrameLayout extends FrameLayout {

	/** Direction of the sweep: CW_270, bottom to top, the one the home screen sets. */
	public enum MaskAngle {
		CW_270
	}

	private float baseAlpha;
	private int duration;
	private float dropoff;

	private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix maskMatrix = new Matrix();
	private boolean maskDirty = true;
	private ValueAnimator animator;
	/** True after startShimmerAnimation; the animation pauses while the view is detached. */
	private boolean started;

	public ShimmerFrameLayout(Context context) {
		this(context, null);
	}

	public ShimmerFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShimmerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		useDefaults();
	}

	/** Puts every setting back to its default: base alpha 0.3, 1000 ms per sweep, dropoff 0.5. */
	public void useDefaults() {
		baseAlpha = 0.3f;
		duration = 1000;
		dropoff = 0.5f;
		settingsChanged();
	}

	/** Length of one sweep in ms. */
	public void setDuration(int duration) {
		this.duration = duration;
		settingsChanged();
	}

	/** Alpha (0 to 1) of the children outside the bright band. */
	public void setBaseAlpha(float alpha) {
		this.baseAlpha = Math.max(0f, Math.min(1f, alpha));
		settingsChanged();
	}

	/** Width of the band's fading edges, as a fraction of the view. */
	public void setDropoff(float dropoff) {
		this.dropoff = dropoff;
		settingsChanged();
	}

	/** The sweep always runs at CW_270. */
	public void setAngle(MaskAngle angle) {
	}

	/** Starts sweeping; does nothing if already started. */
	public void startShimmerAnimation() {
		if (started) {
			return;
		}
		started = true;
		runAnimator();
	}

	private void settingsChanged() {
		maskDirty = true;
		if (started) {
			cancelAnimator();
			runAnimator();
		}
		invalidate();
	}

	private void runAnimator() {
		cancelAnimator();
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(Math.max(1, duration));
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				invalidate();
			}
		});
		animator.start();
	}

	private void cancelAnimator() {
		if (animator != null) {
			animator.removeAllUpdateListeners();
			animator.cancel();
			animator = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (started && animator == null) {
			runAnimator();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		cancelAnimator();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		maskDirty = true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (!started || animator == null || width <= 0 || height <= 0) {
			super.dispatchDraw(canvas);
			return;
		}
		// The children, dimmed.
		int save = canvas.saveLayerAlpha(0, 0, width, height, (int) (baseAlpha * 255),
				Canvas.ALL_SAVE_FLAG);
		super.dispatchDraw(canvas);
		canvas.restoreToCount(save);

		// The children again, kept only where the band is.
		save = canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);
		super.dispatchDraw(canvas);
		if (maskDirty) {
			buildMask(height);
		}
		float progress = (Float) animator.getAnimatedValue();
		maskMatrix.setTranslate(0, height - progress * 2 * height);
		maskPaint.getShader().setLocalMatrix(maskMatrix);
		canvas.drawRect(0, 0, width, height, maskPaint);
		canvas.restoreToCount(save);
	}

	/** The band: clear, fading in over the dropoff to opaque at its middle, fading out. */
	private void buildMask(int height) {
		float edge = Math.max(0f, dropoff);
		float[] positions = { clamp((1f - edge) / 2f), 0.5f, clamp((1f + edge) / 2f) };
		int[] colors = { 0x00ffffff, 0xffffffff, 0x00ffffff };
		maskPaint.setShader(new LinearGradient(0, 0, 0, height, colors, positions,
				Shader.TileMode.CLAMP));
		maskDirty = false;
	}

	private static float clamp(float value) {
		return Math.max(0f, Math.min(1f, value));
	}
}
