/*
 * Shows a read-only renewal order summary: the shipping address comes from a ShippingBean passed
 * in the Intent, and the order lines are fixed text. The bean must be read in onAfterOnCreate
 * before initviewdata fills the address fields. Tapping the header back icon closes the screen.
 */
package com.talvira.vehiclepurifier.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvira.lib.annotation.CDInjectView;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.entity.ShippingBean;
import com.talvira.vehiclepurifier.manager.BaseActivity;

public class ConfirmorderActivity extends BaseActivity {
	@CDInjectView(id = R.id.vpheadview_imgleft)
	private ImageView vpheadview_imgleft;

	@CDInjectView(id = R.id.vpheadview_txtcent)
	private TextView vpheadview_txtcent;

	@CDInjectView(id = R.id.conformorder_username)
	private TextView conformorder_username;

	@CDInjectView(id = R.id.conformorder_phone)
	private TextView conformorder_phone;

	@CDInjectView(id = R.id.conformorder_province)
	private TextView conformorder_province;

	@CDInjectView(id = R.id.conformorder_address)
	private TextView conformorder_address;

	@CDInjectView(id = R.id.conformorder_zip)
	private TextView conformorder_zip;

	
	@CDInjectView(id = R.id.conformorder_selectusernick_tv)
	private TextView conformorder_selectusernick_tv;
	
	@CDInjectView(id = R.id.conformorder_selectbrand_tv)
	private TextView conformorder_selectbrand_tv;
	
	
	@CDInjectView(id = R.id.conformorder_selectcatcar_tv)
	private TextView conformorder_selectcatcar_tv;
	
	
	@CDInjectView(id = R.id.conformorder_selectfee_tv)
	private TextView conformorder_selectfee_tv;

	/**
	 * Shipping address for the order; set once from the Intent extras.
	 */
	private ShippingBean carbean;

	@Override
	protected void onAfterOnCreate(Bundle savedInstanceState) {
		super.onAfterOnCreate(savedInstanceState);
		setContentView(R.layout.comfirmorder);
		Intent intent = getIntent();
		// Requires the starting Intent to carry extras holding a Serializable ShippingBean under
		// the key "bean"; getExtras() returns null when there are no extras, which would make this
		// line throw.
		carbean = (ShippingBean) intent.getExtras().getSerializable("bean");
		initview();
		registlistener();
		initviewdata();
	}

	private void initview() {
		vpheadview_imgleft.setImageResource(R.drawable.back);
		vpheadview_txtcent.setText("确认续约订单");
	}

	private void initviewdata() {
		initaddress();
		initorderderail();
	}

	private void initaddress() {
		conformorder_username.setText(carbean.getShippingName());
		conformorder_phone.setText(carbean.getShippingPhone());
		conformorder_province.setText(carbean.getShippingCity());
		conformorder_address.setText(carbean.getShippingAddress());
		conformorder_zip.setText(carbean.getShippingPostal());
	}

	/**
	 * Fills the order lines with fixed literal values and does not read carbean, so these fields
	 * are the same for every order; only the fee is drawn in red.
	 */
	private void initorderderail() {
		conformorder_selectusernick_tv.setText("nick");
		conformorder_selectbrand_tv.setText("奥迪");
		conformorder_selectcatcar_tv.setText("A17");
		conformorder_selectfee_tv.setTextColor(Color.parseColor("#FF0202"));
		conformorder_selectfee_tv.setText("￥399.0");
	}

	private void registlistener() {
		vpheadview_imgleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfirmorderActivity.this.finish();
			}
		});
	}
}
