/*
 * Collects shipping name, phone, city, address and postal code and hands them back to the calling
 * activity. Save puts the five trimmed texts into a result intent with RESULT_OK and closes; back
 * closes without a result, so the caller gets Android's default RESULT_CANCELED. The check image
 * only toggles between two drawables and its flag is not returned.
 */
package com.talvira.vehiclepurifier.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvira.lib.annotation.CDInjectView;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.manager.BaseActivity;

public class ChangeReplaceScreenActivity extends BaseActivity implements
		View.OnClickListener {

	@CDInjectView(id = R.id.cgreplace_btnBack)
	private RelativeLayout btnBack;
	@CDInjectView(id = R.id.cgreplace_textSave)
	private Button textSave;
	@CDInjectView(id = R.id.cgreplace_editName)
	private EditText editName;
	@CDInjectView(id = R.id.cgreplace_editPhone)
	private EditText editPhone;
	@CDInjectView(id = R.id.cgreplace_editCity)
	private EditText editCity;
	@CDInjectView(id = R.id.cgreplace_editAddress)
	private EditText editAddress;
	@CDInjectView(id = R.id.cgreplace_editCode)
	private EditText editCode;
	@CDInjectView(id = R.id.cgreplace_imagecheck)
	private ImageView imagecheck;

	/**
	 * Tracks which of the two check drawables is showing; it does not reach the result intent.
	 */
	private boolean checked = false;

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		setDate();
		listener();
	}

	private void setDate() {

	}

	private void listener() {
		btnBack.setOnClickListener(this);
		imagecheck.setOnClickListener(this);
		textSave.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cgreplace_btnBack:
			finish();
			break;
		case R.id.cgreplace_imagecheck:
			if (!checked) {
				imagecheck.setImageResource(R.drawable.ischecked);
				checked = true;
			} else {
				imagecheck.setImageResource(R.drawable.check_no);
				checked = false;
			}
			break;
		case R.id.cgreplace_textSave:
			Intent intent = new Intent();
			// Empty fields are sent as "" rather than left out, so the caller always finds all
			// five keys.
			intent.putExtra("shippingName", editName.getText().toString()
					.trim());
			intent.putExtra("shippingPhone", editPhone.getText().toString()
					.trim());
			intent.putExtra("shippingCity", editCity.getText().toString()
					.trim());
			intent.putExtra("shippingAddress", editAddress.getText().toString()
					.trim());
			intent.putExtra("shippingCode", editCode.getText().toString()
					.trim());
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
}
