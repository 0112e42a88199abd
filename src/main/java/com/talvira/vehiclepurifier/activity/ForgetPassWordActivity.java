/*
 * Lets a user reset a forgotten password with a phone number, an SMS verification code and a new
 * password entered twice. onClick dispatches by view id. The code button checks the number, starts
 * a 60-second countdown on itself and requests a code. The finish button validates the fields and
 * posts mobile, verify and password. Back closes the screen, and tapping the content area hides
 * the keyboard. The isclick flag and the timer are shared by the click handler, the countdown and
 * the code-request reply. Server replies are JSON whose "msg" is toasted and whose "code" 200
 * means success.
 */
package com.talvira.vehiclepurifier.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.tool.AppTool;
import com.talvira.vehiclepurifier.tool.InputMethodUtils;
import com.talvira.vehiclepurifier.tool.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码
 */
public class ForgetPassWordActivity extends BaseActivity implements View.OnClickListener
{

	private Context context = this;
	@CDInjectView(id = R.id.forgetpasswordcontent)
	public LinearLayout forgetpasswordcontent;
	@CDInjectView(id = R.id.etPhoneNumber)
	public EditText etphoneNumber;// 手机号码
	@CDInjectView(id = R.id.etidentifying_code)
	public EditText etidentifying_code;// 验证码
	@CDInjectView(id = R.id.etFPpassword)
	public EditText etFPpassword;// 新密码
	@CDInjectView(id = R.id.etFPsurePassword)
	public EditText etFPsurePassword;// 确认密码
	@CDInjectView(id = R.id.FPbtngetcheckcode)
	public Button FPbtngetcheckcode;// 获取验证码
	@CDInjectView(id = R.id.forget_ok)
	public Button forget_ok;// 完成
	@CDInjectView(id = R.id.forgetBack)
	public RelativeLayout forgetBack;// 返回

	@Override
	protected void onAfterSetContentView()
	{
		super.onAfterSetContentView();
		// listener() dereferences the injected views, so it runs only after the superclass has set
		// the content view.
		listener();
	}

	public void listener()
	{
		forgetBack.setOnClickListener(this);
		FPbtngetcheckcode.setOnClickListener(this);
		forget_ok.setOnClickListener(this);
		// The container is registered so that a tap outside the input fields reaches onClick and
		// hides the keyboard.
		forgetpasswordcontent.setOnClickListener(this);
	}

	/**
	 * Becomes true when a code is requested and stays true until the countdown finishes or the
	 * server refuses the request; while it is true, further code-button presses do nothing.
	 */
	private boolean isclick;
	/**
	 * Holds the latest countdown; it is null until the first code request.
	 */
	private CountDownTimer timer;

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.etFPsurePassword)
		{

		} else if (v.getId() == R.id.forget_ok)
		{
			// The getters trim their text, so a field holding only spaces counts as empty here.
			if (getPassword().equals("") || getSurePassword().equals("") || getcheckCode().equals("") || getPhoneNumber().equals(""))
			{
				ToastUtil.showLong(context, "填写信息不完整");
			} else
			{
				// Both entries must pass AppTool.isPassword and be at least 6 characters after
				// trimming.
				if (AppTool.isPassword(getPassword()) && AppTool.isPassword(getSurePassword()) && getPassword().length() >= 6 && getSurePassword().length() >= 6)
				{
					// The two entries are compared only after both pass the format and length
					// check, so a mismatch toast never hides a format error.
					if (getPassword().equals(getSurePassword()))
					{
						RequestForgetPassWord();
					} else
					{
						ToastUtil.showLong(context, "两次密码不一致");
					}
				} else
				{
					ToastUtil.showLong(context, "密码由6-16位数字和英文组成");
				}
			}

		} else if (v.getId() == R.id.FPbtngetcheckcode)
		{
			if (AppTool.isMobile(getPhoneNumber()))
			{
				if (!isclick)
				{
					// The flag is set before the countdown and the request start, so a second tap
					// arriving before the reply cannot start another timer or request.
					isclick = true;
					// The timer is created before the request is sent, so it is already non-null
					// when the reply handler at the refusal branch cancels it.
					getIdentifyCodeRepeat();

					RequestGetIdentifyCode();
				}

			} else
			{
				ToastUtil.showShort(context, "请输入正确的手机号码");
			}
		} else if (v.getId() == R.id.forgetBack)
		{
			finish();
			hide();
		} else if (v.getId() == R.id.forgetpasswordcontent)
		{
			hide();
		}

	}

	void hide()
	{
		// Any exception from hiding the keyboard is swallowed, so closing or tapping the screen
		// never fails on it.
		try
		{
			InputMethodUtils.hide(context);
		} catch (Exception e)
		{
		}
	}

	public String getPhoneNumber()
	{
		return etphoneNumber.getText().toString().trim();
	}

	public String getcheckCode()
	{
		return etidentifying_code.getText().toString().trim();
	}

	public String getPassword()
	{
		return etFPpassword.getText().toString().trim();
	}

	public String getSurePassword()
	{
		return etFPsurePassword.getText().toString().trim();
	}

	/**
	 * Checks phone, code, new password and confirmation in that order, toasts the first one that
	 * is empty, and returns false; returns true only when all four are filled.
	 */
	public boolean isComplete()
	{
		if (getPhoneNumber().equals(""))
		{
			Toast.makeText(this, "请填写手机号码", Toast.LENGTH_SHORT).show();
			return false;
		} else if (getcheckCode().equals(""))
		{
			Toast.makeText(this, "请填写验证码", Toast.LENGTH_SHORT).show();
			return false;
		} else if (getPassword().equals(""))
		{
			Toast.makeText(this, "请填写新密码", Toast.LENGTH_SHORT).show();
			return false;
		} else if (getSurePassword().equals(""))
		{
			Toast.makeText(this, "请填写确认密码", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;

	}

	public void RequestForgetPassWord()
	{
		CDRequest request = new CDRequest();
		RequestParams rps = new RequestParams();
		rps.put("mobile", getPhoneNumber());
		rps.put("verify", getcheckCode());
		rps.put("password", getPassword());
		request.setData(rps);
		doCommand(R.string.forgetpasswordcommand, request, new CDIResponseListener()
		{
			@Override
			public void onStart()
			{

			}

			@Override
			public void onSuccess(CDResponse response)
			{

				CDLogger.e("JSON", response.getData().toString());
				JSONObject obj = null;
				try
				{
					// If the reply is not valid JSON, obj stays null, so nothing is toasted and
					// the screen stays open; the progress indicator is still hidden.
					obj = new JSONObject(response.getData().toString());
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				if (obj != null)
				{
					Toast.makeText(ForgetPassWordActivity.this, obj.optString("msg"), Toast.LENGTH_LONG).show();
					// Only code 200 closes the screen; any other code leaves the form as it is,
					// with the server's msg shown.
					if (obj.optInt("code") == 200)
					{
						finish();
						hide();
					}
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
				ToastUtil.showShort(context, FailureToast);
				hideProgress();
			}
		}, true);

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling a running countdown stops its ticks from updating the finished screen.
		if (timer != null)
		{
			timer.cancel();
		}
	}

	void getIdentifyCodeRepeat()
	{
		// Runs 60000 ms with a tick every 1000 ms; the label uses integer seconds, so 42300 ms
		// left shows "42s后重新获取验证码".
		timer = new CountDownTimer(60000, 1000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
				FPbtngetcheckcode.setTextSize(16);
				FPbtngetcheckcode.setTextColor(Color.parseColor("#c0c0c0"));
				FPbtngetcheckcode.setText(millisUntilFinished / 1000 + "s" + "后重新获取验证码");
			}

			@Override
			public void onFinish()
			{
				// Clears the lock and restores the button's size, colour and text, so the code can
				// be requested again.
				isclick = false;
				FPbtngetcheckcode.setTextSize(18);
				FPbtngetcheckcode.setTextColor(Color.WHITE);
				FPbtngetcheckcode.setText("获取验证码");
			}
		};
		timer.start();
	}

	public void RequestGetIdentifyCode()
	{
		CDRequest request = new CDRequest();
		RequestParams params = new RequestParams();
		params.put("mobile", etphoneNumber.getText().toString().trim());
		request.setData(params);
		doCommand(R.string.getidentifycommand, request, new CDIResponseListener()
		{
			@Override
			public void onStart()
			{

			}

			@Override
			public void onSuccess(CDResponse response)
			{
				try
				{
					JSONObject jsonObject = new JSONObject(response.getData().toString());
					ToastUtil.showShort(context, jsonObject.optString("msg"));
					// A refusal undoes the countdown at once, with the same reset as the timer's
					// onFinish, so the user need not wait 60 seconds to retry.
					if (jsonObject.optInt("code") != 200)
					{

						isclick = false;
						timer.cancel();
						FPbtngetcheckcode.setTextSize(18);
						FPbtngetcheckcode.setTextColor(Color.WHITE);
						FPbtngetcheckcode.setText("获取验证码");

					}
				} catch (JSONException e)
				{
					// If the reply cannot be parsed, the countdown keeps running and the button
					// stays locked until it ends.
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
				// On a failed request the lock and countdown are left running, so the button
				// becomes usable again only when the countdown ends.
				ToastUtil.showShort(context, FailureToast);
				hideProgress();

			}
		});
	}
}
