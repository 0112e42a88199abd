package com.talvira.vehiclepurifier.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.talvira.vehiclepurifier.R;

import java.util.List;

/**
 * City search results of the location screen's popup, one city name per row. The list is held by
 * reference, so callers fill it and call notifyDataSetChanged.
 */
public class DingWeiPopAdapter extends ArrayAdapter<String> {

	public DingWeiPopAdapter(Context context, List<String> cities) {
		super(context, R.layout.dingwei_pop_item, R.id.dingwei_pop_itemtxt, cities);
	}
}
