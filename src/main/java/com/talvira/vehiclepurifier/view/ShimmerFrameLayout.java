package com.talvira.vehiclepurifier.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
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

import com.talvira.vehiclepurifier.R;

/**
 * A FrameLayout whose children shimmer: they are drawn dimmed (base alpha), and a bright band
 * sweeps across them again and again in the direction of the mask angle.
 * <p>
 * XML attributes (styleable ShimmerFrameLayout) read here: auto_start, base_alpha, duration,
 * repeat_count, repeat_delay, repeat_mode (restart or reverse), angle (cw_0, cw_90, cw_180,
 * cw_270), dropoff and intensity. The band is always linear and as wide as the view.
 */
public class ShimmerFrameLayout extends FrameLayout {

	/** Direction of the sweep: CW_0 left to right, CW_90 top to bottom, and so on clockwise. */
	public enum MaskAngle {
		CW_0, CW_90, CW_180, CW_270
	}

	private boolean autoStart;
	private float baseAlpha;
	private int duration;
	private int repeatCount;
	private int repeatDelay;
	private int repeatMode;
	private MaskAngle angle;
	private float dropoff;
	private float intensity;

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
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShimmerFrameLayout);
			autoStart = a.getBoolean(R.styleable.ShimmerFrameLayout_auto_start, autoStart);
			baseAlpha = a.getFloat(R.styleable.ShimmerFrameLayout_base_alpha, baseAlpha);
			duration = a.getInt(R.styleable.ShimmerFrameLayout_duration, duration);
			repeatCount = a.getInt(R.styleable.ShimmerFrameLayout_repeat_count, repeatCount);
			repeatDelay = a.getInt(R.styleable.ShimmerFrameLayout_repeat_delay, repeatDelay);
			repeatMode = a.getInt(R.styleable.ShimmerFrameLayout_repeat_mode, 1) == 2
					? ValueAnimator.REVERSE : ValueAnimator.RESTART;
			angle = toAngle(a.getInt(R.styleable.ShimmerFrameLayout_angle, 0));
			dropoff = a.getFloat(R.styleable.ShimmerFrameLayout_dropoff, dropoff);
			intensity = a.getFloat(R.styleable.ShimmerFrameLayout_intensity, intensity);
			a.recycle();
		}
	}

	/** The attribute's enum value (0-3, or the angle in degrees) as a MaskAngle. */
	private static MaskAngle toAngle(int value) {
		switch (value) {
		case 1:
		case 90:
			return MaskAngle.CW_90;
		case 2:
		case 180:
			return MaskAngle.CW_180;
		case 3:
		case 270:
			return MaskAngle.CW_270;
		default:
			return MaskAngle.CW_0;
		}
	}

	/**
	 * Puts every setting back to its default: no auto start, base alpha 0.3, 1000 ms per sweep,
	 * repeated forever without delay, angle CW_0, dropoff 0.5, intensity 0.
	 */
	public void useDefaults() {
		autoStart = false;
		baseAlpha = 0.3f;
		duration = 1000;
		repeatCount = ValueAnimator.INFINITE;
		repeatDelay = 0;
		repeatMode = ValueAnimator.RESTART;
		angle = MaskAngle.CW_0;
		dropoff = 0.5f;
		intensity = 0f;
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

	public void setAngle(MaskAngle angle) {
		this.angle = angle == null ? MaskAngle.CW_0 : angle;
		settingsChanged();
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
		int sweep = Math.max(1, duration);
		// The value runs past 1 during the repeat delay; the band is off screen meanwhile.
		animator = ValueAnimator.ofFloat(0f, 1f + (float) Math.max(0, repeatDelay) / sweep);
		animator.setDuration(sweep + Math.max(0, repeatDelay));
		animator.setRepeatCount(repeatCount);
		animator.setRepeatMode(repeatMode);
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
		} else if (autoStart && !started) {
			startShimmerAnimation();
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
			buildMask(width, height);
		}
		float progress = Math.min(1f, (Float) animator.getAnimatedValue());
		float dx = 0, dy = 0;
		switch (angle) {
		case CW_90:
			dy = -height + progress * 2 * height;
			break;
		case CW_180:
			dx = width - progress * 2 * width;
			break;
		case CW_270:
			dy = height - progress * 2 * height;
			break;
		default:
			dx = -width + progress * 2 * width;
			break;
		}
		maskMatrix.setTranslate(dx, dy);
		maskPaint.getShader().setLocalMatrix(maskMatrix);
		canvas.drawRect(0, 0, width, height, maskPaint);
		canvas.restoreToCount(save);
	}

	/** The band: clear, fading in over the dropoff, opaque over the intensity, fading out. */
	private void buildMask(int width, int height) {
		float inner = Math.max(0f, Math.min(1f, intensity));
		float edge = Math.max(0f, dropoff);
		float[] positions = {
				clamp((1f - inner - edge) / 2f), clamp((1f - inner) / 2f),
				clamp((1f + inner) / 2f), clamp((1f + inner + edge) / 2f) };
		int[] colors = { 0x00ffffff, 0xffffffff, 0xffffffff, 0x00ffffff };
		boolean horizontal = angle == MaskAngle.CW_0 || angle == MaskAngle.CW_180;
		maskPaint.setShader(new LinearGradient(0, 0, horizontal ? width : 0,
				horizontal ? 0 : height, colors, positions, Shader.TileMode.CLAMP));
		maskDirty = false;
	}

	private static float clamp(float value) {
		return Math.max(0f, Math.min(1f, value));
	}
}
