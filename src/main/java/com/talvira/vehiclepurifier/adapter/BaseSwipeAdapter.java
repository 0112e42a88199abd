package com.talvira.vehiclepurifier.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talvira.vehiclepurifier.entity.SwipeAdapterInterface;
import com.talvira.vehiclepurifier.entity.SwipeItemMangerInterface;
import com.talvira.vehiclepurifier.fragment.SwipeLayout;
import com.talvira.vehiclepurifier.impl.SwipeItemMangerImpl;
import com.talvira.vehiclepurifier.view.Viewgroupholder;

import java.util.List;

/**
 * Base of the swipe-row list adapters. getView builds a row with generateView when there is none
 * to reuse, binds it to a Viewgroupholder kept in the row's tag, hands it to the swipe manager and
 * lets the subclass fill it in fillValues. The open-row methods are the manager's.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter implements SwipeItemMangerInterface,
		SwipeAdapterInterface {

	protected SwipeItemMangerImpl mItemManger = new SwipeItemMangerImpl(this);

	/** Inflates a new row; it must contain the SwipeLayout of getSwipeLayoutResourceId. */
	public abstract View generateView(int position, ViewGroup parent);

	/** Fills a new or reused row for this position. */
	public abstract void fillValues(int position, View convertView, Viewgroupholder holder);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Viewgroupholder holder;
		if (convertView == null) {
			convertView = generateView(position, parent);
			holder = new Viewgroupholder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Viewgroupholder) convertView.getTag();
		}
		mItemManger.initialize(convertView, position);
		fillValues(position, convertView, holder);
		return convertView;
	}

	@Override
	public void openItem(int position) {
		mItemManger.openItem(position);
	}

	@Override
	public void closeItem(int position) {
		mItemManger.closeItem(position);
	}

	@Override
	public void closeAllExcept(SwipeLayout layout) {
		mItemManger.closeAllExcept(layout);
	}

	@Override
	public List<Integer> getOpenItems() {
		return mItemManger.getOpenItems();
	}

	@Override
	public List<SwipeLayout> getOpenLayouts() {
		return mItemManger.getOpenLayouts();
	}

	@Override
	public void removeShownLayouts(SwipeLayout layout) {
		mItemManger.removeShownLayouts(layout);
	}

	@Override
	public boolean isOpen(int position) {
		return mItemManger.isOpen(position);
	}

	@Override
	public SwipeItemMangerImpl.Mode getMode() {
		return mItemManger.getMode();
	}

	@Override
	public void setMode(SwipeItemMangerImpl.Mode mode) {
		mItemManger.setMode(mode);
	}
}
