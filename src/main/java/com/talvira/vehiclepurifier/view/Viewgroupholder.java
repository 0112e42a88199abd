package com.talvira.vehiclepurifier.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.fragment.SwipeLayout;

/**
 * Binds one device row's child views (layout listview_item) once, so a swipe adapter can reuse
 * them on every bind. Each cast fails with ClassCastException if the layout id is bound to a
 * different widget type.
 */
public class Viewgroupholder {
	public SwipeLayout swipeLayout;
	public View delete;
	public TextView connect;
	public ImageView icon_refresh;
	public TextView connect_state;
	public TextView cars_owner;
	public TextView version_code;

	public Viewgroupholder(View view) {
		swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);
		delete = view.findViewById(R.id.delete);
		connect = (TextView) view.findViewById(R.id.listview_item_connect);
		icon_refresh = (ImageView) view.findViewById(R.id.listview_item_syn);
		connect_state = (TextView) view.findViewById(R.id.connect_state);
		cars_owner = (TextView) view.findViewById(R.id.cars_owner);
		version_code = (TextView) view.findViewById(R.id.version_code);
	}
}
