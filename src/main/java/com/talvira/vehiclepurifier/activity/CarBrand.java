/*
 * Lists car brands fetched from the brand command and lets the user open the models of one brand.
 * Setup binds the adapter to an empty list before the request, so the parsed "data" array only
 * needs appending plus notifyDataSetChanged to appear. Tapping a row starts CarCat with the brand
 * name, the numeric brand id and the caller's "resulttype". The static instance field lets CarCat
 * close this screen after a model is picked; onDestroy clears it.
 */
package com.talvira.vehiclepurifier.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.CDLogger;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.adapter.CommonAdapter;
import com.talvira.vehiclepurifier.entity.CarbrandBean;
import com.talvira.vehiclepurifier.entity.ViewHolder;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.tool.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarBrand extends BaseActivity {
	@CDInjectView(id = R.id.vpheadview_imgleft)
	private ImageView vpheadview_imgleft;
	@CDInjectView(id = R.id.vpheadview_txtcent)
	private TextView vpheadview_txtcent;
	private ListView carbrandListView;
	private List<CarbrandBean> carbean;
	private CommonAdapter adapter;
	private Context context = this;
	/**
	 * Set once setup finishes and reset to null in onDestroy; CarCat finishes this screen through
	 * it after a choice.
	 */
	public static CarBrand instance = null;

	@Override
	protected void onAfterOnCreate(Bundle savedInstanceState) {
		super.onAfterOnCreate(savedInstanceState);

		setContentView(R.layout.carbrand);
		carbean = new ArrayList<CarbrandBean>();
		initview();
		registlistener();
		initBranddata();// 请求数据并展示
		instance = this;
	}

	private void initview() {
		vpheadview_imgleft.setImageResource(R.drawable.back);
		vpheadview_txtcent.setText("车型");
		carbrandListView = (ListView) findViewById(R.id.carbrand_listview);

	}

	private void registlistener() {
		vpheadview_imgleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The launching intent must carry extras. "resulttype" 1 starts a new
				// ReplaceScreenActivity and 2 a new DeviceDetailActivity before closing; any other
				// value, including 0 when the key is absent, leaves the back button without
				// effect.
				Bundle bundle = getIntent().getExtras();
				int resulttype = bundle.getInt("resulttype");
				if (resulttype == 1) {
					Intent intent = new Intent(context,
							ReplaceScreenActivity.class);
					startActivity(intent);
					finish();
				} else if (resulttype == 2) {
					Intent intent = new Intent(context,
							DeviceDetailActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
	}

	private void initBranddata() {
		// The adapter wraps the same list that initJson fills, which is why each row reads carbean
		// by position rather than using item.
		adapter = new CommonAdapter<CarbrandBean>(CarBrand.this, carbean,
				R.layout.carbrand_item) {

			@Override
			public void convert(ViewHolder helper, CarbrandBean item,
					final int position) {
				helper.setText(R.id.catbrand_tv,
						carbean.get(position).getCat_name());
				helper.getView(R.id.catbrand_content_layout)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(CarBrand.this,
										CarCat.class);
								intent.putExtra("brandname", carbean
										.get(position).getCat_name());
								// The id is kept as a string in the bean and parsed only on tap,
								// so a non-numeric cat_id throws NumberFormatException at that
								// moment.
								intent.putExtra("brand_id", Integer
										.parseInt(carbean.get(position)
												.getCar_id()));
								Bundle bundle = getIntent().getExtras();
								// Forwarded so CarCat knows which screen should receive the chosen
								// model.
								int resulttype = bundle.getInt("resulttype");
								intent.putExtra("resulttype", resulttype);
								startActivity(intent);
							}
						});

			}

		};
		carbrandListView.setAdapter(adapter);
		// The brand list takes no parameters, so no request object is sent.
		doCommand(R.string.carbrandcommand, null, new CDIResponseListener() {

			@Override
			public void onSuccess(CDResponse response) {
				initJson(response.getData().toString());
				hideProgress();
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onRuning(CDResponse response) {

			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onFailure(CDResponse response) {
				ToastUtil.showShort(context, FailureToast);
				hideProgress();
			}

		});
	}

	private void initJson(String Json) {
		JSONArray jsonArray;
		try {
			// optJSONArray yields null when "data" is missing or not an array; the loop's length()
			// call then throws NullPointerException, which the JSONException catch does not
			// handle.
			jsonArray = (new JSONObject(Json)).optJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				String car_id = jsonArray.getJSONObject(i).optString("cat_id");
				String cat_name = jsonArray.getJSONObject(i).optString(
						"cat_name");
				// Brands have no parent, so the third field is empty; entries are appended, so a
				// second successful reply would list each brand twice.
				carbean.add(new CarbrandBean(car_id, cat_name, ""));
				CDLogger.e(this, car_id + "====" + cat_name);
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		carbean.clear();
		carbean = null;
	}

}
