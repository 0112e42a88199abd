/*
 * Shows the models of one brand chosen in CarBrand and sends the chosen model on. Intent data must
 * be read first, because the brand id becomes the "parent_id" of the model request and the brand
 * name prefixes each picked model. On a tap, "resulttype" 1 opens ReplaceScreenActivity and 2
 * opens DeviceDetailActivity, each with the bean as "carbean"; the same intent is set as this
 * screen's result before it closes. CarBrand's static instance is finished on every tap, whatever
 * the resulttype.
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
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.http.RequestParams;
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

public class CarCat extends BaseActivity {
	@CDInjectView(id = R.id.vpheadview_imgleft)
	private ImageView vpheadview_imgleft;
	@CDInjectView(id = R.id.vpheadview_txtcent)
	private TextView vpheadview_txtcent;
	private ListView carcatListView;
	private CommonAdapter<CarbrandBean> adapter;
	private List<CarbrandBean> carbean = new ArrayList<CarbrandBean>();
	private Context context = this;

	private String carbrandname;// 品牌名
	private int brand_id;// 品牌ID

	@Override
	protected void onAfterOnCreate(Bundle savedInstanceState) {
		super.onAfterOnCreate(savedInstanceState);
		setContentView(R.layout.carcat);
		initIntentdata();
		initview();
		registlistener();
		initBranddata(brand_id);
	}

	private void initIntentdata() {
		Intent intent = getIntent();
		carbrandname = intent.getExtras().getString("brandname");
		// getInt returns 0 when "brand_id" is absent, which would then be sent as parent_id "0".
		brand_id = intent.getExtras().getInt("brand_id");
	}

	private void initview() {
		vpheadview_imgleft.setImageResource(R.drawable.back);
		vpheadview_txtcent.setText("品牌");
		carcatListView = (ListView) findViewById(R.id.carcat_listview);
	}

	private void registlistener() {
		vpheadview_imgleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void initBranddata(int brand_id) {
		Bundle bundle = getIntent().getExtras();
		// Read once and captured as final so every row's click listener can use it.
		final int resulttype = bundle.getInt("resulttype");

		adapter = new CommonAdapter<CarbrandBean>(CarCat.this, carbean,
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
								// The bean's name is rewritten in place, e.g. brand "A" and model
								// "B" become "A/B"; for a resulttype other than 1 or 2 this screen
								// stays open, and each further tap prefixes again ("A/A/B").
								carbean.get(position).setCat_name(
										carbrandname
												+ "/"
												+ carbean.get(position)
														.getCat_name());
								if (resulttype == 1) {
									Intent intent = new Intent(CarCat.this,
											ReplaceScreenActivity.class);
									intent.putExtra("carbean",
											carbean
													.get(position));
									intent.putExtras(intent);
									startActivity(intent);
									// 值传回去 参数 -1 表示成功
									setResult(RESULT_OK, intent);
									finish();
								} else if (resulttype == 2) {
									Intent intent = new Intent(context,
											DeviceDetailActivity.class);
									intent.putExtra("carbean",
											carbean
													.get(position));
									startActivity(intent);
									// 值传回去 参数 -1 表示成功
									setResult(RESULT_OK, intent);
									finish();
								}
								// Runs for every resulttype, so the brand list closes even when
								// this screen stays open.
								if (CarBrand.instance != null) {
									CarBrand.instance.finish();
								}
							}
						});
			}
		};
		carcatListView.setAdapter(adapter);
		CDRequest request = new CDRequest();
		RequestParams params = new RequestParams();
		// The brand id from CarBrand is sent as a decimal string, e.g. 12 becomes "12".
		params.put("parent_id", "" + brand_id);
		request.setData(params);
		doCommand(R.string.carcatcommand, request, new CDIResponseListener() {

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
			jsonArray = (new JSONObject(Json)).optJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				String car_id = jsonArray.getJSONObject(i).optString("cat_id");
				String parent_id = jsonArray.getJSONObject(i).optString(
						"parent_id");
				String cat_name = jsonArray.getJSONObject(i).optString(
						"cat_name");
				// Unlike brands, models keep the parent_id the server returns.
				carbean.add(new CarbrandBean(car_id, cat_name, parent_id));
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
