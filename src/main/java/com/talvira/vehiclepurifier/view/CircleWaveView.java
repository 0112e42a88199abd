package com.talvira.vehiclepurifier.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The search radar: circles that grow from the centre and fade out, a new one starting at even
 * intervals, while a search runs. start() runs it, pause() freezes it where it is, stop() ends it
 * and clears the circles.
 */
public class CircleWaveView extends View {
	private static final int COLOR = 0xff39b1e5;
	private static final int WAVES = 3;
	private static final long WAVE_DURATION = 3000;
	private static final long FRAME_DELAY = 30;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Progress of each circle from 0 (just started) to 1 (gone), oldest first. */
	private final List<Float> waves = new ArrayList<Float>();
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			step();
			invalidate();
			if (running) {
				postDelayed(this, FRAME_DELAY);
			}
		}
	};

	public CircleWaveView(Context context) {
		super(context);
		paint.setStyle(Paint.Style.FILL);
	}

	public CircleWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.FILL);
	}

	/** Starts, or resumes after pause(), the animation. */
	public void start() {
		if (running) {
			return;
		}
		running = true;
		if (waves.isEmpty()) {
			waves.add(0f);
		}
		removeCallbacks(tick);
		postDelayed(tick, FRAME_DELAY);
	}

	/** Freezes the circles where they are. */
	public void pause() {
		running = false;
		removeCallbacks(tick);
	}

	/** Ends the animation and clears the circles. */
	public void stop() {
		running = false;
		removeCallbacks(tick);
		waves.clear();
		invalidate();
	}

	private void step() {
		float delta = (float) FRAME_DELAY / WAVE_DURATION;
		for (int i = waves.size() - 1; i >= 0; i--) {
			float progress = waves.get(i) + delta;
			if (progress >= 1f) {
				waves.remove(i);
			} else {
				waves.set(i, progress);
			}
		}
		if (waves.isEmpty() || waves.get(waves.size() - 1) >= 1f / WAVES) {
			waves.add(0f);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (running) {
			removeCallbacks(tick);
			postDelayed(tick, FRAME_DELAY);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(tick);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		float maxRadius = Math.min(width, height) / 2f;
		float minRadius = maxRadius / 5f;
		for (float progress : waves) {
			paint.setColor(COLOR);
			paint.setAlpha((int) (160 * (1f - progress)));
			canvas.drawCircle(cx, cy, minRadius + (maxRadius - minRadius) * progress, paint);
		}
		if (!waves.isEmpty()) {
			paint.setColor(COLOR);
			canvas.drawCircle(cx, cy, minRadius, paint);
		}
	}
}
