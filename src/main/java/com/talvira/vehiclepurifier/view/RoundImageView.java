/*
 * Draws the drawable as a circle filled through a bitmap shader, in place of ImageView's own
 * drawing. The drawable is first turned into a bitmap, then scaled to cover the circle and centred
 * on it. Outside the circle nothing is painted. Because super.onDraw is never called, the view's
 * scaleType has no effect on what appears.
 */
package com.talvira.vehiclepurifier.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image cropped to a circle (the user's avatar).
 */
public class RoundImageView extends ImageView {
	/**
	 * Reused across draws; onDraw gives it a new shader on every frame.
	 */
	private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = toBitmap(getDrawable());
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Nothing is drawn without an image or before the view has room inside its padding.
		if (bitmap == null || width <= 0 || height <= 0) {
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		float imageRadius = Math.min(width, height) / 2f;

		// Scale the bitmap to cover the circle and centre it (centre-crop).
		float size = imageRadius * 2;
		// The larger ratio makes the shorter side fill the diameter. A 200x100 bitmap in a circle
		// of radius 50 scales by max(0.5, 1.0) = 1.0, so the extra width is cropped.
		float scale = Math.max(size / bitmap.getWidth(), size / bitmap.getHeight());
		shaderMatrix.setScale(scale, scale);
		// Moves the scaled bitmap's centre onto the circle's centre; in that example the bitmap's
		// left edge lands at cx - 100.
		shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f,
				cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		imagePaint.setShader(shader);
		canvas.drawCircle(cx, cy, imageRadius, imagePaint);
	}

	/** The drawable as a bitmap: a BitmapDrawable's own, otherwise drawn into a new one. */
	private Bitmap toBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// A drawable with no intrinsic size, such as a plain color, takes the view's size instead;
		// if that is still zero, nothing is drawn.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
		if (w <= 0 || h <= 0) {
			return null;
		}
		// For drawables that are not BitmapDrawables, a new bitmap is allocated on every draw.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
