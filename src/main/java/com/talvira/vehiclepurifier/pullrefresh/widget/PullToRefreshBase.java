package com.talvira.vehiclepurifier.pullrefresh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * Wraps a scrollable view (the refreshable view, built by the subclass) with a header above it and
 * a footer below it. When the view is scrolled to its top, pulling down reveals the header
 * ("下拉可以刷新", then "松开后刷新" once pulled past the header's height); releasing there keeps the
 * header showing "正在刷新..." and calls OnRefreshListener.onPullDownToRefresh, until
 * onPullDownRefreshComplete. Pulling up at the bottom does the same with the footer and
 * onPullUpToRefresh / onPullUpRefreshComplete, when pull-load is enabled. The header also shows
 * the "last updated" label. Header and footer are built in code.
 *
 * @param <T> the type of the refreshable view
 */
public abstract class PullToRefreshBase<T extends View> extends ViewGroup {

	/** Told when the user asks for a refresh by pulling down or for more by pulling up. */
	public interface OnRefreshListener<V extends View> {

		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The finger's movement is divided by this, so the header follows at half speed. */
	private static final float FRICTION = 2.0f;
	private static final int SCROLL_DURATION = 250;
	private static final int FRAME_DELAY = 16;

	private final T refreshableView;
	private final LoadingLayout headerLayout;
	private final LoadingLayout footerLayout;
	private OnRefreshListener<T> refreshListener;
	private boolean pullRefreshEnabled = true;
	private boolean pullLoadEnabled = false;

	private final int touchSlop;
	private final Scroller scroller;
	private float initialX, initialY, lastY;
	private boolean beingDragged;
	/** Which way the current drag goes: true for pulling down (header), false for up (footer). */
	private boolean draggingHeader;

	private final Runnable scrollRunnable = new Runnable() {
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

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scroller = new Scroller(context);
		headerLayout = new LoadingLayout(context, true);
		footerLayout = new LoadingLayout(context, false);
		refreshableView = createRefreshableView(context, attrs);
		addView(headerLayout);
		addView(refreshableView);
		addView(footerLayout);
	}

	/**
	 * Builds the wrapped view. Called from the constructor, before the subclass's own fields are
	 * set. The attributes are those of this layout, for information only.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its first content at the top, so a pull-down may start. */
	protected abstract boolean isReadyForPullDown();

	/** True when the refreshable view shows its last content at the bottom. */
	protected abstract boolean isReadyForPullUp();

	/** The wrapped view, which callers fill and configure. */
	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.refreshListener = listener;
	}

	/** Whether pulling down at the top refreshes (on by default). */
	public void setPullRefreshEnabled(boolean enabled) {
		this.pullRefreshEnabled = enabled;
	}

	/** Whether pulling up at the bottom loads more (off by default). */
	public void setPullLoadEnabled(boolean enabled) {
		this.pullLoadEnabled = enabled;
	}

	/** Scroll-load, loading more on reaching the bottom without a pull, is always off. */
	public void setScrollLoadEnabled(boolean enabled) {
	}

	/** The text after "最后更新时间：" in the header; an empty label hides that line. */
	public void setLastUpdatedLabel(CharSequence label) {
		headerLayout.setLastUpdatedLabel(label);
	}

	/** Ends a pull-down refresh: the header goes back out of sight. */
	public void onPullDownRefreshComplete() {
		if (headerLayout.getState() == ILoadingLayout.State.REFRESHING) {
			headerLayout.setState(ILoadingLayout.State.RESET);
			if (!beingDragged) {
				smoothScrollTo(0);
			}
		}
	}

	/** Ends a pull-up load: the footer goes back out of sight. */
	public void onPullUpRefreshComplete() {
		if (footerLayout.getState() == ILoadingLayout.State.REFRESHING) {
			footerLayout.setState(ILoadingLayout.State.RESET);
			if (!beingDragged) {
				smoothScrollTo(0);
			}
		}
	}

	private boolean isRefreshing() {
		return headerLayout.getState() == ILoadingLayout.State.REFRESHING
				|| footerLayout.getState() == ILoadingLayout.State.REFRESHING;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int anyHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		headerLayout.measure(exactWidth, anyHeight);
		footerLayout.measure(exactWidth, anyHeight);
		refreshableView.measure(exactWidth, MeasureSpec.makeMeasureSpec(height,
				MeasureSpec.EXACTLY));
	}

	/** The header sits just above the view's top edge and the footer just below its bottom. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		headerLayout.layout(0, -headerLayout.getMeasuredHeight(), width, 0);
		refreshableView.layout(0, 0, width, height);
		footerLayout.layout(0, height, width, height + footerLayout.getMeasuredHeight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!pullRefreshEnabled && !pullLoadEnabled) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialX = ev.getX();
			initialY = lastY = ev.getY();
			beingDragged = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!beingDragged) {
				checkStartDrag(ev);
			}
			return beingDragged;
		default:
			beingDragged = false;
			return false;
		}
	}

	private void checkStartDrag(MotionEvent ev) {
		float dy = ev.getY() - initialY;
		float dx = ev.getX() - initialX;
		if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx) || isRefreshing()) {
			return;
		}
		if (dy > 0 && pullRefreshEnabled && getScrollY() <= 0 && isReadyForPullDown()) {
			draggingHeader = true;
		} else if (dy < 0 && pullLoadEnabled && getScrollY() >= 0 && isReadyForPullUp()) {
			draggingHeader = false;
		} else {
			return;
		}
		beingDragged = true;
		lastY = ev.getY();
		removeCallbacks(scrollRunnable);
		scroller.forceFinished(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialX = ev.getX();
			initialY = lastY = ev.getY();
			return pullRefreshEnabled || pullLoadEnabled;
		case MotionEvent.ACTION_MOVE:
			if (!beingDragged) {
				checkStartDrag(ev);
			}
			if (beingDragged) {
				pullBy((ev.getY() - lastY) / FRICTION);
				lastY = ev.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (beingDragged) {
				beingDragged = false;
				onRelease();
			}
			return true;
		default:
			return true;
		}
	}

	/** Moves the header or footer with the finger and updates its state. */
	private void pullBy(float delta) {
		int max = Math.max(getHeight(), 1);
		if (draggingHeader) {
			int y = Math.round(Math.max(-max, Math.min(0, getScrollY() - delta)));
			scrollTo(0, y);
			int size = Math.max(1, headerLayout.getContentSize());
			headerLayout.onPull(Math.min(1f, -y / (float) size));
			headerLayout.setState(-y > size ? ILoadingLayout.State.RELEASE_TO_REFRESH
					: ILoadingLayout.State.PULL_TO_REFRESH);
		} else {
			int y = Math.round(Math.max(0, Math.min(max, getScrollY() - delta)));
			scrollTo(0, y);
			int size = Math.max(1, footerLayout.getContentSize());
			footerLayout.onPull(Math.min(1f, y / (float) size));
			footerLayout.setState(y > size ? ILoadingLayout.State.RELEASE_TO_REFRESH
					: ILoadingLayout.State.PULL_TO_REFRESH);
		}
	}

	/** On release past the threshold the refresh starts, otherwise the pull is undone. */
	private void onRelease() {
		LoadingLayout layout = draggingHeader ? headerLayout : footerLayout;
		if (layout.getState() == ILoadingLayout.State.RELEASE_TO_REFRESH) {
			layout.setState(ILoadingLayout.State.REFRESHING);
			int size = layout.getContentSize();
			smoothScrollTo(draggingHeader ? -size : size);
			if (refreshListener != null) {
				if (draggingHeader) {
					refreshListener.onPullDownToRefresh(this);
				} else {
					refreshListener.onPullUpToRefresh(this);
				}
			}
		} else {
			layout.setState(ILoadingLayout.State.RESET);
			smoothScrollTo(0);
		}
	}

	private void smoothScrollTo(int y) {
		removeCallbacks(scrollRunnable);
		scroller.forceFinished(true);
		if (y == getScrollY()) {
			return;
		}
		if (getWindowToken() == null) {
			scrollTo(0, y);
			return;
		}
		scroller.startScroll(0, getScrollY(), 0, y - getScrollY(), SCROLL_DURATION);
		postDelayed(scrollRunnable, FRAME_DELAY);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(scrollRunnable);
		if (!scroller.isFinished()) {
			scroller.forceFinished(true);
			scrollTo(0, scroller.getFinalY());
		}
		super.onDetachedFromWindow();
	}

	/**
	 * The header or the footer: a hint line with a spinner while refreshing and, in the header, a
	 * "last updated" line.
	 */
	private static class LoadingLayout extends LinearLayout implements ILoadingLayout {
		private final boolean header;
		private final LinearLayout content;
		private final ProgressBar progressBar;
		private final TextView hintView;
		private final TextView timeView;
		private State state = State.NONE;

		LoadingLayout(Context context, boolean header) {
			super(context);
			this.header = header;
			setOrientation(VERTICAL);
			setGravity(Gravity.BOTTOM);

			int padding = dp(12);
			content = new LinearLayout(context);
			content.setOrientation(HORIZONTAL);
			content.setGravity(Gravity.CENTER);
			content.setPadding(padding, padding, padding, padding);

			progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			progressBar.setVisibility(GONE);
			LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			progressParams.rightMargin = dp(8);
			content.addView(progressBar, progressParams);

			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(VERTICAL);
			texts.setGravity(Gravity.CENTER_HORIZONTAL);
			hintView = newText(context, 15, 0xff666666);
			texts.addView(hintView);
			timeView = newText(context, 12, 0xff999999);
			timeView.setVisibility(GONE);
			texts.addView(timeView);
			content.addView(texts);

			addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			setState(State.RESET);
		}

		private TextView newText(Context context, int sp, int color) {
			TextView text = new TextView(context);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
			text.setTextColor(color);
			text.setGravity(Gravity.CENTER);
			return text;
		}

		private int dp(int dp) {
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
					getResources().getDisplayMetrics());
		}

		void setLastUpdatedLabel(CharSequence label) {
			if (!header) {
				return;
			}
			boolean empty = label == null || label.length() == 0;
			timeView.setText(empty ? "" : "最后更新时间：" + label);
			timeView.setVisibility(empty ? GONE : VISIBLE);
		}

		@Override
		public int getContentSize() {
			int height = content.getMeasuredHeight();
			return height > 0 ? height : getMeasuredHeight();
		}

		@Override
		public State getState() {
			return state;
		}

		@Override
		public void onPull(float scaleOfLayout) {
			content.setAlpha(Math.max(0.3f, Math.min(1f, scaleOfLayout)));
		}

		@Override
		public void setState(State newState) {
			if (newState == null || newState == state) {
				return;
			}
			state = newState;
			progressBar.setVisibility(newState == State.REFRESHING ? VISIBLE : GONE);
			switch (newState) {
			case RELEASE_TO_REFRESH:
				hintView.setText(header ? "松开后刷新" : "松开后加载");
				break;
			case REFRESHING:
			case LOADING:
				hintView.setText(header ? "正在刷新..." : "正在加载...");
				content.setAlpha(1f);
				break;
			case NO_MORE_DATA:
				hintView.setText("没有更多数据了");
				break;
			default:
				hintView.setText(header ? "下拉可以刷新" : "上拉可以加载更多");
				break;
			}
		}
	}
}
