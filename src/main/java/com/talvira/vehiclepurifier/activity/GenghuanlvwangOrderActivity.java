/*
 * Shows the signed-in user's filter replacement orders in a pull-to-refresh list, five orders per
 * page. initlistview wires pull-down to reload page 1 and pull-up to fetch the next page, then
 * loads page 1. getgoodEntities posts member id, token, page and page size. On success, initJson
 * parses order_list into HadbuygoodEntity objects in the shared list, and initadapter binds each
 * entity to an item view. The shared list drives the parsing, the pull-up page number and the
 * adapter. ispulldown chooses between building a new adapter and notifying the old one.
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
import com.talvira.vehiclepurifier.tool.AppTool;
import com.talvira.vehiclepurifier.tool.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenghuanlvwangOrderActivity extends BaseActivity
{

	@CDInjectView(id = R.id.genghuanlvwang_listview)
	private PullToRefreshListView pullToRefreshListView;
	private Context context = this;
	/**
	 * Stays null until the first reply with a non-empty order_list, so it is null-checked wherever
	 * it is notified.
	 */
	private CommonAdapter<HadbuygoodEntity> mAdapter;
	private ListView genghuanlvwanglistview;
	/**
	 * Page 1 clears this list and every page appends to it. Its size also gives the next pull-up
	 * page number, and the adapter renders from it directly.
	 */
	private List<HadbuygoodEntity> hadbuygoodEntities = new ArrayList<HadbuygoodEntity>();
	/**
	 * Stays true until the first pull-up. While it is true, every load builds a new adapter; once
	 * it is false, loads only notify the existing adapter, or build the first one if none was
	 * built yet. Nothing sets it back to true.
	 */
	private boolean ispulldown = true;
	/**
	 * Formats the refresh label as month-day hour:minute, with no year or seconds.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	@Override
	protected void onAfterSetContentView()
	{
		super.onAfterSetContentView();
		initlistview();

	}

	@Override
	protected void onPreOnCreate(Bundle savedInstanceState)
	{
		super.onPreOnCreate(savedInstanceState);

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		CDLogger.e(context, context + "onPause()");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The list is emptied on destroy, so a reply that arrives afterwards starts from an empty
		// list.
		hadbuygoodEntities.clear();
		CDLogger.e(context, context + " onDestroy()");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * 初始化PullListview
	 */
	private void initlistview()
	{
		// Pull-up loading must be enabled here, or onPullUpToRefresh and the paging it drives
		// never run.
		pullToRefreshListView.setPullLoadEnabled(true);
		genghuanlvwanglistview = pullToRefreshListView.getRefreshableView();// 获取到listview
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				setLastUpdateTime();// 存储刷新时间
				// Pull-down only reloads while the list holds data; on an empty list it just ends.
				if (hadbuygoodEntities.size() != 0)
				{// 只有当listview有数据的时候才允许刷新
					getgoodEntities(1);
				} else
				{
					pullToRefreshListView.onPullDownRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// The next page number comes from the item count and the page size of 5, a short
				// last page counting as whole. For example, 10 loaded items request page
				// (10 + 4) / 5 + 1 = 3, and 7 items page 3 as well, not page 2 again.
				getgoodEntities(((hadbuygoodEntities.size() + 4) / 5) + 1);
				ispulldown = false;
			}
		});

		// The label is set before the first load so that the header shows a time from the start.
		setLastUpdateTime();// 存储刷新时间

		getgoodEntities(1);// 获取数据

	}

	/**
	 * 存储上一次刷新的时间
	 */
	private void setLastUpdateTime()
	{
		String text = formatDateTime(System.currentTimeMillis());
		pullToRefreshListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time)
	{
		// A time of 0 yields an empty label; the only caller passes the current time, so it always
		// gets a formatted value.
		if (0 == time)
		{
			return "";
		}

		return mDateFormat.format(new Date(time));
	}

	/**
	 * 根据页数获取数据
	 * 
	 * @param page
	 */
	private void getgoodEntities(int page)
	{
		RequestParams params = new RequestParams();
		// The user id and token are read from the static CDApplication.userInfo, which must
		// already be filled in when this screen loads.
		params.put("member_id", CDApplication.userInfo.getUserId() + "");
		params.put("token", CDApplication.userInfo.getToken());
		params.put("page", page + "");
		// This page size of 5 must match the divisor 5 used in the pull-up page calculation, or
		// pages would be skipped or repeated.
		params.put("pagesize", "5");
		// 每页显示条目数
		CDRequest request = new CDRequest();
		request.setData(params);
		doCommand(R.string.genghuanlvordercommand, request, new CDIResponseListener()
		{
			@Override
			public void onStart()
			{

			}

			@Override
			public void onSuccess(CDResponse response)
			{
				// Both the pull-up and pull-down indicators are ended on every reply, whichever
				// gesture started the load.
				pullToRefreshListView.onPullUpRefreshComplete();
				pullToRefreshListView.onPullDownRefreshComplete();
				CDLogger.e(context, "更换滤网列表" + response.getData().toString());
				try
				{
					// A JSONException from parsing is printed and dropped; items already added
					// before the exception stay in the list.
					initJson(response.getData().toString(), page);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				hideProgress();
			}

			@Override
			public void onRuning(CDResponse response)
			{

			}

			@Override
			public void onFinish()
			{

			}

			@Override
			public void onFailure(CDResponse response)
			{
				hideProgress();
				pullToRefreshListView.onPullUpRefreshComplete();
				pullToRefreshListView.onPullDownRefreshComplete();
			}
		});

	}

	private void initJson(String response, int page) throws JSONException
	{
		// Page 1 empties the list before the reply is checked, so a page-1 reply that is not code
		// 200 leaves it empty; the adapter is told at once.
		if (page == 1)
		{
			hadbuygoodEntities.clear();
			if (mAdapter != null)
			{
				mAdapter.notifyDataSetChanged();
			}
		}
		JSONObject jsonObject = new JSONObject(response);
		if (jsonObject.optInt("code") == 200)
		{
			// A code-200 reply is expected to carry a "data" object holding the image base path
			// and order_list.
			jsonObject = jsonObject.optJSONObject("data");
			String goodsimagepath = jsonObject.optString("img_url");// 图片路径加一半
			JSONArray array = jsonObject.optJSONArray("order_list");
			if (array != null && array.length() > 0)
			{
				for (int i = 0; i < array.length(); i++)
				{
					HadbuygoodEntity entity = new HadbuygoodEntity();
					String order_no = array.optJSONObject(i).optString("order_id");
					String buyed_time = AppTool.Formattimenosecond(Long.parseLong(array.optJSONObject(i).optString("createtime")));
					// The full image address is the base img_url from data joined directly to each
					// order's own img_url.
					String path = goodsimagepath + array.optJSONObject(i).optString("img_url");
					String goods_name = array.optJSONObject(i).optString("name");
					String price = array.optJSONObject(i).optString("price");
					String toatle_count = array.optJSONObject(i).optString("itemnum");

					entity.setImagepath(path);
					entity.setPrice(price);
					entity.setBuyed_time(buyed_time);
					entity.setOrder_no("订单号:" + order_no);
					entity.setGoods_name(goods_name);
					// Unlike the optString reads, getString throws when brand_name or cat_name is
					// missing, which stops parsing at that order and keeps the orders before it.
					entity.setCar_brand(array.optJSONObject(i).getString("brand_name") + "/" + array.optJSONObject(i).getString("cat_name"));
					// itemnum must be an integer string; the same value is parsed again for the
					// total below.
					entity.setToatlecount(Integer.parseInt(toatle_count));
					// A replacement filter is free while the service runs, so the total paid is 0.
					entity.setTotelprice((Integer.parseInt(toatle_count) * (int) Double.parseDouble(price)) * 0);
					hadbuygoodEntities.add(entity);
				}
				CDLogger.e(context, "数据集合" + hadbuygoodEntities.size());
				// For example, the first load builds the adapter and a pull-down reload builds
				// another. After any pull-up, every later load, page 1 included, only notifies the
				// existing adapter.
				if (ispulldown || mAdapter == null)
				{
					initadapter();
				} else
				{
					mAdapter.notifyDataSetChanged();
				}

			}else{
				// An empty or missing order_list only toasts. On page 1 the list was already
				// cleared and the adapter notified, so the list shows empty.
				ToastUtil.showShort(context, "没有订单数据");
			}
		}
	}

	private void initadapter()
	{
		// convert reads each row from hadbuygoodEntities by position rather than from item; both
		// come from the same list, so they agree.
		mAdapter = new CommonAdapter<HadbuygoodEntity>(context, hadbuygoodEntities, R.layout.genghuanlvwangitem)
		{
			@Override
			public void convert(ViewHolder helper, HadbuygoodEntity item, int position)
			{
				CDLogger.e(context, "图片地址" + hadbuygoodEntities.get(position).getImagepath());
				helper.setImageByUrl(R.id.genghuanlvwangitem_goodsimagepath, hadbuygoodEntities.get(position).getImagepath());
				helper.setText(R.id.genghuanlvwangitem_time, hadbuygoodEntities.get(position).getBuyed_time());
				helper.setText(R.id.genghuanlvwangitem_orderno, hadbuygoodEntities.get(position).getOrder_no());
				helper.setText(R.id.genghuanlvwangitem_goodsname, hadbuygoodEntities.get(position).getGoods_name());
				helper.setText(R.id.genghuanlvwangitem_price, "￥" + hadbuygoodEntities.get(position).getPrice());
				helper.setText(R.id.genghuanlvwangitem_goodstoatle, "x" + hadbuygoodEntities.get(position).getToatlecount());
				helper.setText(R.id.genghuanlvwangitem_goodcount_bottom, hadbuygoodEntities.get(position).getToatlecount() + "");
				// The total comes from setTotelprice and is therefore always shown as ￥0, while
				// the unit price above shows the server's price.
				helper.setText(R.id.genghuanlvwangitem_goodstoatleprice, "￥" + hadbuygoodEntities.get(position).getTotelprice());
				helper.setText(R.id.genghuanlvwangitem_carbrand, hadbuygoodEntities.get(position).getCar_brand());
			}
		};
		// Setting the adapter replaces any earlier one on the ListView, and the list is reused,
		// not copied.
		genghuanlvwanglistview.setAdapter(mAdapter);
	}

}
