/*
 * onInterceptTouchEvent claims a gesture when it moves mostly vertically beyond the touch slop, or
 * when it lands while a settle is running. onTouchEvent then scrolls the whole group by the
 * finger's travel and, on release, picks a target page from fling speed and position. settleToItem
 * updates currentItem, repopulates pages through the adapter, reports the change and starts a
 * Scroller that settleRunnable drives frame by frame. onLayout places each page at its position
 * times the pager height, so a scroll offset of currentItem times height shows the current page.
 * The dragging flag and velocity tracker are shared by both touch methods and cleared together in
 * endDrag.
 */
package com.talvira.vehiclepurifier.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager whose pages are stacked vertically and turned by swiping up or down. Each page fills
 * the pager. Pages come from a support PagerAdapter; the current page and its two neighbours are
 * instantiated, the others destroyed. Page changes are reported through a
 * ViewPager.OnPageChangeListener's onPageSelected; the first page is shown without that call. The
 * adapter's page set is read when it is set (PagerAdapter.notifyDataSetChanged is not observed).
 */
public class VerticalViewPager extends ViewGroup {
	/**
	 * Settle animation length in ms; FRAME_DELAY is the pause between settle frames.
	 */
	private static final int SETTLE_DURATION = 300;
	private static final int FRAME_DELAY = 16;

	/** One instantiated page: the adapter's key object and its position. */
	private static class ItemInfo {
		final Object object;
		final int position;

		ItemInfo(Object object, int position) {
			this.object = object;
			this.position = position;
		}
	}

	private PagerAdapter adapter;
	private ViewPager.OnPageChangeListener pageChangeListener;
	/**
	 * Pages instantiated now, in no set order; populate keeps only positions currentItem-1 to
	 * currentItem+1 here.
	 */
	private final List<ItemInfo> items = new ArrayList<ItemInfo>();
	private int currentItem;

	private final Scroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private VelocityTracker velocityTracker;
	/**
	 * The initial coordinates decide whether a drag starts; lastY holds the previous move's y for
	 * incremental scrolling.
	 */
	private float initialX, initialY, lastY;
	private boolean dragging;

	/**
	 * Steps the Scroller by hand and reposts itself every FRAME_DELAY ms until the scroll
	 * finishes.
	 */
	private final Runnable settleRunnable = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(0, scroller.getCurrY());
			}
			if (!scroller.isFinished()) {
				postDelayed(this, FRAME_DELAY);
			}
		}
	};

	public VerticalViewPager(Context context) {
		this(context, null);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		// A release must be four times the system minimum fling velocity to turn a page by
		// flinging; slower releases snap to the nearest page.
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
		scroller = new Scroller(context);
	}

	/** Sets the adapter and shows its first page. */
	public void setAdapter(PagerAdapter adapter) {
		this.adapter = adapter;
		// Populates around currentItem as it stands; an empty adapter instantiates nothing.
		populate();
		requestLayout();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	private int getPageCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	/** Instantiates the current page and its neighbours and destroys the pages further away. */
	private void populate() {
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		// Window of pages to keep: in a five-page adapter, currentItem 0 keeps pages 0 to 1, and
		// currentItem 2 keeps pages 1 to 3.
		int first = Math.max(0, currentItem - 1);
		int last = Math.min(count - 1, currentItem + 1);
		adapter.startUpdate(this);
		// Iterates backwards so that removing an entry does not skip the next one.
		for (int i = items.size() - 1; i >= 0; i--) {
			ItemInfo item = items.get(i);
			if (item.position < first || item.position > last) {
				adapter.destroyItem(this, item.position, item.object);
				items.remove(i);
			}
		}
		for (int position = first; position <= last; position++) {
			if (infoForPosition(position) == null) {
				items.add(new ItemInfo(adapter.instantiateItem(this, position), position));
			}
		}
		ItemInfo current = infoForPosition(currentItem);
		if (current != null) {
			adapter.setPrimaryItem(this, currentItem, current.object);
		}
		adapter.finishUpdate(this);
	}

	private ItemInfo infoForPosition(int position) {
		for (ItemInfo item : items) {
			if (item.position == position) {
				return item;
			}
		}
		return null;
	}

	private ItemInfo infoForChild(View child) {
		for (ItemInfo item : items) {
			// Children are matched to pages through isViewFromObject, because instantiateItem may
			// return a key object rather than the view itself.
			if (adapter.isViewFromObject(child, item.object)) {
				return item;
			}
		}
		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Every visible page gets exactly the pager's own size.
		int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(childWidth, childHeight);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ItemInfo item = adapter == null ? null : infoForChild(child);
			if (item != null && child.getVisibility() != GONE) {
				// Pages sit one pager height apart: position 3 in a 600-px pager spans y 1800 to
				// 2400.
				int top = item.position * height;
				child.layout(0, top, width, top + height);
			}
		}
		// Realigns to the current page after a size change, but not while a drag or a settle is
		// controlling the scroll.
		if (changed && scroller.isFinished() && !dragging) {
			scrollTo(0, currentItem * height);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (getPageCount() == 0) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialX = ev.getX();
			initialY = lastY = ev.getY();
			if (!scroller.isFinished()) {
				// Catch the page while it settles.
				removeCallbacks(settleRunnable);
				scroller.abortAnimation();
				startDrag();
			}
			trackVelocity(ev, true);
			// Returning true takes the gesture from the children; on DOWN this happens only when a
			// settle was interrupted.
			return dragging;
		case MotionEvent.ACTION_MOVE:
			trackVelocity(ev, false);
			if (!dragging) {
				checkStartDrag(ev);
			}
			return dragging;
		default:
			// Up, cancel and other actions end interception.
			dragging = false;
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getPageCount() == 0) {
			return false;
		}
		int height = getHeight();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// If interception already started a drag, its start point and velocity samples are
			// kept.
			if (!dragging) {
				removeCallbacks(settleRunnable);
				scroller.abortAnimation();
				initialX = ev.getX();
				initialY = lastY = ev.getY();
				trackVelocity(ev, true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			trackVelocity(ev, false);
			if (!dragging) {
				checkStartDrag(ev);
			}
			if (dragging && height > 0) {
				// Only the instantiated neighbours may be dragged into view.
				int min = Math.max(0, currentItem - 1) * height;
				int max = Math.min(getPageCount() - 1, currentItem + 1) * height;
				// A finger moving up scrolls toward the next page. From scrollY 600, with lastY
				// 500 and a new y of 480, the result is 620 before clamping.
				int y = Math.round(getScrollY() + lastY - ev.getY());
				y = Math.max(min, Math.min(max, y));
				lastY = ev.getY();
				scrollTo(0, y);
			}
			return true;
		case MotionEvent.ACTION_UP:
			trackVelocity(ev, false);
			if (dragging && height > 0) {
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = velocityTracker.getYVelocity();
				// A positive offset means the pager has been dragged toward the next page.
				int offset = getScrollY() - currentItem * height;
				int target;
				// A fast upward fling (negative velocity) turns to the next page only if the drag
				// went that way. Otherwise the nearest page wins: scrollY 1000 in a 600-px pager
				// rounds 1.67 to page 2.
				if (velocity < -minFlingVelocity && offset > 0) {
					target = currentItem + 1;
				} else if (velocity > minFlingVelocity && offset < 0) {
					target = currentItem - 1;
				} else {
					target = Math.round(getScrollY() / (float) height);
				}
				settleToItem(target);
			}
			endDrag();
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				// A cancelled drag returns to the page it started from.
				settleToItem(currentItem);
			}
			endDrag();
			return true;
		default:
			return true;
		}
	}

	private void checkStartDrag(MotionEvent ev) {
		float dy = ev.getY() - initialY;
		float dx = ev.getX() - initialX;
		// Sideways or short moves do not start a drag, which leaves them to the children.
		if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
			lastY = ev.getY();
			startDrag();
		}
	}

	private void startDrag() {
		dragging = true;
		ViewParent parent = getParent();
		if (parent != null) {
			// Stops ancestors from taking the gesture in the middle of a drag.
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	private void endDrag() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * The reset on DOWN drops samples from an earlier gesture so they cannot skew the fling
	 * velocity.
	 */
	private void trackVelocity(MotionEvent ev, boolean reset) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		} else if (reset) {
			velocityTracker.clear();
		}
		velocityTracker.addMovement(ev);
	}

	/** Makes item the current page and scrolls to it. */
	private void settleToItem(int item) {
		// Clamps the target to 0..count-1, so a fling past the last page stays on it.
		item = Math.max(0, Math.min(getPageCount() - 1, item));
		boolean changed = item != currentItem;
		currentItem = item;
		// Repopulates before scrolling, so the target page exists when it scrolls into view.
		populate();
		if (changed && pageChangeListener != null) {
			pageChangeListener.onPageSelected(item);
		}
		int target = item * getHeight();
		removeCallbacks(settleRunnable);
		scroller.abortAnimation();
		// Already in place, so no animation starts and no frames are posted.
		if (target == getScrollY()) {
			return;
		}
		scroller.startScroll(0, getScrollY(), 0, target - getScrollY(), SETTLE_DURATION);
		postDelayed(settleRunnable, FRAME_DELAY);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(settleRunnable);
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
			// Jumps to the settle's end so the pager rests on the current page.
			scrollTo(0, scroller.getFinalY());
		}
		super.onDetachedFromWindow();
	}
}
