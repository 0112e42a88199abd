/*
 * Walks through account flows end to end against the local BackendServer: signing up with an SMS
 * code, signing in, leaving the app with two back presses, resetting a forgotten password,
 * changing the password and changing the bound phone. SMS codes are read from the server, so a
 * wrong code is made by putting a digit in front of the real one. Where a flow changes
 * credentials, the test ends by signing in through the server's API with the new ones.
 */
package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.talvira.lib.CDApplication;
import com.talvira.vehiclepurifier.activity.ChangePasswordActivity;
import com.talvira.vehiclepurifier.activity.CopyRightActivity;
import com.talvira.vehiclepurifier.activity.ForgetPassWordActivity;
import com.talvira.vehiclepurifier.activity.LoginActivity;
import com.talvira.vehiclepurifier.activity.MainActivity;
import com.talvira.vehiclepurifier.activity.ModifyPhone;
import com.talvira.vehiclepurifier.activity.PersonalCenterActivity;
import com.talvira.vehiclepurifier.activity.PersonalDetailsActivity;
import com.talvira.vehiclepurifier.activity.RegistActivity;
import com.talvira.vehiclepurifier.service.BluetoothService;
import com.talvira.vehiclepurifier.service.VehiclePurifierService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * Signing up, signing in and out of the app, and the password and phone of an account.
 */
public class AccountTest extends AccountTestCase {

	/** No line of the device log shows the password. */
	private static void assertPasswordNotLogged() {
		// Scans every log line recorded in this test for the literal PASSWORD; other passwords
		// typed, such as newpass1, are not checked.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains(PASSWORD));
		}
	}

	@Test
	public void registerWithAnSmsCodeThenLoginIsPrefilled() throws Exception {
		// The controller is kept so the login screen can be paused and resumed after registering.
		ActivityController<LoginActivity> screen = loginScreen();
		LoginActivity login = screen.get();
		tap(login, R.id.regist_in);
		RegistActivity regist = openNext(login, RegistActivity.class);

		tap(regist, R.id.regist_xieyi_tv);
		Intent agreement = nextStarted(regist);
		assertEquals(CopyRightActivity.class.getName(), agreement.getComponent().getClassName());
		// The agreement screen is opened with a type extra of 1; 0 is only the default read when
		// the extra is missing.
		assertEquals(1, agreement.getIntExtra("type", 0));

		type(regist, R.id.etRegistphone, PHONE);
		tap(regist, R.id.BtngetCheckcode);
		// The code request is answered in the background, so the test waits until the server has
		// recorded a code for this phone.
		waitUntil(() -> server.smsCode(PHONE) != null);
		waitUntil(() -> ((Button) regist.findViewById(R.id.BtngetCheckcode)).getText().toString()
				.endsWith("s后重新获取验证码"));
		type(regist, R.id.etRegistpassword, PASSWORD);
		type(regist, R.id.etRegistsurepassword, PASSWORD);
		// Prefixing 1 makes a code that cannot match the one sent, and the form must stay open.
		type(regist, R.id.etRegistchekcode, "1" + server.smsCode(PHONE));
		tap(regist, R.id.regist_ok);
		awaitToast("验证码错误");
		assertFalse(regist.isFinishing());

		type(regist, R.id.etRegistchekcode, server.smsCode(PHONE));
		tap(regist, R.id.regist_ok);
		awaitFinish(regist);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertPasswordNotLogged();

		// Pausing and resuming stands for coming back to the login screen; its fields must then
		// hold the new phone and password.
		screen.pause().resume(); // back on the login screen
		assertEquals(PHONE, ((EditText) login.findViewById(R.id.etUsername)).getText().toString());
		assertEquals(PASSWORD, ((EditText) login.findViewById(R.id.etUserPassword)).getText().toString());
	}

	@Test
	public void signInKeepsTheSessionAndOpensMain() throws Exception {
		member(PHONE, PASSWORD);
		// Push is stopped first so the last assertion shows that signing in starts it again.
		JPushInterface.stopPush(RuntimeEnvironment.getApplication()); // as a logout leaves it
		LoginActivity login = openLogin();
		type(login, R.id.etUsername, PHONE);
		type(login, R.id.etUserPassword, "abc999");
		tap(login, R.id.login_in);
		// abc999 is a valid password, so the form sends it and the refusal toast comes from the
		// server's reply, which is waited for.
		awaitToast("密码错误");

		type(login, R.id.etUserPassword, PASSWORD);
		tap(login, R.id.login_in);
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertPasswordNotLogged();
		String token = CDApplication.userInfo.getToken();
		// The session token has 32 characters; it and the user id are also saved in preferences,
		// with the phone as nickname and automatic login turned on.
		assertEquals(32, token.length());
		assertEquals(PHONE, CDApplication.userInfo.getMemberName());
		assertEquals(1, CDApplication.userInfo.getUserSex());
		assertEquals(token, prefs().getToken());
		assertEquals(CDApplication.userInfo.getUserId(), prefs().getMyUID());
		assertEquals(PHONE, prefs().getMyNickName());
		assertTrue(prefs().isAutoLogin());
		assertFalse(JPushInterface.isPushStopped(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void backTwiceOnLoginLeavesTheApp() throws Exception {
		LoginActivity login = openLogin();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only warns with a toast; the second, with no looper time passing in
		// between, finishes the screen.
		login.dispatchKeyEvent(back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		login.dispatchKeyEvent(back);
		assertTrue(login.isFinishing());
		// Stopped services come out in the order the app stopped them: BluetoothService, then
		// VehiclePurifierService.
		assertEquals(BluetoothService.class.getName(),
				shadowOf(login).getNextStoppedService().getComponent().getClassName());
		assertEquals(VehiclePurifierService.class.getName(),
				shadowOf(login).getNextStoppedService().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void forgottenPasswordIsResetWithAnSmsCode() throws Exception {
		member(PHONE, PASSWORD);
		LoginActivity login = openLogin();
		tap(login, R.id.login_forget_btn);
		ForgetPassWordActivity forget = openNext(login, ForgetPassWordActivity.class);
		type(forget, R.id.etPhoneNumber, PHONE);
		tap(forget, R.id.FPbtngetcheckcode);
		awaitToast("验证码已发送");
		type(forget, R.id.etidentifying_code, server.smsCode(PHONE));
		type(forget, R.id.etFPpassword, "newpass1");
		type(forget, R.id.etFPsurePassword, "newpass1");
		tap(forget, R.id.forget_ok);
		awaitFinish(forget);
		assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
		// The new password is checked by a direct sign-in call to the server.
		assertSignsIn(PHONE, "newpass1");
	}

	@Test
	public void passwordIsChangedFromThePersonalCenter() throws Exception {
		signIn();
		PersonalCenterActivity center = open(PersonalCenterActivity.class, new Intent());
		tap(center, R.id.change_Password);
		ChangePasswordActivity change = openNext(center, ChangePasswordActivity.class);
		// abc999 is a valid password that is not the current one, so only the server can refuse
		// it.
		type(change, R.id.cg_pass_editCurrent, "abc999");
		type(change, R.id.cg_pass_editNew, "newpass1");
		type(change, R.id.cg_pass_editConfirm, "newpass1");
		tap(change, R.id.cg_pass_btnConfirm);
		awaitToast("原密码错误");
		assertFalse(change.isFinishing());

		// Only the current password is retyped; the new and confirmation fields keep newpass1.
		type(change, R.id.cg_pass_editCurrent, PASSWORD);
		tap(change, R.id.cg_pass_btnConfirm);
		awaitFinish(change);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertSignsIn(PHONE, "newpass1");
	}

	@Test
	public void boundPhoneIsChangedFromThePersonalDetails() throws Exception {
		signIn();
		PersonalDetailsActivity details = open(PersonalDetailsActivity.class, new Intent());
		tap(details, R.id.personaldetails_phone_reallayout);
		ModifyPhone modify = openNext(details, ModifyPhone.class);
		String phone = "13900139000";
		type(modify, R.id.modifyphone_phone_et, phone);
		tap(modify, R.id.modifyphone_identify_btn);
		waitUntil(() -> server.smsCode(phone) != null);
		type(modify, R.id.modifyphone_identifycode_et, "1" + server.smsCode(phone));
		tap(modify, R.id.modifyphone_sure);
		awaitToast("验证码错误");

		type(modify, R.id.modifyphone_identifycode_et, server.smsCode(phone));
		tap(modify, R.id.modifyphone_sure);
		awaitFinish(modify);
		// Success updates both the in-memory user and the saved member name, and the server now
		// signs the new number in with the unchanged password.
		assertEquals(phone, CDApplication.userInfo.getMemberName());
		assertEquals(phone, prefs().getMyMemberName());
		assertSignsIn(phone, PASSWORD);
	}
}
