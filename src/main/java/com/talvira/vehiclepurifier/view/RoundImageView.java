package com.talvira.vehiclepurifier.view;

import android.content.Context;
import android.content.res.TypedArray;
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

import com.talvira.vehiclepurifier.R;

/**
 * An ImageView that shows its image cropped to a circle (the user's avatar), optionally with an
 * inner and an outer ring. XML attributes (styleable roundedimageview): border_thickness
 * (dimension, the width of each ring), border_inside_color and border_outside_color (colors; a
 * ring is drawn only when its color is given).
 */
public class RoundImageView extends ImageView {
	private static final int NO_COLOR = 0;

	private int borderThickness;
	private int insideColor = NO_COLOR;
	private int outsideColor = NO_COLOR;
	private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();
	/* The last non-bitmap drawable drawn and its rendering, reused while it stays the same. */
	private Drawable renderedDrawable;
	private Bitmap renderedBitmap;

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
			borderThickness = a.getDimensionPixelSize(
					R.styleable.roundedimageview_border_thickness, 0);
			insideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, NO_COLOR);
			outsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, NO_COLOR);
			a.recycle();
		}
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = toBitmap(getDrawable());
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (bitmap == null || width <= 0 || height <= 0) {
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		float radius = Math.min(width, height) / 2f;
		int rings = (insideColor != NO_COLOR ? 1 : 0) + (outsideColor != NO_COLOR ? 1 : 0);
		float imageRadius = Math.max(0, radius - rings * borderThickness);

		// Scale the bitmap to cover the circle and centre it (centre-crop).
		float size = imageRadius * 2;
		float scale = Math.max(size / bitmap.getWidth(), size / bitmap.getHeight());
		shaderMatrix.setScale(scale, scale);
		shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f,
				cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		imagePaint.setShader(shader);
		canvas.drawCircle(cx, cy, imageRadius, imagePaint);

		if (borderThickness > 0) {
			borderPaint.setStrokeWidth(borderThickness);
			float ringRadius = imageRadius + borderThickness / 2f;
			if (insideColor != NO_COLOR) {
				borderPaint.setColor(insideColor);
				canvas.drawCircle(cx, cy, ringRadius, borderPaint);
				ringRadius += borderThickness;
			}
			if (outsideColor != NO_COLOR) {
				borderPaint.setColor(outsideColor);
				canvas.drawCircle(cx, cy, ringRadius, borderPaint);
			}
		}
	}

	/** The drawable as a bitmap: a BitmapDrawable's own, otherwise drawn into a new one. */
	private Bitmap toBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		if (drawable == renderedDrawable && renderedBitmap != null) {
			return renderedBitmap;
		}
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
		if (w <= 0 || h <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		renderedDrawable = drawable;
		renderedBitmap = bitmap;
		return bitmap;
	}
}
