/*
 * Shows the member's orders in a pull-to-refresh list, loading 5 per page through the
 * R.string.xuyueordercommand request with member id and token. The first load and pull-down ask
 * for page 1, and initJson clears the list before parsing it. Pull-up asks for the next page and
 * appends to it. initJson turns each order_list entry into a HadbuygoodEntity, and ispulldown
 * decides whether it builds a new adapter or notifies the existing one. Success and failure both
 * end both pull indicators.
 */
package com.talvira.vehiclepurifier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 续约订单列表
 */
public class XuYueOrderActivity extends BaseActivity
{
	@CDInjectView(id = R.id.xuyueorder_listview)
	private PullToRefreshListView pullToRefreshListView;// listview列表
	private Context context = this;
	private CommonAdapter<HadbuygoodEntity> mAdapter;// 适配器
	// 订单列表数据
	private List<HadbuygoodEntity> hadbuygoodEntities = new ArrayList<HadbuygoodEntity>();
	/**
	 * Starts true so the first load builds the adapter; only onPullUpToRefresh changes it, and
	 * nothing sets it back.
	 */
	private boolean ispulldown = true;
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm ");
	private ListView xuyueorder_listview;

	@Override
	protected void onAfterSetContentView()
	{
		super.onAfterSetContentView();
		initlistview();
	}

	/** 初始化listview并加载第一页 */
	private void initlistview()
	{
		pullToRefreshListView.setPullLoadEnabled(true);// 是否开启上拉加载更多
		xuyueorder_listview = pullToRefreshListView.getRefreshableView();
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
				{
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView)
					{
						// The label is updated even when the reload below is skipped.
						setLastUpdateTime();
						// Pull-down only reloads while the list already has rows. An empty list is
						// left as it is and the pull ends.
						if (hadbuygoodEntities.size() != 0)
						{
							getgoodEntities(1);
						}
						else
						{
							pullToRefreshListView.onPullDownRefreshComplete();
						}

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView)
					{
						// Pages hold 5 rows, so the next page is the pages loaded, a short last
						// one counting as whole, plus 1. For example, with 10 rows it asks for
						// page 3, and with 12 rows page 4, not the short page 3 again.
						getgoodEntities(((hadbuygoodEntities.size() + 4) / 5) + 1);
						// Once set, later loads notify the existing adapter, if one was built,
						// instead of building a new one.
						ispulldown = false;
					}
				});
		// Sets the label first, then requests page 1 for the initial fill.
		setLastUpdateTime();
		getgoodEntities(1);
	}

	private void setLastUpdateTime()
	{
		String text = formatDateTime(System.currentTimeMillis());
		pullToRefreshListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time)
	{
		if (0 == time)
		{
			return "";
		}

		return mDateFormat.format(new Date(time));
	}

	/**
	 * 获取订单列表
	 * 
	 * @param currentpage
	 *            页码
	 */
	private void getgoodEntities(final int currentpage)
	{
		RequestParams params = new RequestParams();
		// Needs CDApplication.userInfo to be set. The pagesize of 5 must match the divisor used in
		// onPullUpToRefresh.
		params.put("member_id", CDApplication.userInfo.getUserId() + "");
		params.put("token", CDApplication.userInfo.getToken());
		params.put("page", currentpage+ "");
		params.put("pagesize", "5");
		CDRequest request = new CDRequest();
		request.setData(params);
		doCommand(R.string.xuyueordercommand, request, new CDIResponseListener()
		{
			
			@Override
			public void onStart()
			{
				
			}

			@Override
			public void onRuning(CDResponse response)
			{
				
			}

			@Override
			public void onSuccess(CDResponse response)
			{
				CDLogger.e(context, "续约列表："+response.getData().toString());
				// Both indicators are ended whichever pull started the request, before the body is
				// parsed.
				pullToRefreshListView.onPullUpRefreshComplete();
				pullToRefreshListView.onPullDownRefreshComplete();
				hideProgress();
				try
				{
					// Passing the page lets initJson clear the list when page 1 arrives.
					initJson(response.getData().toString(),currentpage);
				}
				catch (JSONException e)
				{
					// A JSON error is only printed, and rows already added before it stay in the
					// list.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(CDResponse response)
			{
				hideProgress();
				pullToRefreshListView.onPullDownRefreshComplete();
				pullToRefreshListView.onPullUpRefreshComplete();
			}

			@Override
			public void onFinish()
			{
				
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/** 页面销毁时清空集合 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		hadbuygoodEntities.clear();
	}

	private void initJson(String result,int currentpage) throws JSONException
	{
		// Clearing happens before the response code is checked, so a page-1 reply without code 200
		// leaves the list empty.
		if (currentpage==1)
		{
			hadbuygoodEntities.clear();
			if (mAdapter != null)
			{
				mAdapter.notifyDataSetChanged();
			}
		}
		JSONObject jsobj = new JSONObject(result);
		// Any other code adds nothing and leaves the adapter as it is.
		if (jsobj.optInt("code") == 200)
		{
			JSONObject jsondata = jsobj.optJSONObject("data");
			JSONArray order_list = jsondata.optJSONArray("order_list");
			// A missing order_list ends the loop at once, with no rows added.
			for (int i = 0; order_list != null && i < order_list.length(); i++)
			{
				HadbuygoodEntity hadbuygoodentity = new HadbuygoodEntity();
				// getString throws JSONException if a key is absent, which stops parsing for the
				// rest of the page.
				String cuttime = order_list.optJSONObject(i).getString("expiration_time");
				order_list.optJSONObject(i).getString("pay_time");
				String order_no = order_list.optJSONObject(i).getString("order_id");
				String device_mac = order_list.optJSONObject(i).getString("bluetooth");
				String buyed_time = order_list.optJSONObject(i).getString("create_time");
				hadbuygoodentity.setPrice(order_list.optJSONObject(i).getString("price"));
				hadbuygoodentity.setOrder_no("订单号:" + order_no);
				hadbuygoodentity.setDevice_mac("设备mac:" + device_mac);
				// org.json's getString returns the text "null" for a JSON null. Only the
				// expiration time is checked for that, while create_time is parsed as a long
				// directly.
				if (cuttime.equals("null"))
				{
					hadbuygoodentity.setCut_time("服务截止时间:" + "未知");
				}
				else
				{
					hadbuygoodentity.setCut_time("服务截止时间:" + AppTool.Formattime(Long.parseLong(cuttime)));
				}
				hadbuygoodentity.setBuyed_time(AppTool.Formattime(Long.parseLong(buyed_time)));
				hadbuygoodEntities.add(hadbuygoodentity);
			}
			CDLogger.e(context, "数据集合" + hadbuygoodEntities.size());
			// For example, the first load and any pull-down before a pull-up build a fresh
			// adapter; after a pull-up, loads notify the one already attached.
			if (ispulldown || mAdapter == null)
			{
				initadapter();
			}
			else
			{
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	private void initadapter()
	{
		// The nickname is read once per adapter, so a later change shows only after the adapter is
		// rebuilt.
		final String nickname = CDApplication.userInfo.getNickName();
		mAdapter = new CommonAdapter<HadbuygoodEntity>(context, hadbuygoodEntities,
				R.layout.xuyueordeitemr)
		{
			@Override
			public void convert(ViewHolder helper, HadbuygoodEntity item,int position)
			{
				helper.setText(R.id.xuyueorderitem_nick_name, "用户昵称：" + nickname);
				// Rows are read by position from hadbuygoodEntities, which is the same list handed
				// to the adapter, so item and list agree.
				helper.setText(R.id.xuyueorderitem_device_mac, hadbuygoodEntities.get(position).getDevice_mac());
				helper.setText(R.id.xuyueorderitem_time, hadbuygoodEntities.get(position).getBuyed_time());
				helper.setText(R.id.xuyueorderitem_orderno, hadbuygoodEntities.get(position).getOrder_no());
				helper.setText(R.id.xuyueorderitem_price, "￥"+hadbuygoodEntities.get(position).getPrice());
				helper.setText(R.id.xuyueorderitem_cuttime, hadbuygoodEntities.get(position).getCut_time());//截止时间
				helper.setText(R.id.xuyueorderitem_goodstoatleprice, "￥"+hadbuygoodEntities.get(position).getPrice());
			}
		};
		// The adapter goes on the inner ListView taken from the pull-to-refresh wrapper.
		xuyueorder_listview.setAdapter(mAdapter);
	}

}
