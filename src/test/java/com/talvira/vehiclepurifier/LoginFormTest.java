/*
 * Fills the login form with bad input and checks that each case only toasts and never opens the
 * request dialog.
 */
package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.talvira.vehiclepurifier.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The login form refuses what it can tell is wrong before sending anything.
 */
public class LoginFormTest extends AppTestCase {

	/**
	 * Sets both fields, taps login and expects exactly this toast with no dialog shown; the fields
	 * are overwritten on each call, so one screen serves every case.
	 */
	private void tryLogin(LoginActivity login, String phone, String password, String toast) {
		((EditText) login.findViewById(R.id.etUsername)).setText(phone);
		((EditText) login.findViewById(R.id.etUserPassword)).setText(password);
		login.findViewById(R.id.login_in).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog()); // no request went out
	}

	@Test
	public void formRefusesEmptyBadPhoneAndBadPassword() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Checks run in order empty field, ten-digit phone, five-character password, each refused
		// by the form before anything is sent.
		tryLogin(login, "", "abc123", "用户名或密码不能为空");
		tryLogin(login, "1380013800", "abc123", "请输入正确的手机号码");
		tryLogin(login, "13800138000", "abc12", "密码由6-16位数字和英文组成");
	}
}
