/*
 * Puts a ListView inside the pull-to-refresh layout and reports when the list sits at its top or
 * bottom edge, so that a pull can start there.
 */
package com.talvira.vehiclepurifier.pullrefresh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView: pull down at the first row to refresh, pull up at the last
 * row to load more (when pull-load is enabled).
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView listView = getRefreshableView();
		Adapter adapter = listView.getAdapter();
		// A missing or empty adapter, or no rows laid out yet, counts as being at the edge, so an
		// empty list can still be pulled.
		if (adapter == null || adapter.isEmpty() || listView.getChildCount() == 0) {
			return true;
		}
		// For example, scrolled 5px into row 0 with no top padding gives top -5, so a pull-down is
		// not ready.
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView listView = getRefreshableView();
		Adapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty() || listView.getChildCount() == 0) {
			return true;
		}
		// Any adapter row beyond the last visible one means more content lies below.
		if (listView.getLastVisiblePosition() < listView.getCount() - 1) {
			return false;
		}
		View last = listView.getChildAt(listView.getChildCount() - 1);
		// The last child's bottom must sit within the list height minus the bottom padding.
		return last.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}
}
