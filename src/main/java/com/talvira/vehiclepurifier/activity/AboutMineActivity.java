package com.talvira.vehiclepurifier.activity;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvira.lib.annotation.CDInjectView;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.tool.ToastUtil;

/**
 * 关于
 */
public class AboutMineActivity<T> extends BaseActivity {
	@CDInjectView(id = R.id.aboutmine_toplayout)
	private LinearLayout aboutmine_toplayout; // 头布局

	@CDInjectView(id = R.id.aboutmine_myversion)
	private TextView aboutmine_myversion; // 最新版本

	private static final int MSG_SHOW_COMPLETE = 0x01;
	private static final int MSG_SHOW_ERROR = 0x02;
	private static final int MSG_SHOW_CANCEL = 0x03;
	private static final int FOLLOW_MSG_SHOW_COMPLETE = 0x04;
	private static final int FOLLOW_MSG_SHOW_ERROR = 0x05;
	private static final int FOLLOW_MSG_SHOW_CANCEL = 0x06;

	private Handler handler;
	@CDInjectView(id = R.id.aboutmine_sinaaccount_tv)
	private TextView aboutmine_sinaaccount_tv;
	@CDInjectView(id = R.id.aboutmine_weixinpublic_tv)
	private TextView aboutmine_weixinpublic_tv;

	@CDInjectView(id = R.id.aboutmine_copyright_tv)
	private TextView aboutmine_copyright_tv; // 版权协议
	@CDInjectView(id = R.id.vpheadview_txtcent)
	private TextView vpheadview_txtcent;
	@CDInjectView(id = R.id.vpheadview_imgleft)
	private ImageView vpheadview_imgleft;
	@CDInjectView(id = R.id.aboutmine_kefu)
	private TextView aboutmine_kefu;
	/**
	 * Set to this activity when the object is built; the click handlers use it as the Context for
	 * copy, the dialog builder and the intents.
	 */
	private Context context = this;

	@CDInjectView(id = R.id.vpheadview_leftlayout)
	private LinearLayout vpheadview_leftlayout;

	@CDInjectView(id = R.id.aboutmine_servicephone)
	private LinearLayout aboutmine_servicephone;
	@CDInjectView(id = R.id.aboutmine_wangzhi)
	private TextView aboutmine_wangzhi;

	@CDInjectView(id = R.id.aboutmine_official_web)
	private LinearLayout aboutmine_official_web;

	@CDInjectView(id = R.id.aboutmine_focuesaina)
	private LinearLayout aboutmine_focuesaina;
	@CDInjectView(id = R.id.aboutmine_focueswechat)
	private LinearLayout aboutmine_focueswechat;

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();

		// The title and banner setup run before Listener attaches handlers; all three steps read
		// the injected view fields.
		initheadView();
		initView();

		Listener();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 初始化头布局
	 */
	private void initheadView() {
		vpheadview_imgleft.setImageResource(R.drawable.back);
		vpheadview_txtcent.setText("关于软件");
		aboutmine_wangzhi.setText("http://www.vendor.example");
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		// The banner is sized from the real screen width. For example, a 1080 px wide screen gives
		// a 1080 x 864 banner (1080 * 4 / 5, integer division).
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;// 得到屏幕的宽度
		// The cast relies on the banner sitting in a LinearLayout; with any other parent the cast
		// throws ClassCastException.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) aboutmine_toplayout
				.getLayoutParams();
		params.width = width;
		params.height = width * 4 / 5;
		aboutmine_toplayout.setLayoutParams(params);
		// The version label is a fixed literal and is not read from the installed package.
		aboutmine_myversion.setText("V1.1.1(99a10)"); // 最新版本
	}

	/**
	 * Static so any screen with a Context can reuse it. The text is trimmed before it reaches the
	 * clipboard, so " abc " is stored as "abc", and a short toast confirms the copy.
	 */
	public static void copy(String content, Context context) {
		// 得到剪贴板管理器
		ClipboardManager cmb = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(content.trim());
		ToastUtil.showShort(context, "已经复制到剪切板");
	}

	/**
	 * 监听
	 */
	private void Listener() {
		aboutmine_sinaaccount_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				copy(aboutmine_sinaaccount_tv.getText().toString(), context);
			}
		});
		aboutmine_weixinpublic_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				copy(aboutmine_weixinpublic_tv.getText().toString(), context);
			}
		});

		aboutmine_copyright_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CopyRightActivity.class);
				intent.putExtra("type", 2);
				startActivity(intent);

			}
		});

		vpheadview_leftlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		aboutmine_servicephone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dialing happens only from the positive button. The negative button has a null
				// listener, so it just closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("您确定要拨打客户电话么？");
				builder.setNegativeButton("取消", null);

				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// ACTION_DIAL opens the dialer with the number filled in but does
								// not place the call, so no call permission is needed.
								Intent intent = new Intent(
										Intent.ACTION_DIAL, Uri
												.parse("tel:5550100"));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						});
				builder.create().show();
			}

		});

		aboutmine_official_web.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Each focus row repeats the copy action of the account text inside it, so a tap anywhere
		// in the row copies the same text.
		aboutmine_focuesaina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copy(aboutmine_sinaaccount_tv.getText().toString(), context);
			}
		});
		aboutmine_focueswechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copy(aboutmine_weixinpublic_tv.getText().toString(), context);
			}
		});
	}
}
