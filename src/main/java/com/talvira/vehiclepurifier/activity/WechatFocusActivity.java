/*
 * Shows a fixed account name and copies it to the clipboard when it is tapped, with a toast to
 * confirm. The header's left layout closes the screen, and copy is static so it works with any
 * Context passed in.
 */
package com.talvira.vehiclepurifier.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvira.lib.annotation.CDInjectView;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.tool.ToastUtil;

/**
 * 
 * @Description 关注微信公众号
 */
public class WechatFocusActivity extends BaseActivity
{
	@CDInjectView(id = R.id.vpheadview_imgleft)
	private ImageView vpheadview_imgleft;// 返回按钮
	@CDInjectView(id = R.id.vpheadview_txtcent)
	private TextView vpheadview_txtcent;// 中心文字
	@CDInjectView(id = R.id.wechatfocus_focused_tv)
	private TextView wechatfocus_focused_tv;// 公众号名称，点击复制
	@CDInjectView(id = R.id.vpheadview_leftlayout)
	private LinearLayout vpheadview_leftlayout;// 返回按钮父布局
	

	@Override
	protected void onAfterSetContentView()
	{
		super.onAfterSetContentView();
		initView();
		listener();
	}

	/** 初始化界面 */
	private void initView()
	{
		vpheadview_txtcent.setText("关注微信公众号");
		vpheadview_txtcent.setTextSize(20);
		vpheadview_imgleft.setImageResource(R.drawable.btn_back);
		wechatfocus_focused_tv.setText("example_official");
		// The listener sits on the parent layout of the back icon, so a tap anywhere in that
		// layout closes the screen.
		vpheadview_leftlayout.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
	}

	/**
	 * 实现文本复制功能
	 * 
	 * @param content
	 */
	@SuppressWarnings("deprecation")
	public static void copy(String content, Context context)
	{
		// 得到剪贴板管理器
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Uses the text-only setText of ClipboardManager, which is deprecated, hence the
		// suppression; trim drops surrounding whitespace, and null content would throw here.
		cmb.setText(content.trim());
		ToastUtil.showShort(context, "已经复制到剪切板");
	}

	/** 响应事件集合 */
	private void listener()
	{
		wechatfocus_focused_tv.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// Copies whatever the view shows at tap time, which is the name set in initView.
				copy(wechatfocus_focused_tv.getText().toString(), WechatFocusActivity.this);
			}
		});
	}
}
