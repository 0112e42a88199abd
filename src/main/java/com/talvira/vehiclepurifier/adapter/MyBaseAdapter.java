package com.talvira.vehiclepurifier.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.entity.DeviceBlue;

import java.util.List;

/**
 * Device drop-down list of the statistics screen: one row per device showing its alias. The list
 * is held by reference, so callers fill it and call notifyDataSetChanged.
 */
public class MyBaseAdapter extends ArrayAdapter<DeviceBlue> {

	public MyBaseAdapter(Context context, List<DeviceBlue> deviceList) {
		super(context, R.layout.device, R.id.device_item_txt, deviceList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		((TextView) row.findViewById(R.id.device_item_txt)).setText(getItem(position).getDeviceAlias());
		return row;
	}
}
