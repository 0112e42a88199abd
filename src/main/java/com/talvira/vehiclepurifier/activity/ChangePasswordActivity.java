/*
 * Lets a logged-in user change their password. The layout is set in onCreate, and the click wiring
 * happens in the base class's onAfterSetContentView hook. Confirm runs checks in order (no empty
 * field, no spaces, new equals confirmation, current and new length 6 to 16) and sends member id,
 * token, old and new passwords only if all pass. The server's "msg" is always toasted; code 200
 * also closes the screen. Tapping the content area hides the soft keyboard.
 */
package com.talvira.vehiclepurifier.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.mvc.common.CDResponse;
import com.talvira.lib.util.http.RequestParams;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.tool.InputMethodUtils;
import com.talvira.vehiclepurifier.tool.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity implements
		View.OnClickListener {

	@CDInjectView(id = R.id.cg_pass_btnBack)
	private RelativeLayout cg_pass_btnBack;
	@CDInjectView(id = R.id.cg_pass_editCurrent)
	private EditText editCurrent;
	@CDInjectView(id = R.id.cg_pass_editNew)
	private EditText editNew;
	@CDInjectView(id = R.id.cg_pass_editConfirm)
	private EditText editConfirm;
	@CDInjectView(id = R.id.cg_pass_btnConfirm)
	private ImageButton btnConfirm;// 确定按钮
	@CDInjectView(id = R.id.changepasswordcontent)
	LinearLayout changepasswordcontent;
	private Context context = this;

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		lisenter();
	}

	private void lisenter() {
		cg_pass_btnBack.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
		changepasswordcontent.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepassword);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cg_pass_btnBack:
			finish();
			break;
		case R.id.cg_pass_btnConfirm:
			// Only the confirmation is trimmed here, so "   " counts as empty there but not in the
			// other two fields; the space check below then rejects such input.
			if (editCurrent.getText().toString().length() == 0
					|| editNew.getText().toString().length() == 0
					|| editConfirm.getText().toString().trim().length() == 0) {
				// Only the first empty field in top-down order gets a toast.
				if (editCurrent.getText().toString().length() == 0) {
					ToastUtil.showShort(context, "请输入原密码");
				} else if (editNew.getText().toString().length() == 0) {
					ToastUtil.showShort(context, "请输入新密码");
				} else if (editConfirm.getText().toString().trim().length() == 0) {
					ToastUtil.showShort(context, "请输入确认密码");
				}
				return;
			}
			// 检查密码中是否含有空格
			if (editCurrent.getText().toString().contains(" ")
					|| editNew.getText().toString().contains(" ")
					|| editConfirm.getText().toString().contains(" ")) {
				ToastUtil.showShort(context, "修改的密码中含有空格非法字符");
				return;
			}
			if (!editNew.getText().toString()
					.equals(editConfirm.getText().toString())) {
				Toast.makeText(context, "两次密码输入不一致", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// The && stops after the first failing length, so at most one length toast appears;
			// the confirmation needs no own check because it already equals the new password.
			if (checkpasswordlength(editCurrent.getText().toString())
					&& checkpasswordlength(editNew.getText().toString())) {
				RequestChangepassword();
			}
			break;
		case R.id.changepasswordcontent:
			try {
				// Any exception from hiding the keyboard is swallowed so a tap on the background
				// never fails.
				InputMethodUtils.hide(this);
			} catch (Exception e) {
			}
			break;
		}
	}

	/**
	 * 修改密码请求
	 */
	public void RequestChangepassword() {
		CDRequest request = new CDRequest();
		RequestParams params = new RequestParams();
		params.put("member_id", "" + CDApplication.userInfo.getUserId());
		params.put("token", "" + CDApplication.userInfo.getToken());
		params.put("old_password", editCurrent.getText().toString().trim());
		params.put("new_password", editNew.getText().toString().trim());
		request.setData(params);
		doCommand(R.string.changepasswordcommand, request,
				new CDIResponseListener() {

					@Override
					public void onSuccess(CDResponse response) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(response.getData()
									.toString());
							// A non-200 reply keeps the screen open with the server's message so
							// the user can retry.
							if (jsonObject.optInt("code") == 200) {
								ToastUtil.showShort(context,
										jsonObject.optString("msg"));
								finish();
							} else {
								ToastUtil.showShort(context,
										jsonObject.optString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs after parsing, even when finish() was called or parsing threw.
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
				});
	}

	/**
	 * 判断密码位数是否符合条件 位数为6~16位
	 * 
	 * @param password
	 *            密码
	 */
	public boolean checkpasswordlength(String password) {
		// Counts characters, e.g. 5 or 17 characters are rejected while 6 and 16 pass.
		if (password.length() < 6 || password.length() > 16) {
			ToastUtil.showShort(context, "密码长度为6—16字符");
			return false;
		}
		return true;
	}
}
