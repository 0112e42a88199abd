package com.talvira.vehiclepurifier.impl;

import android.view.View;
import android.widget.BaseAdapter;

import com.talvira.vehiclepurifier.entity.SimpleSwipeListener;
import com.talvira.vehiclepurifier.entity.SwipeAdapterInterface;
import com.talvira.vehiclepurifier.fragment.SwipeLayout;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps track of which rows of a swipe list are open. The adapter passes each row to initialize;
 * the row's SwipeLayout (found by the adapter's getSwipeLayoutResourceId) gets one listener that
 * records its opening and closing, and a row reused for another position is put in that
 * position's state. Opening a row closes the others.
 */
public class SwipeItemMangerImpl {

	/** Single: at most one row open at a time (ShippingListViewAdapter names this type). */
	public enum Mode {
		Single
	}

	private final BaseAdapter adapter;
	private final Set<Integer> openPositions = new LinkedHashSet<Integer>();
	/** One entry per row layout this manager has been given. */
	private final List<Row> rows = new ArrayList<Row>();

	/**
	 * @param adapter the list's adapter; it must also be a SwipeAdapterInterface
	 */
	public SwipeItemMangerImpl(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Binds a new or recycled row to its position.
	 */
	public void initialize(View convertView, int position) {
		int resId = ((SwipeAdapterInterface) adapter).getSwipeLayoutResourceId(position);
		SwipeLayout layout = (SwipeLayout) convertView.findViewById(resId);
		Row row = (Row) layout.getTag(resId);
		if (row == null) {
			row = new Row(layout, position);
			layout.addSwipeListener(row);
			layout.setTag(resId, row);
			rows.add(row);
		} else if (row.position == position) {
			// The same row shown again at its position keeps its state, even mid-animation.
			return;
		}
		row.position = position;
		row.restoring = true;
		if (openPositions.contains(position)) {
			layout.open(false);
		} else {
			layout.close(false);
		}
		row.restoring = false;
	}

	private void closeAllExcept(SwipeLayout layout) {
		for (Row row : new ArrayList<Row>(rows)) {
			if (row.layout != layout) {
				row.layout.close();
			}
		}
	}

	/** One row layout and the position it currently shows; records its open state. */
	private class Row extends SimpleSwipeListener {
		final SwipeLayout layout;
		int position;
		/** Set while initialize puts a reused row into its position's state. */
		boolean restoring;

		Row(SwipeLayout layout, int position) {
			this.layout = layout;
			this.position = position;
		}

		@Override
		public void onStartOpen(SwipeLayout layout) {
			if (!restoring) {
				closeAllExcept(layout);
			}
		}

		@Override
		public void onStartClose(SwipeLayout layout) {
			// Forgotten as soon as closing starts, so a rebind during the animation sees it closed.
			if (!restoring) {
				openPositions.remove(position);
			}
		}

		@Override
		public void onOpen(SwipeLayout layout) {
			if (restoring) {
				return;
			}
			openPositions.clear();
			openPositions.add(position);
		}

		@Override
		public void onClose(SwipeLayout layout) {
			if (!restoring) {
				openPositions.remove(position);
			}
		}
	}
}
