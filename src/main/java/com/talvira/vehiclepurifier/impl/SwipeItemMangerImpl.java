package com.talvira.vehiclepurifier.impl;

import android.view.View;
import android.widget.BaseAdapter;

import com.talvira.vehiclepurifier.entity.SimpleSwipeListener;
import com.talvira.vehiclepurifier.entity.SwipeAdapterInterface;
import com.talvira.vehiclepurifier.entity.SwipeItemMangerInterface;
import com.talvira.vehiclepurifier.fragment.SwipeLayout;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps track of which rows of a swipe list are open. The adapter passes each row to initialize;
 * the row's SwipeLayout (found by the adapter's getSwipeLayoutResourceId) gets one listener that
 * records its opening and closing, and a row reused for another position is put in that
 * position's state. In Single mode, opening a row closes the others.
 */
public class SwipeItemMangerImpl implements SwipeItemMangerInterface {

	/** Single: at most one row open at a time. Multiple: any number. */
	public enum Mode {
		Single, Multiple
	}

	private final BaseAdapter adapter;
	private Mode mode = Mode.Single;
	private final Set<Integer> openPositions = new LinkedHashSet<Integer>();
	/** One entry per row layout this manager has been given and still tracks. */
	private final List<Row> rows = new ArrayList<Row>();

	/**
	 * @param adapter the list's adapter; it must also be a SwipeAdapterInterface
	 */
	public SwipeItemMangerImpl(BaseAdapter adapter) {
		if (!(adapter instanceof SwipeAdapterInterface)) {
			throw new IllegalArgumentException("adapter must implement SwipeAdapterInterface");
		}
		this.adapter = adapter;
	}

	/**
	 * Binds a new or recycled row to its position.
	 */
	public void initialize(View convertView, int position) {
		int resId = ((SwipeAdapterInterface) adapter).getSwipeLayoutResourceId(position);
		SwipeLayout layout = (SwipeLayout) convertView.findViewById(resId);
		if (layout == null) {
			throw new IllegalStateException("no SwipeLayout with the id the adapter gave");
		}
		Row row = (Row) layout.getTag(resId);
		if (row == null) {
			row = new Row(layout, position);
			layout.addSwipeListener(row);
			layout.setTag(resId, row);
			rows.add(row);
		} else if (row.position == position && rows.contains(row)) {
			// The same row shown again at its position keeps its state, even mid-animation.
			return;
		} else if (!rows.contains(row)) {
			rows.add(row);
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

	private Row rowAt(int position) {
		for (Row row : rows) {
			if (row.position == position) {
				return row;
			}
		}
		return null;
	}

	@Override
	public void openItem(int position) {
		Row row = rowAt(position);
		if (row != null) {
			row.layout.open();
			return;
		}
		if (mode == Mode.Single) {
			closeAllExcept(null);
			openPositions.clear();
		}
		openPositions.add(position);
	}

	@Override
	public void closeItem(int position) {
		Row row = rowAt(position);
		if (row != null) {
			row.layout.close();
		}
		openPositions.remove(position);
	}

	@Override
	public void closeAllExcept(SwipeLayout layout) {
		for (Row row : new ArrayList<Row>(rows)) {
			if (row.layout != layout) {
				row.layout.close();
			}
		}
	}

	@Override
	public List<Integer> getOpenItems() {
		return new ArrayList<Integer>(openPositions);
	}

	@Override
	public List<SwipeLayout> getOpenLayouts() {
		List<SwipeLayout> open = new ArrayList<SwipeLayout>();
		for (Row row : rows) {
			if (row.layout.isOpen()) {
				open.add(row.layout);
			}
		}
		return open;
	}

	@Override
	public void removeShownLayouts(SwipeLayout layout) {
		for (int i = rows.size() - 1; i >= 0; i--) {
			if (rows.get(i).layout == layout) {
				rows.remove(i);
			}
		}
	}

	@Override
	public boolean isOpen(int position) {
		return openPositions.contains(position);
	}

	@Override
	public Mode getMode() {
		return mode;
	}

	/** Changing the mode closes every row. */
	@Override
	public void setMode(Mode mode) {
		this.mode = mode;
		closeAllExcept(null);
		openPositions.clear();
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
			if (mode == Mode.Single && !restoring) {
				closeAllExcept(layout);
			}
		}

		@Override
		public void onStartClose(SwipeLayout layout) {
			// Forgotten as soon as closing starts, so a rebind during the animation sees it closed.
			if (!restoring && rows.contains(this)) {
				openPositions.remove(position);
			}
		}

		@Override
		public void onOpen(SwipeLayout layout) {
			if (restoring || !rows.contains(this)) {
				return;
			}
			if (mode == Mode.Single) {
				openPositions.clear();
			}
			openPositions.add(position);
		}

		@Override
		public void onClose(SwipeLayout layout) {
			if (!restoring && rows.contains(this)) {
				openPositions.remove(position);
			}
		}
	}
}
