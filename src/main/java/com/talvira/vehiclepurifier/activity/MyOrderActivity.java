/*
 * Shows three order lists as tabs, each running its own activity: purchase orders, renewal orders
 * and filter-replacement orders. A true "yes" extra opens the filter tab, and the back button then
 * starts MainActivity with the same extra before closing. updateTab recolours the tab titles once
 * after the first selection and again on every tab change. The screen registers with CDAppManager
 * in onCreate and leaves it in onDestroy.
 */
package com.talvira.vehiclepurifier.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.talvira.lib.CDAppManager;
import com.talvira.vehiclepurifier.R;

@SuppressWarnings("deprecation")
public class MyOrderActivity extends TabActivity {

	private TabHost tabHost;
	private RelativeLayout myorder_Back_rely;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myorder);
		CDAppManager.getAppManager().addActivity(this);
		initheadview();
		getResources();
		tabHost = getTabHost();
		Intent intent;
		// 增加标签页
		intent = new Intent().setClass(this, HadbuyOrderActivity.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("购买订单").setIndicator("购买订单", null)
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, XuYueOrderActivity.class);
		spec = tabHost.newTabSpec("续约订单").setIndicator("续约订单", null)
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, GenghuanlvwangOrderActivity.class);
		spec = tabHost.newTabSpec("更换滤网订单").setIndicator("更换滤网订单", null)
				.setContent(intent);
		tabHost.addTab(spec);

		if (getIntent().getBooleanExtra("yes", false)) {
			// Index 2 is the filter-replacement tab, from the order in which the tabs were added.
			tabHost.setCurrentTab(2);
		} else {
			tabHost.setCurrentTab(0);
		}
		updateTab(tabHost);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				updateTab(tabHost);
			}
		});
	}

	private void initheadview() {
		myorder_Back_rely = (RelativeLayout) findViewById(R.id.myorder_Back_rely);
		myorder_Back_rely.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getIntent().getBooleanExtra("yes", false)) {
					startActivity(new Intent(MyOrderActivity.this,
							MainActivity.class).putExtra("yes", true));
				}
				finish();
			}
		});
	}

	private void updateTab(final TabHost tabHost) {

		// Styles every tab title alike, then makes the current tab's title blue and the others
		// grey.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i)
					.findViewById(android.R.id.title);
			tv.setTextSize(16);
			tv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			if (tabHost.getCurrentTab() == i) {// 选中
				tv.setTextColor(Color.parseColor("#2D8BE4"));
			} else {
				tv.setTextColor(Color.parseColor("#666666"));
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Leaves the app-wide activity list before the normal teardown.
		CDAppManager.getAppManager().finishActivity(this);
		super.onDestroy();
	}
}
