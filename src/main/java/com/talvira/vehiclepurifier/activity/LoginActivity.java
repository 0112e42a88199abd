/*
 * Signs a member in with a mobile number and password. The login button runs checkInfoComplete
 * and, only if it passes, sendLogin posts the credentials. A reply with code 200 copies the token,
 * member id and profile fields into both CDApplication.userInfo and PreferenceManager, turns on
 * auto login, opens MainActivity and closes this screen. Any other code just shows the server's
 * message and stays here. Leaving the app takes two back presses within two seconds, and the exit
 * first stops the Bluetooth and purifier services.
 */
package com.talvira.vehiclepurifier.activity;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.talvira.lib.CDAppManager;
import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.WelcomeActivity;
import com.talvira.vehiclepurifier.entity.UserEntity;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.manager.PreferenceManager;
import com.talvira.vehiclepurifier.service.BluetoothService;
import com.talvira.vehiclepurifier.service.VehiclePurifierService;
import com.talvira.vehiclepurifier.tool.AppTool;
import com.talvira.vehiclepurifier.tool.InputMethodUtils;
import com.talvira.vehiclepurifier.tool.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	private Context context = this;
	@CDInjectView(id = R.id.etUsername)
	private EditText etUserName;
	@CDInjectView(id = R.id.etUserPassword)
	private EditText etUserPassword;
	@CDInjectView(id = R.id.login_in)
	private Button login_in;
	@CDInjectView(id = R.id.regist_in)
	private Button regist_in;
	@CDInjectView(id = R.id.loginlayout)
	private RelativeLayout loginlayout;
	@CDInjectView(id = R.id.login_forget_btn)
	private Button login_forget_btn;

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		// The welcome screen is closed once this screen is shown.
		CDAppManager.getAppManager().finishActivity(WelcomeActivity.class);
		lisenter();
	}
	@Override
	protected void onResume() {
		super.onResume();
		String username=UserEntity.getInstance().getUsername();
		String password=UserEntity.getInstance().getUserpassword();
		// Prefills only when both stored values exist; a stored username without a password leaves
		// both fields as they are.
		if(username!=null&&password!=null){
			etUserName.setText(username);
			etUserPassword.setText(password);	
		}
	}

	/**
	 * Checks run in order and stop at the first failure, each with its own toast: an empty field,
	 * then the phone format via AppTool.isMobile, then the password rule plus a minimum of 6
	 * characters. Returns true only when all of them pass.
	 */
	public boolean checkInfoComplete() {
		boolean result = false;
		if (getUserName() == null || "".equals(getUserName())
				|| getUserPassword() == null
				|| "".equals(getUserPassword())) {
			ToastUtil.showShort(context, "用户名或密码不能为空");
		} else if (!AppTool.isMobile(getUserName())) {
			ToastUtil.showLong(context, "请输入正确的手机号码");
		} else if (!AppTool.isPassword(getUserPassword())
				|| getUserPassword().length() < 6) {
			ToastUtil.showLong(context, "密码由6-16位数字和英文组成");
		} else {
			result = true;
		}
		return result;
	}
	private String getUserName() {
		// Returns null only when the view was not injected; otherwise it returns the trimmed text,
		// so "  " counts as empty.
		return etUserName != null ? etUserName.getText().toString().trim()
				: null;
	}
	private String getUserPassword() {
		// The password is trimmed too, so leading or trailing spaces are never validated or sent.
		return etUserPassword != null ? etUserPassword.getText().toString()
				.trim() : null;
	}
	private void sendLogin(String username, String userassword) {
		CDRequest request = new CDRequest();
		RequestParams rps = new RequestParams();
		rps.put("username", username);
		rps.put("password", userassword);
		request.setData(rps);
		this.doCommand(R.string.logincommand, request,
				new CDIResponseListener() {
					@Override
					public void onStart() {

					}
					@Override
					public void onSuccess(CDResponse pResponse) {

						try {
							JSONObject jsonObject = new JSONObject(pResponse
									.getData().toString());
							final int code = jsonObject.optInt("code");
							// The server message is toasted for every parsed reply, success or
							// not, before the code is checked.
							ToastUtil.showShort(context,
									jsonObject.optString("msg"));
							hideProgress();
							// getJSONObject throws if data is missing; that lands in the catch
							// below, which shows FailureToast.
							if (code == 200) {
								JSONObject jObject = jsonObject
										.getJSONObject("data");
								String token = jObject.optString("token");
								final int uid = jObject.optInt("member_id");
								CDApplication.LoginState = true;
								// Push delivery through JPushInterface is resumed if it is
								// currently stopped.
								if(JPushInterface.isPushStopped(context)){
									JPushInterface.resumePush(context);
								}
								startActivity(new Intent(context,
										MainActivity.class));
								// The same values go both to CDApplication.userInfo and to
								// PreferenceManager; area_id is stored as a string in both.
								CDApplication.userInfo.setToken(token);
								
								CDApplication.userInfo.setUserId(uid);
								CDApplication.userInfo.setUserSex(jObject.optInt("sex"));
								CDApplication.userInfo.setAvatar(jObject.optString("avatar"));
								CDApplication.userInfo.setMemberName(jObject.optString("member_name"));
								CDApplication.userInfo.setNickName(jObject.optString("nickname"));
								CDApplication.userInfo.setUserArea(jObject.optString("area"));
								CDApplication.userInfo.setUserAreaCode(jObject.optInt("area_id")+"");
								CDLogger.e("用户信息", CDApplication.userInfo.toString());
								PreferenceManager
										.getInstance(context)
										.setMyUID(uid);
								PreferenceManager
										.getInstance(context)
										.setToken(token);
								PreferenceManager.getInstance(context).setAddressData(jObject.optString("area"));
								PreferenceManager.getInstance(context).setAddressCode(jObject.optInt("area_id")+"");
								PreferenceManager.getInstance(context).setMyHeadPath(jObject.optString("avatar"));
								PreferenceManager.getInstance(context).setMyNickName(jObject.optString("nickname"));
								PreferenceManager.getInstance(context).setMyUserSex(jObject.optInt("sex"));
								// Auto login is switched on only here, after a successful reply.
								PreferenceManager.getInstance(context).setAutoLogin(true);
								PreferenceManager
								.getInstance(context)
								.setMyMemberName(jObject.optString("member_name"));
								// The screen is finished only on code 200; on other codes it stays
								// open so the user can retry.
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtil.showShort(context, FailureToast);
							hideProgress();
						}

					}

					@Override
					public void onRuning(CDResponse pResponse) {

					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onFailure(CDResponse pResponse) {
						ToastUtil.showShort(context, FailureToast);
						hideProgress();
					}
				}, true);
	}

	private void lisenter() {
		loginlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InputMethodUtils.hide(context);
			}
		});
		login_in.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkInfoComplete()) {
					sendLogin(getUserName(), getUserPassword());
				}
			}
		});
		login_forget_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(context,ForgetPassWordActivity.class));
			}
		});
		regist_in.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(context,RegistActivity.class));
			}
		});
	}

	/**
	 * Time of the last back press that showed the exit hint; 0 means no press has shown it yet.
	 */
	private long mExitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a press at time T, more than 2000 ms after mExitTime, shows the hint and
			// stores T. A second press at T+1500 exits, while one at T+2500 only shows the hint
			// again.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				// A started service keeps running after its activities close, so both are stopped
				// explicitly before CDApplication.exitApp.
				stopService(new Intent(context, BluetoothService.class));
				stopService(new Intent(context, VehiclePurifierService.class));
				CDApplication.exitApp(false);
				context = null;
			}
			// Every back press is consumed, so the default back handling never closes this screen
			// by itself.
			return true;
		}
		return result;
	}
}
