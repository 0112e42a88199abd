package com.talvira.vehiclepurifier.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talvira.vehiclepurifier.entity.SwipeAdapterInterface;
import com.talvira.vehiclepurifier.impl.SwipeItemMangerImpl;
import com.talvira.vehiclepurifier.view.Viewgroupholder;

/**
 * Base of the swipe-row list adapters. getView builds a row with generateView when there is none
 * to reuse, binds it to a Viewgroupholder kept in the row's tag, hands it to the swipe manager and
 * lets the subclass fill it in fillValues.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter implements SwipeAdapterInterface {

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
}
