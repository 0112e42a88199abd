/*
 * Holds the swipe container, five text fields and delete button of one shipping-address row,
 * looked up once by resource id in the constructor and then read as public fields. Each cast
 * assumes the view under that id has this type; an id absent from the layout leaves its field
 * null.
 */
package com.talvira.vehiclepurifier.view;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.fragment.SwipeLayout;

public class AdressViewgroupholder {
	public SwipeLayout swipeLayout;
	public TextView shippingName;
	public TextView shippingPhone;
	public TextView shippingCity;
	public TextView shippingAddress;
	public TextView shipping_morenflag;
	public TextView shippingPostal;
	public Button delete;
	public AdressViewgroupholder(View view){
		swipeLayout = (SwipeLayout)view.findViewById(R.id.shipping_swipe);
		shippingName = (TextView) view.findViewById(R.id.textshippingName);
		shippingPhone = (TextView) view.findViewById(R.id.textshippingPhone);
		shippingCity = (TextView)view.findViewById(R.id.textshippingCity);
		shippingAddress = (TextView)view.findViewById(R.id.textshippingAddress);
		shipping_morenflag = (TextView)view.findViewById(R.id.shipping_morenflag);
		shippingPostal = (TextView)view.findViewById(R.id.textshippingPostal);
		delete = (Button)view.findViewById(R.id.delete);
	}
}
