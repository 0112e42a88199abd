/*
 * Shows the signed-in member's purchased orders in a pull-to-refresh list, five orders per page.
 * onAfterSetContentView sets pull-down to reload page 1 and pull-up to fetch the next page, then
 * loads page 1. getgoodEntities sends the paged request with the member id and token from
 * CDApplication.userInfo, and its success callback passes the reply JSON to initJson. initJson
 * empties the shared hadbuygoodEntities list for page 1 and appends one entity per order. It then
 * either builds a new adapter over that list or notifies the existing one, and both request
 * callbacks end the pull animations whichever way the request finishes.
 */
package com.talvira.vehiclepurifier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.adapter.CommonAdapter;
import com.talvira.vehiclepurifier.entity.HadbuygoodEntity;
import com.talvira.vehiclepurifier.entity.ViewHolder;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.pullrefresh.widget.PullToRefreshBase;
import com.talvira.vehiclepurifier.pullrefresh.widget.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class HadbuyOrderActivity extends BaseActivity {
	private Context context = this;
	@CDInjectView(id = R.id.hadbuy_listview)
	private PullToRefreshListView pullToRefreshListView;
	private ListView hadbuy_listviews;
	/**
	 * Backing list shared with the adapter: it is passed to the CommonAdapter constructor and also
	 * read directly in convert, so changes show only after notifyDataSetChanged or a new adapter.
	 */
	private List<HadbuygoodEntity> hadbuygoodEntities = new ArrayList<HadbuygoodEntity>();
	private CommonAdapter<HadbuygoodEntity> mAdapter;
	/**
	 * Starts true and is set false by the first pull-up; nothing shown sets it back, so from then
	 * on initJson notifies the existing adapter instead of building a new one.
	 */
	private boolean ispulldown=true;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		pullToRefreshListView.setPullLoadEnabled(true);
		hadbuy_listviews=pullToRefreshListView.getRefreshableView();
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				setLastUpdateTime();
				// With nothing loaded yet there is nothing to refresh, so the pull is ended at
				// once without sending a request.
				if(hadbuygoodEntities.size()!=0){
					getgoodEntities(1);
				}else{
					pullToRefreshListView.onPullDownRefreshComplete();
				}
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Next page number from the loaded count with page size 5: 10 items give
				// (10+4)/5+1 = 3, and 0 items give page 1.
				getgoodEntities((hadbuygoodEntities.size()+4)/5+1);
				ispulldown=false;
				
			}
		});
		setLastUpdateTime();
		getgoodEntities(1);
	}
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		pullToRefreshListView.setLastUpdatedLabel(text);
	}
	private String formatDateTime(long time) {
		// A zero timestamp yields an empty label instead of a formatted epoch time.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}
	@Override
	protected void onPreOnCreate(Bundle savedInstanceState) {
		super.onPreOnCreate(savedInstanceState);
	}
	@Override
	protected void onPause() {
		super.onPause();
		CDLogger.e(context, context + "onPause()");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the loaded orders when the screen is destroyed.
		hadbuygoodEntities.clear();
		CDLogger.e(context, context + " onDestroy()");
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void getgoodEntities(final int page) {
		RequestParams params = new RequestParams();
		params.put("member_id",
				CDApplication.userInfo.getUserId() + "");
		params.put("token", CDApplication.userInfo.getToken());
		// page and pagesize are sent as strings; pagesize 5 has to match the divisor used for the
		// pull-up page number.
		params.put("page", page+"");
		params.put("pagesize", "5");
		CDRequest request = new CDRequest();
		request.setData(params);
		doCommand(R.string.hadbuyordercommand, request, new CDIResponseListener() {

			@Override
			public void onSuccess(CDResponse pResponse) {
				// Both completions are called because the same callback serves pull-down and
				// pull-up requests.
				pullToRefreshListView.onPullDownRefreshComplete();
				pullToRefreshListView.onPullUpRefreshComplete();
				try {
					// A JSONException from a missing order field stops parsing here; orders added
					// before it stay in the list, but the adapter is not refreshed for them.
					initJson(pResponse.getData().toString(),page);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				hideProgress();
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onRuning(CDResponse pResponse) {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onFailure(CDResponse pResponse) {
				hideProgress();
				pullToRefreshListView.onPullDownRefreshComplete();
				pullToRefreshListView.onPullUpRefreshComplete();
			}
		});
	}
	private void initJson(String result,int page) throws JSONException {
		// Page 1 replaces the list, so it is emptied and the adapter notified before the new rows
		// are appended.
		if(page==1){
			hadbuygoodEntities.clear();
			if(mAdapter!=null){
				mAdapter.notifyDataSetChanged();
			}
		}
		String imagepath="";
		String goods_name=null;
		String price=null;
		String car_brand="";
		JSONObject jObject = new JSONObject(result);
		int code = jObject.optInt("code");
		// Any code other than 200 leaves the list as it is now, which is empty if this was page 1.
		if (code == 200) {
			jObject=jObject.optJSONObject("data");
			// Base URL that is prefixed to each product's image path below.
			String goodsimagepath=jObject.optString("img_url");
			JSONArray jsonArray = jObject.optJSONArray("order_list");
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					HadbuygoodEntity goodEntity=new HadbuygoodEntity();
					String order_id = jsonArray.optJSONObject(i).getString("order_id");
					String createtime = jsonArray.optJSONObject(i).getString("createtime");
					
					String total_amount = jsonArray.optJSONObject(i).getString("total_amount");									
					// The order total is cut to an int, e.g. "12.50" becomes 12; this is the count
					// shown unless a product entry replaces it below.
					int toatlecount=(int) Double.parseDouble(total_amount);
					String final_amount = jsonArray.optJSONObject(i).getString("final_amount");
					
					JSONArray productArray=jsonArray.optJSONObject(i).optJSONArray("product");
					// With several products, only the last one's name, image, price, count and
					// brand/category reach the entity. goods_name, price and car_brand are not
					// reset per order, so an order with no products keeps the previous order's
					// values; only imagepath is cleared at the end of each pass.
					for(int e=0;productArray!=null&&e<productArray.length();e++){
						goods_name = productArray.optJSONObject(e).optString("name");
						imagepath=goodsimagepath+productArray.optJSONObject(e).optString("image");
						price = productArray.optJSONObject(e).optString("price");
						toatlecount=Integer.parseInt(productArray.optJSONObject(e).optString("nums"));
						car_brand=productArray.optJSONObject(e).optString("brand_name")+"/"+productArray.optJSONObject(e).optString("cat_name");
					}
					goodEntity.setImagepath(imagepath);
					goodEntity.setBuyed_time(createtime);
					goodEntity.setOrder_no("订单号:"+order_id);
					goodEntity.setGoods_name(goods_name);
					goodEntity.setCar_brand(car_brand);
					goodEntity.setPrice(price);
					goodEntity.setToatlecount(toatlecount);
					goodEntity.setFinal_amount(final_amount);
					hadbuygoodEntities.add(goodEntity);
					imagepath="";

				}
				// Before the first pull-up, or when no adapter exists yet, a fresh adapter is set
				// on the list; afterwards the existing adapter is only notified.
				if(ispulldown||mAdapter==null){
					initadapter();
				}else{
					mAdapter.notifyDataSetChanged();
				}
				
			}

		}
	}

	
	/**
	 * Binds each entity to the hadbuyitem layout: both price fields get a yen sign prefix, and the
	 * count appears twice, as "x3" and as "3".
	 */
	private void initadapter() {
		mAdapter = new CommonAdapter<HadbuygoodEntity>(context,
				hadbuygoodEntities, R.layout.hadbuyitem) {
			@Override
			public void convert(ViewHolder helper, HadbuygoodEntity item, int position) {
				HadbuygoodEntity goodsEntity= getItem(position);
				helper.setImageByUrl(R.id.hadbuyitem_goodsimagepath, goodsEntity.getImagepath());
				helper.setText(R.id.hadbuyitem_time,goodsEntity.getBuyed_time());
				helper.setText(R.id.hadbuyitem_orderno, goodsEntity.getOrder_no());
				helper.setText(R.id.hadbuyitem_goodsname,hadbuygoodEntities.get(position).getGoods_name());
				helper.setText(R.id.hadbuyitem_price, "￥"+goodsEntity.getPrice());
				helper.setText(R.id.hadbuyitem_goodstoatle, "x"+goodsEntity.getToatlecount());
				helper.setText(R.id.hadbuyitem_goodcount_bottom,goodsEntity.getToatlecount()+"");
				helper.setText(R.id.hadbuyitem_goodstoatleprice, "￥"+goodsEntity.getFinal_amount());
				helper.setText(R.id.hadbuyitem_carbrand, hadbuygoodEntities.get(position).getCar_brand());
			}
		};
		hadbuy_listviews.setAdapter(mAdapter);
	}
}
