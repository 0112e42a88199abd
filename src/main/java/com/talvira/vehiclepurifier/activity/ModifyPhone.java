/*
 * Screen for changing the account's phone number: the user enters a number, asks for a
 * verification code, types it in and confirms. The code button checks the number with
 * AppTool.isMobile, starts a 60-second countdown on the button and sends the code request, with
 * isclick blocking repeat requests meanwhile. The confirm button sends the member id, the new
 * number and the code, and a reply with code 200 saves the number as the member name and closes
 * the screen. Both requests go through doCommand with command ids taken from string resources.
 */
package com.talvira.vehiclepurifier.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.manager.PreferenceManager;
import com.talvira.vehiclepurifier.tool.AppTool;
import com.talvira.vehiclepurifier.tool.InputMethodUtils;
import com.talvira.vehiclepurifier.tool.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPhone extends BaseActivity{
	@CDInjectView(id = R.id.vpheadview_imgleft)
	private ImageView vpheadview_imgleft;
	@CDInjectView(id = R.id.vpheadview_txtcent)
	private TextView vpheadview_txtcent;
	@CDInjectView(id = R.id.modifyphone_content)
	private LinearLayout modifyphone_content;
	@CDInjectView(id = R.id.modifyphone_identify_btn)
	private Button modifyphone_identify_btn;
	@CDInjectView(id = R.id.modifyphone_sure)
	private Button modifyphone_sure;
	@CDInjectView(id = R.id.modifyphone_phone_et)
	private EditText modifyphone_phone_et;
	@CDInjectView(id = R.id.modifyphone_identifycode_et)
	private EditText modifyphone_identifycode_et;
	/**
	 * True from the first accepted tap on the code button until a branch resets it, so overlapping
	 * code requests are not sent.
	 */
	private boolean isclick = false;
	/**
	 * Created anew for each code request; the 400 branch of RequestIdentifyCode cancels it, so the
	 * countdown must be started before that request is sent.
	 */
	private CountDownTimer timer;
	/**
	 * Used for toasts and PreferenceManager; onDestroy sets it to null.
	 */
	private Context context = this;
	
	@Override
	protected void onAfterOnCreate(Bundle savedInstanceState) {
		super.onAfterOnCreate(savedInstanceState);
		// The layout is set first because initview and registlistener work on the header and form
		// views.
		setContentView(R.layout.modifyphone);
		initview();
		registlistener();
	}

	private void initview() {
		vpheadview_imgleft.setImageResource(R.drawable.back);
		vpheadview_txtcent.setText("修改手机号");
	}
	
	private void registlistener() {
		// Tapping the background area closes the soft keyboard.
		modifyphone_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				InputMethodUtils.hide(ModifyPhone.this);
			}
		});
		vpheadview_imgleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		modifyphone_identify_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// A valid number while no request is pending starts the countdown before sending,
				// so the button locks at once and timer exists when the reply arrives.
				if (AppTool.isMobile(getphone())) {
					if(!isclick){
						isclick = true;
						getIdentifyCodeRepeat();
						RequestIdentifyCode();
					}
				}else{
					// An empty field and a badly formed number get different prompts.
					if (getphone().equals("")) {
						ToastUtil.showShort(context,"请输入手机号码");
					}else{
						ToastUtil.showShort(context,"手机号码格式不正确");
					}
				}
			}
		});
		modifyphone_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks run in order: empty number, empty code, then number format, so only a
				// well-formed number with a non-empty code reaches requestModify.
				if (getphone().equals("")) {
					ToastUtil.showShort(context,"请输入手机号码");
				}else if (getidentifycode().equals("")) {
					ToastUtil.showShort(context,"请输入验证码码");
				}else{
					if (AppTool.isMobile(getphone())) {
						requestModify(getphone(), getidentifycode());
					}else{
						ToastUtil.showShort(context,"手机号码格式不正确");
					}
				}
			}
		});
	}
	
	/**重新获取验证码*/
	private void getIdentifyCodeRepeat() {
		// Runs 60 s and ticks each second, so the label counts down, e.g. millisUntilFinished = 42500 shows "42s…".
		// Only onFinish or a 400 reply clears isclick and restores the button.
		timer = new CountDownTimer(60000, 1000) {
			public void onTick(long millisUntilFinished) {
				modifyphone_identify_btn.setTextSize(16);
				modifyphone_identify_btn.setTextColor(Color.parseColor("#c0c0c0"));
				modifyphone_identify_btn.setText((millisUntilFinished / 1000) + "s"+"后重新获取验证码");
			}

			public void onFinish() {
				isclick=false;
				modifyphone_identify_btn.setTextSize(18);
				modifyphone_identify_btn.setTextColor(Color.parseColor("#ffffff"));
				modifyphone_identify_btn.setText("获取验证码");
			}
		};
		timer.start();
	}
	
	private String getphone(){
		return modifyphone_phone_et.getText().toString();
	}
	
	private String getidentifycode(){
		return modifyphone_identifycode_et.getText().toString();
	}
	
	private void requestModify(final String phone,String yzm){
		CDRequest request = new CDRequest();
		RequestParams params = new RequestParams();
		// The user id is joined to an empty string because the params take string values.
		params.put("member_id", ""+ CDApplication.userInfo.getUserId());
		params.put("to", phone);
		params.put("code", yzm);
		request.setData(params);
		doCommand(R.string.modifyphnoecommand, request, new CDIResponseListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onRuning(CDResponse response) {

			}

			@Override
			public void onFailure(CDResponse response) {
				hideProgress();
				ToastUtil.showLong(context, FailureToast);
				// A failed modify request unlocks the code button and restores its idle text, size
				// and colour, so a new code can be asked for.
				isclick=false;
				modifyphone_identify_btn.setTextSize(18);
				modifyphone_identify_btn.setTextColor(Color.parseColor("#ffffff"));
				modifyphone_identify_btn.setText("获取验证码");
			}

			@Override
			public void onSuccess(CDResponse response) {
				hideProgress();
				try {
					JSONObject jsonObject = new JSONObject(response.getData().toString());
					// optInt gives 0 when "code" is absent, so such a reply falls into the else
					// branch and only shows msg.
					int code = jsonObject.optInt("code");
					String msg = jsonObject.optString("msg");
					if (code == 200) {
						ToastUtil.showShort(context, msg);
						// The new number is written both to preferences and to the in-memory
						// userInfo so later reads from either source agree.
						PreferenceManager.getInstance(context).setMyMemberName(phone);
						CDApplication.userInfo.setMemberName(phone);
						finish();
					}else{
						ToastUtil.showShort(context, msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {

			}
		});
	}
	
	/**
	 * 获取验证码
	 * **/
	private void RequestIdentifyCode() {
		CDRequest request = new CDRequest();
		RequestParams params = new RequestParams();
		params.put("member_id", "" + CDApplication.userInfo.getUserId());
		params.put("to", getphone());
		request.setData(params);
		doCommand(R.string.modifyphnoeidentifycommand, request,new CDIResponseListener() {
			@Override
			public void onSuccess(CDResponse response) {
				hideProgress();
				try {
					JSONObject jsonObject = new JSONObject(response.getData().toString());
					int code = jsonObject.optInt("code");
					String msg = jsonObject.optString("msg");
					// Only code 400 is acted on: the countdown is cancelled and the button
					// unlocked at once. Any other code leaves the countdown running, so the user
					// waits out the 60 seconds.
					if (code == 400) {
						ToastUtil.showShort(context, msg);
						timer.cancel();
						isclick = false;
						modifyphone_identify_btn.setTextSize(18);
						modifyphone_identify_btn.setTextColor(Color.parseColor("#ffffff"));
						modifyphone_identify_btn.setText("获取验证码");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onStart() {

			}

			@Override
			public void onRuning(CDResponse response) {

			}

			@Override
			public void onFailure(CDResponse response) {
				
			}

			@Override
			public void onFinish() {

			}
		});
	}

	@Override
	protected void onDestroy() {
		// timer stays null if no code was ever requested.
		if (timer != null) {
			timer.cancel();
		}
		context = null;
		super.onDestroy();
	}
}
