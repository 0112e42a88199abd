package com.talvira.vehiclepurifier.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel of strings. The current item sits in the middle band between two
 * lines, with the neighbouring items above and below fading out. Dragging or flinging scrolls the
 * items and the wheel always comes to rest on an item; tapping an item above or below the band
 * scrolls to it. Each change of the current item is reported to the changing listeners.
 */
public class WheelView extends View {
	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	private static final float ITEM_HEIGHT_FACTOR = 2.4f;
	private static final int SETTLE_DURATION = 200;
	private static final int FRAME_DELAY = 16;

	private ArrayWheelAdapter<?> adapter;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	private int currentItem;
	/** How far the items have moved up from the current item's rest position, in pixels. */
	private int scrollOffset;
	private final List<OnWheelChangedListener> changingListeners =
			new ArrayList<OnWheelChangedListener>();

	private final float defaultTextSize;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Scroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private float downY, lastY;
	private boolean moved;
	private int lastScrollerY;
	/** True while the scroller runs a fling, after which the wheel still has to settle. */
	private boolean flinging;

	private final Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			int delta = y - lastScrollerY;
			lastScrollerY = y;
			if (delta != 0 && !doScroll(delta) && flinging) {
				// Reached the first or last item.
				scroller.forceFinished(true);
			}
			if (!scroller.isFinished()) {
				postDelayed(this, FRAME_DELAY);
			} else if (flinging) {
				flinging = false;
				settle();
			}
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		scroller = new Scroller(context);
		defaultTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				context.getResources().getDisplayMetrics());
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.BLACK);
		linePaint.setColor(0xffc8c8c8);
		linePaint.setStrokeWidth(Math.max(1, TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics())));
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		if (listener != null) {
			changingListeners.add(listener);
		}
	}

	/**
	 * Shows these items. The current item is kept when the new items have it, otherwise it
	 * becomes the last item; no change is reported.
	 */
	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		resetScroll();
		int count = getItemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		requestLayout();
		invalidate();
	}

	/** How many items the wheel is tall. */
	public void setVisibleItems(int count) {
		visibleItems = Math.max(1, count);
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Makes index (kept within the items) the current item, telling the listeners if it changed. */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		resetScroll();
		changeCurrentItem(Math.max(0, Math.min(count - 1, index)));
		invalidate();
	}

	private void changeCurrentItem(int index) {
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(
				changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private float getTextSize() {
		return adapter == null ? defaultTextSize : adapter.getTextSize();
	}

	private int getItemHeight() {
		return Math.max(1, Math.round(getTextSize() * ITEM_HEIGHT_FACTOR));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredHeight = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
		textPaint.setTextSize(getTextSize());
		float widest = 0;
		for (int i = 0; i < getItemsCount(); i++) {
			CharSequence text = adapter.getItemText(i);
			widest = Math.max(widest, textPaint.measureText(text, 0, text.length()));
		}
		int desiredWidth = (int) Math.ceil(widest + getTextSize() * 2) + getPaddingLeft()
				+ getPaddingRight();
		setMeasuredDimension(resolveSize(Math.max(desiredWidth, getSuggestedMinimumWidth()),
				widthMeasureSpec), resolveSize(Math.max(desiredHeight,
				getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int itemHeight = getItemHeight();
		int top = getPaddingTop();
		int height = getHeight() - top - getPaddingBottom();
		int left = getPaddingLeft();
		int width = getWidth() - left - getPaddingRight();
		float centerY = top + height / 2f;
		float centerX = left + width / 2f;
		float textSize = getTextSize();
		float fadeDistance = itemHeight * (visibleItems / 2f + 0.5f);

		canvas.save();
		canvas.clipRect(left, top, left + width, top + height);
		int half = visibleItems / 2 + 1;
		for (int j = -half; j <= half; j++) {
			CharSequence text = adapter == null ? null : adapter.getItemText(currentItem + j);
			if (text == null) {
				continue;
			}
			float itemCenter = centerY + j * itemHeight - scrollOffset;
			float distance = Math.min(1f, Math.abs(itemCenter - centerY) / fadeDistance);
			textPaint.setTextSize(textSize);
			float textWidth = textPaint.measureText(text, 0, text.length());
			if (textWidth > width && textWidth > 0) {
				textPaint.setTextSize(textSize * width / textWidth);
			}
			textPaint.setAlpha((int) (255 * (1f - 0.75f * distance)));
			Paint.FontMetrics metrics = textPaint.getFontMetrics();
			float baseline = itemCenter - (metrics.ascent + metrics.descent) / 2f;
			canvas.drawText(text, 0, text.length(), centerX, baseline, textPaint);
		}
		canvas.restore();

		float bandTop = centerY - itemHeight / 2f;
		float bandBottom = centerY + itemHeight / 2f;
		canvas.drawLine(left, bandTop, left + width, bandTop, linePaint);
		canvas.drawLine(left, bandBottom, left + width, bandBottom, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			stopScrolling();
			downY = lastY = event.getY();
			moved = false;
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!moved && Math.abs(event.getY() - downY) > touchSlop) {
				moved = true;
			}
			if (moved) {
				doScroll(Math.round(lastY - event.getY()));
				lastY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (moved) {
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = velocityTracker.getYVelocity();
				if (Math.abs(velocity) > minFlingVelocity) {
					fling(-velocity);
				} else {
					settle();
				}
			} else {
				// A tap on an item away from the band scrolls to it.
				float centerY = getPaddingTop()
						+ (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
				int items = Math.round((event.getY() - centerY) / getItemHeight());
				if (items != 0) {
					smoothScrollBy(items * getItemHeight() - scrollOffset);
				}
			}
			recycleVelocityTracker();
			return true;
		case MotionEvent.ACTION_CANCEL:
			settle();
			recycleVelocityTracker();
			return true;
		default:
			return true;
		}
	}

	private void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * Moves the items up by delta pixels (down when negative), within the first and last item,
	 * and makes the item nearest the band the current one.
	 *
	 * @return false when the move was cut short at the first or last item
	 */
	private boolean doScroll(int delta) {
		int count = getItemsCount();
		if (count == 0) {
			return false;
		}
		int itemHeight = getItemHeight();
		int wanted = currentItem * itemHeight + scrollOffset + delta;
		int position = Math.max(0, Math.min((count - 1) * itemHeight, wanted));
		int nearest = Math.round(position / (float) itemHeight);
		scrollOffset = position - nearest * itemHeight;
		changeCurrentItem(nearest);
		invalidate();
		return position == wanted;
	}

	private void fling(float velocity) {
		stopScrolling();
		flinging = true;
		lastScrollerY = 0;
		scroller.fling(0, 0, 0, Math.round(velocity), 0, 0, -0x3fffffff, 0x3fffffff);
		postDelayed(scrollRunnable, FRAME_DELAY);
	}

	/** Scrolls the rest of the way onto the current item. */
	private void settle() {
		if (scrollOffset != 0) {
			smoothScrollBy(-scrollOffset);
		}
	}

	private void smoothScrollBy(int distance) {
		stopScrolling();
		lastScrollerY = 0;
		scroller.startScroll(0, 0, 0, distance, SETTLE_DURATION);
		postDelayed(scrollRunnable, FRAME_DELAY);
	}

	/** Stops any scrolling where it is. */
	private void stopScrolling() {
		removeCallbacks(scrollRunnable);
		scroller.forceFinished(true);
		flinging = false;
	}

	/** Stops any scrolling and puts the current item back in the band. */
	private void resetScroll() {
		stopScrolling();
		if (scrollOffset != 0) {
			scrollOffset = 0;
			invalidate();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		resetScroll();
		super.onDetachedFromWindow();
	}
}
