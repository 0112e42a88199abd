/*
 * Runs phone-number registration. The user asks for an SMS code, fills in the phone, the code and
 * the password twice, then submits. Tapping the code button starts a 60-second CountDownTimer and
 * the code request together. The isclick flag then ignores further code taps until the timer ends
 * or the request is refused or fails, and those paths put the button back to its idle look. The
 * register button validates the form before RequestRegist sends the phone, password and code. A
 * 200 reply stores the phone and password in the UserEntity singleton and closes the screen.
 */
package com.talvira.vehiclepurifier.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.entity.UserEntity;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.tool.AppTool;
import com.talvira.vehiclepurifier.tool.InputMethodUtils;
import com.talvira.vehiclepurifier.tool.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends BaseActivity implements View.OnClickListener{
	
	private Context context = this;

	@CDInjectView(id = R.id.etRegistphone)
	private EditText etRegistphone;
	@CDInjectView(id = R.id.etRegistchekcode)
	private EditText etRegistchekcode;
	@CDInjectView(id = R.id.etRegistpassword)
	private EditText etRegistpassword;
	@CDInjectView(id = R.id.etRegistsurepassword)
	private EditText etRegistsurepassword;
	@CDInjectView(id = R.id.regist_ok)
	private Button regist_ok;
	@CDInjectView(id = R.id.BtngetCheckcode)
	private Button BtngetCheckcode;
	@CDInjectView(id = R.id.registBack)
	RelativeLayout registBack;
	@CDInjectView(id = R.id.registcontent)
	LinearLayout registcontent;
	@CDInjectView(id = R.id.regist_xieyi_tv)
	private TextView regist_xieyi_tv;
	
	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		// Listeners are attached only after the base class has finished its own post-layout step,
		// when the injected view fields are expected to be set.
		lisenter();
	}
	
	private void lisenter() {
		registBack.setOnClickListener(this);
		regist_ok.setOnClickListener(this);
		BtngetCheckcode.setOnClickListener(this);
		registcontent.setOnClickListener(this);
		regist_xieyi_tv.setOnClickListener(this);
	}

	/**
	 * True from the moment a code request starts until the timer's onFinish or a refused or failed
	 * request clears it; while true, code-button taps do nothing.
	 */
	boolean isclick = false;
	private CountDownTimer timer;
	private void getIdentifyCodeRepeat() {
		// Runs for 60000 ms with a tick every 1000 ms, and integer division gives whole seconds in
		// the label, e.g. millisUntilFinished 42500 shows 42.
		timer = new CountDownTimer(60000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				BtngetCheckcode.setTextSize(16);
				BtngetCheckcode.setTextColor(Color.parseColor("#c0c0c0"));
				BtngetCheckcode.setText(millisUntilFinished/1000 + "s后重新获取验证码");
			}
			
			@Override
			public void onFinish() {
				// The button accepts a new request only after the full minute, unless the request
				// callbacks reset it sooner.
				isclick = false;
				BtngetCheckcode.setTextSize(18);
				BtngetCheckcode.setTextColor(Color.WHITE);
				BtngetCheckcode.setText("获取验证码");
			}
		};
		timer.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer stays null until the first code request, hence the check; cancelling stops
		// ticks from writing to the button after the activity is destroyed.
		if (timer != null) {
			timer.cancel();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.registcontent:
			// Tapping the background area closes the soft keyboard.
			InputMethodUtils.hide(this);
			break;
		case R.id.registBack://返回
			finish();
			break;
		case R.id.BtngetCheckcode://获取验证码
			if (!AppTool.isMobile(getphoneNumber())) {
				Toast.makeText(context, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			}else {
				// The countdown starts before the request so the button reacts at once;
				// RequestIdentifyCode cancels it if the server refuses or the call fails.
				if (!isclick) {
					isclick = true;
					getIdentifyCodeRepeat();
					RequestIdentifyCode();
					hideProgress();
				}
			}
			break;
		case R.id.regist_ok://注册
			// The checks run in order: every field filled, both passwords equal, both accepted by
			// AppTool.isPassword, both at least 6 characters; the request is sent only when all
			// pass.
			if (isinfoComplete()) {
				//判断密码是否一致
				if (getPassWord().equals(getSurePassWord())) {
					if (AppTool.isPassword(getPassWord()) && AppTool.isPassword(getSurePassWord())) {
						if (getPassWord().length() >= 6 && getSurePassWord().length()>= 6) {
							RequestRegist();
							
						}else {
							ToastUtil.showLong(context, "密码由6-16位数字和英文组成");
						}
					}else {
						ToastUtil.showLong(context, "密码由6-16位数字和英文组成");
					}
				}else {
					Toast.makeText(context, "两次密码不一致", Toast.LENGTH_SHORT).show();
				}
			}else {
				Toast.makeText(context, "填写信息不完整", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.regist_xieyi_tv:
			Intent xieyiintent = new Intent(context, CopyRightActivity.class);
			xieyiintent.putExtra("type", 1);
			startActivity(xieyiintent);
			break;
		}
	}
	
	//获取账号信息
	public String getphoneNumber(){
		// The getters trim, so a field holding only spaces counts as empty in isinfoComplete.
		return etRegistphone.getText().toString().trim();
	}
	
	//获取验证码
	public String getIdentifyCode(){
		return etRegistchekcode.getText().toString().trim();
	}
	
	public String getPassWord(){
		return etRegistpassword.getText().toString().trim();
	}
	
	public String getSurePassWord(){
		return etRegistsurepassword.getText().toString().trim();
		
	}
	/**
	 * 验证码请求接口
	 */
	public void RequestIdentifyCode() {
		CDRequest request = new CDRequest();
		RequestParams params = new RequestParams();
		// Only the phone number is sent, under the key "to"; the command is named by
		// R.string.gocommand.
		params.put("to", getphoneNumber());
		
		request.setData(params);
		doCommand(R.string.gocommand, request, new CDIResponseListener() {
			
			@Override
			public void onSuccess(CDResponse response) {
				CDLogger.e(RegistActivity.this, response.getData().toString());
				hideProgress();
				try {
					JSONObject jSONObject = new JSONObject(response.getData().toString());
					int code = jSONObject.optInt("code");
					String msg = jSONObject.optString("msg");
					// A 200 code needs no action because the countdown is already running; any
					// other code stops the timer, restores the button and shows the server's msg.
					if (code == 200) {
						
					}else {
						isclick = false;
						timer.cancel();
						BtngetCheckcode.setTextSize(18);
						BtngetCheckcode.setTextColor(Color.WHITE);
						BtngetCheckcode.setText("获取验证码");
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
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
			public void onFinish() {
				
			}
			
			@Override
			public void onFailure(CDResponse response) {
				hideProgress();
				// A transport failure resets the button the same way as a refused code, so the
				// user can ask again at once.
				ToastUtil.showShort(context, FailureToast);
				isclick = false;
				timer.cancel();
				BtngetCheckcode.setTextSize(18);
				BtngetCheckcode.setTextColor(Color.WHITE);
				BtngetCheckcode.setText("获取验证码");
			}
		});
	}
	
	/**
	 * 注册请求接口
	 */
	public void RequestRegist() {
		CDRequest request = new CDRequest();
		RequestParams params = new RequestParams();
		// Captured as finals so the success callback stores exactly the values that were sent,
		// even if the fields are edited while the request is pending.
		final String username = getphoneNumber();
		final String password = getPassWord();
		params.put("mobile", username);
		params.put("password", password);
		params.put("verify", getIdentifyCode());
		request.setData(params);
		doCommand(R.string.registcommand, request, new CDIResponseListener() {
			
			@Override
			public void onSuccess(CDResponse response) {
				try {
					JSONObject jSONObject = new JSONObject(response.getData().toString());
					int code = jSONObject.optInt("code");
					String msg = jSONObject.optString("msg");
					// Only code 200 saves the credentials and closes the screen; other codes just
					// show msg and leave the form as it is.
					if (code == 200) {
						
						UserEntity.getInstance().setUsername(username);
						UserEntity.getInstance().setUserpassword(password);
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						finish();
					}else {
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that is not valid JSON shows the generic FailureToast instead of a
					// server message.
					Toast.makeText(context, FailureToast, Toast.LENGTH_SHORT).show();
				}
				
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
		},true);
	}
	/**
	 * 检查密码
	 * 
	 * @param PassWord
	 * @return 原密码
	 */
	public String checkPassWord(String PassWord) {
		// Shows a warning only when the password holds characters other than letters, digits or
		// underscore; the argument is returned unchanged in both cases.
		if (!PassWord.matches("[A-Za-z0-9_]+")) {
			Toast.makeText(context, "密码只能由数字,字母,下划线组成", Toast.LENGTH_SHORT).show();
		}
		return PassWord;
	}
	
	//信息填写完整
	public boolean isinfoComplete() {
		// The form counts as incomplete if any of the four trimmed fields is empty.
		if (getphoneNumber().equals("") || getIdentifyCode().equals("") || getPassWord().equals("") || getSurePassWord().equals("")) {
			return false;
		}
		return true;
	}

}
