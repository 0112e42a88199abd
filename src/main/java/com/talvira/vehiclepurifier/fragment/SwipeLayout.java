package com.talvira.vehiclepurifier.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A list row that can be dragged open. It holds two children: the first is the bottom view (the
 * row's buttons), the last is the surface view drawn above it. Dragging the surface towards the
 * drag edge reveals the bottom view; on release the row settles open or closed. A tap on a closed
 * row counts as a click on the row of the enclosing list; a tap on an open row closes it.
 * <p>
 * The bottom view sits at the right edge and moves in with the surface.
 */
public class SwipeLayout extends FrameLayout {

	/** Callbacks on the row's movement. Offsets are the surface's left and top. */
	public interface SwipeListener {
		void onStartOpen(SwipeLayout layout);

		void onOpen(SwipeLayout layout);

		void onStartClose(SwipeLayout layout);

		void onClose(SwipeLayout layout);

		void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

		void onHandRelease(SwipeLayout layout, float xvel, float yvel);
	}

	/** Called on a double tap; surface tells whether the tap hit the surface view. */
	public interface DoubleClickListener {
		void onDoubleClick(SwipeLayout layout, boolean surface);
	}

	private static final int SETTLE_DURATION = 250;
	private static final int FRAME_DELAY = 16;

	private final List<SwipeListener> swipeListeners = new ArrayList<SwipeListener>();
	private DoubleClickListener doubleClickListener;

	/** How far the surface has moved towards the drag edge, 0 (closed) to getRange() (open). */
	private int offset;
	/** The last state reported through onOpen / onClose: 1 open, -1 closed, 0 none yet. */
	private int reported = -1;

	private final int touchSlop;
	private final int minFlingVelocity;
	private final Scroller scroller;
	private VelocityTracker velocityTracker;
	private float downX, downY, lastX;
	private boolean dragging;
	private long lastTapTime;
	private boolean openWhenLaidOut;
	/** True once onStartOpen / onStartClose has been sent for the move under way. */
	private boolean startDispatched;

	private final Runnable settleRunnable = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				setOffset(scroller.getCurrX());
			}
			if (scroller.isFinished()) {
				dispatchSettled();
			} else {
				postDelayed(this, FRAME_DELAY);
			}
		}
	};

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
		scroller = new Scroller(context);
	}

	public void addSwipeListener(SwipeListener listener) {
		if (listener != null) {
			swipeListeners.add(listener);
		}
	}

	public void setOnDoubleClickListener(DoubleClickListener listener) {
		doubleClickListener = listener;
	}

	/** Slides the row closed. */
	public void close() {
		close(true);
	}

	/** Closes the row, animated when smooth is true and the row is on screen. */
	public void close(boolean smooth) {
		openWhenLaidOut = false;
		settleTo(0, smooth);
	}

	/** Slides the row open. */
	public void open() {
		open(true);
	}

	/** Opens the row, animated when smooth is true and the row is on screen. */
	public void open(boolean smooth) {
		if (getRange() == 0) {
			// Not measured yet: open at the next layout.
			openWhenLaidOut = true;
			return;
		}
		settleTo(getRange(), smooth);
	}

	/** True while the bottom view is fully revealed. */
	public boolean isOpen() {
		return offset > 0 && offset == getRange();
	}

	/** The view under the surface: the first child. */
	private View getBottomView() {
		return getChildCount() < 2 ? null : getChildAt(0);
	}

	/** The view that is dragged: the last child. */
	private View getSurfaceView() {
		return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
	}

	/** The distance the surface travels to open: the bottom view's width. */
	private int getRange() {
		View bottom = getBottomView();
		if (bottom == null) {
			return 0;
		}
		return bottom.getMeasuredWidth();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int range = getRange();
		if (offset > range) {
			offset = range;
		}
		layoutChildren();
		if (openWhenLaidOut && range > 0) {
			openWhenLaidOut = false;
			setOffset(range);
			dispatchSettled();
		}
	}

	/** Places the surface at the current offset and the bottom view to its right. */
	private void layoutChildren() {
		View surface = getSurfaceView();
		if (surface == null) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int l = getPaddingLeft();
		int t = getPaddingTop();
		int sx = l - offset;
		surface.layout(sx, t, sx + width, t + height);

		View bottomView = getBottomView();
		if (bottomView == null) {
			return;
		}
		int bw = bottomView.getMeasuredWidth();
		int bx = sx + width;
		bottomView.layout(bx, t, bx + bw, t + height);
	}

	/** Moves the surface and reports the start of an opening or closing and the new position. */
	private void setOffset(int newOffset) {
		int range = getRange();
		newOffset = Math.max(0, Math.min(range, newOffset));
		if (newOffset == offset) {
			return;
		}
		int old = offset;
		offset = newOffset;
		if ((old == 0 || old == range) && !startDispatched) {
			dispatchStart(old == 0);
		}
		if (offset == 0 || offset == range) {
			startDispatched = false;
		} else {
			reported = 0;
		}
		layoutChildren();
		invalidate();
		View surface = getSurfaceView();
		for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
			l.onUpdate(this, surface.getLeft(), surface.getTop());
		}
	}

	/** Reports onStartOpen or onStartClose as the surface leaves an end. */
	private void dispatchStart(boolean opening) {
		startDispatched = true;
		for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
			if (opening) {
				l.onStartOpen(this);
			} else {
				l.onStartClose(this);
			}
		}
	}

	/** Reports onOpen or onClose once the surface has come to rest at either end. */
	private void dispatchSettled() {
		if (offset == 0 && reported != -1) {
			reported = -1;
			for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
				l.onClose(this);
			}
		} else if (offset > 0 && offset == getRange() && reported != 1) {
			reported = 1;
			for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
				l.onOpen(this);
			}
		}
	}

	private void settleTo(int target, boolean smooth) {
		removeCallbacks(settleRunnable);
		scroller.abortAnimation();
		if (!smooth || getWindowToken() == null || !isShown() || target == offset) {
			setOffset(target);
			dispatchSettled();
			return;
		}
		if ((offset == 0 || offset == getRange()) && !startDispatched) {
			// Report the start now, not at the first frame, so listeners see it at once.
			dispatchStart(offset == 0);
		}
		scroller.startScroll(offset, 0, target - offset, 0, SETTLE_DURATION);
		postDelayed(settleRunnable, FRAME_DELAY);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(settleRunnable);
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
			setOffset(scroller.getFinalX());
			dispatchSettled();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (getBottomView() == null || !isEnabled()) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			return dragging;
		case MotionEvent.ACTION_MOVE:
			trackVelocity(ev);
			if (!dragging) {
				checkStartDrag(ev);
			}
			return dragging;
		default:
			if (!dragging) {
				endGesture();
			}
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getBottomView() == null || !isEnabled()) {
			return super.onTouchEvent(ev);
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			if (!dragging) {
				startGesture(ev);
			}
			return true;
		}
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				checkStartDrag(ev);
			}
			if (dragging) {
				float delta = lastX - ev.getX();
				setOffset(offset + Math.round(delta));
				lastX = ev.getX();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				release();
			} else {
				onTap(ev);
			}
			endGesture();
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				release();
			}
			endGesture();
			return true;
		default:
			return true;
		}
	}

	private void startGesture(MotionEvent ev) {
		downX = lastX = ev.getX();
		downY = ev.getY();
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.clear();
		}
		trackVelocity(ev);
		if (!scroller.isFinished()) {
			// Catch the row while it settles.
			removeCallbacks(settleRunnable);
			scroller.abortAnimation();
			beginDrag();
		}
	}

	private void endGesture() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	/** Starts a drag once the finger has moved past the slop sideways. */
	private void checkStartDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return;
		}
		boolean opening = dx < 0;
		if (!opening && offset == 0) {
			return;
		}
		lastX = ev.getX();
		beginDrag();
	}

	private void beginDrag() {
		dragging = true;
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	/** Decides from the release velocity, or else from the position, whether to open or close. */
	private void release() {
		float xvel = 0, yvel = 0;
		if (velocityTracker != null) {
			velocityTracker.computeCurrentVelocity(1000);
			xvel = velocityTracker.getXVelocity();
			yvel = velocityTracker.getYVelocity();
		}
		for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
			l.onHandRelease(this, xvel, yvel);
		}
		float openVelocity = -xvel;
		if (openVelocity > minFlingVelocity) {
			open();
		} else if (openVelocity < -minFlingVelocity) {
			close();
		} else if (offset > getRange() / 2) {
			open();
		} else {
			close();
		}
	}

	/**
	 * A tap that no child took: closes an open row, otherwise clicks the row in its list. Two taps
	 * within the double-tap timeout also go to the DoubleClickListener.
	 */
	private void onTap(MotionEvent ev) {
		long now = ev.getEventTime();
		boolean doubleTap = now - lastTapTime <= ViewConfiguration.getDoubleTapTimeout();
		lastTapTime = doubleTap ? 0 : now;
		if (doubleTap && doubleClickListener != null) {
			View surface = getSurfaceView();
			boolean onSurface = surface != null && ev.getX() >= surface.getLeft()
					&& ev.getX() < surface.getRight() && ev.getY() >= surface.getTop()
					&& ev.getY() < surface.getBottom();
			doubleClickListener.onDoubleClick(this, onSurface);
			return;
		}
		if (offset != 0) {
			close();
		} else if (!performListItemClick()) {
			performClick();
		}
	}

	/** Clicks the row of the enclosing AdapterView that holds this layout. */
	private boolean performListItemClick() {
		View row = this;
		ViewParent parent = getParent();
		while (parent instanceof ViewGroup && !(parent instanceof AdapterView)) {
			row = (View) parent;
			parent = parent.getParent();
		}
		if (!(parent instanceof AdapterView)) {
			return false;
		}
		AdapterView<?> list = (AdapterView<?>) parent;
		int position = list.getPositionForView(row);
		if (position == AdapterView.INVALID_POSITION) {
			return false;
		}
		return list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}
}
