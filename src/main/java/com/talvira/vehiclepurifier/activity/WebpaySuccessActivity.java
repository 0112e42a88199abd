/*
 * Shows a payment-success screen whose back icon sets the shared CDApplication.ispaysuccess flag
 * to true and then closes the screen.
 */
package com.talvira.vehiclepurifier.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.manager.BaseActivity;

public class WebpaySuccessActivity extends BaseActivity
{

	@CDInjectView(id = R.id.vpheadview_txtcent)
	private TextView vpheadview_txtcent;// 标题名称
	@CDInjectView(id = R.id.vpheadview_imgleft)
	private ImageView vpheadview_imgleft;// 返回键

	@Override
	protected void onAfterSetContentView()
	{
		super.onAfterSetContentView();
		initView();
	}

	/** 初始化界面 */
	private void initView()
	{
		vpheadview_txtcent.setText("支付成功");
		vpheadview_txtcent.setTextSize(20);
		vpheadview_imgleft.setImageResource(R.drawable.btn_back);
		vpheadview_imgleft.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// Set before finish so the flag is already true when the screen underneath
				// resumes.
				CDApplication.ispaysuccess = true;
				finish();
			}
		});
	}
}
