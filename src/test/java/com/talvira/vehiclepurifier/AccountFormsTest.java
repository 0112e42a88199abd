/*
 * Checks AppTool's phone and password rules directly, then feeds bad input to the register,
 * forgotten-password, change-password and change-phone forms and checks the toast each refusal
 * shows. Each form test reuses one open screen, and a null value keeps what an earlier call typed,
 * so the calls build on each other and their order follows the order of the form's own checks.
 */
package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.talvira.vehiclepurifier.activity.ChangePasswordActivity;
import com.talvira.vehiclepurifier.activity.ForgetPassWordActivity;
import com.talvira.vehiclepurifier.activity.LoginActivity;
import com.talvira.vehiclepurifier.activity.ModifyPhone;
import com.talvira.vehiclepurifier.activity.RegistActivity;
import com.talvira.vehiclepurifier.tool.AppTool;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone and password rules, and what each account form refuses before sending anything.
 */
public class AccountFormsTest extends AccountTestCase {

	/** Fills the fields in order (null leaves one as it is), taps, and checks the toast. */
	private static void refuse(Activity form, int[] fields, String[] values, int button, String toast) {
		for (int i = 0; i < fields.length; i++) {
			if (values[i] != null) {
				type(form, fields[i], values[i]);
			}
		}
		tap(form, button);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void phoneNumbersAndPasswordsFollowTheRules() {
		// Accepted numbers are 11 digits starting with 1; the second digits shown here are 3 and
		// 9.
		for (String phone : new String[] { "13800138000", "19912345678" }) {
			assertTrue(phone, AppTool.isMobile(phone));
		}
		// Refused: null, empty, a second digit of 2, 10 and 12 digits, a letter, and a leading
		// space, which is not trimmed away.
		for (String phone : new String[] { null, "", "12800138000", "1380013800", "138001380001",
				"1380013800a", " 13800138000" }) {
			assertFalse(phone, AppTool.isMobile(phone));
		}
		// Accepted passwords are 6 to 16 letters or digits, in any case or mix, including all
		// digits or all letters.
		for (String password : new String[] { "abc123", "ABCdef", "123456", "abcdef1234567890" }) {
			assertTrue(password, AppTool.isPassword(password));
		}
		// Refused: null, 5 and 17 characters, an underscore, a space, and non-ASCII letters in
		// front of otherwise valid text.
		for (String password : new String[] { null, "abc12", "abcdef12345678901", "abc_123", "abc 123",
				"密码abc123" }) {
			assertFalse(password, AppTool.isPassword(password));
		}
	}

	@Test
	public void registerRefusesBadInputAndShowsTheServersRefusal() throws Exception {
		// Signing the phone up first makes the later code request meet an already registered
		// number.
		member(PHONE, PASSWORD);
		LoginActivity login = openLogin();
		tap(login, R.id.regist_in);
		RegistActivity regist = openNext(login, RegistActivity.class);
		int[] fields = { R.id.etRegistphone, R.id.etRegistchekcode, R.id.etRegistpassword,
				R.id.etRegistsurepassword };
		refuse(regist, fields, new String[] { "1380013800", null, null, null }, R.id.BtngetCheckcode,
				"请输入正确的手机号码");
		// A confirmation of two spaces counts as not filled in, so blank input is treated as
		// empty.
		refuse(regist, fields, new String[] { PHONE, "123456", "abc123", "  " }, R.id.regist_ok, "填写信息不完整");
		// Only the confirmation changes; the other fields keep PHONE, the code and abc123 from the
		// call above.
		refuse(regist, fields, new String[] { null, null, null, "abc124" }, R.id.regist_ok, "两次密码不一致");
		// Matching five-character passwords pass the equality check and then fail on length.
		refuse(regist, fields, new String[] { null, null, "abc12", "abc12" }, R.id.regist_ok,
				"密码由6-16位数字和英文组成");
		assertNull(ShadowDialog.getLatestDialog()); // nothing was sent

		// The phone field still holds PHONE, which member signed up at the start.
		tap(regist, R.id.BtngetCheckcode); // a phone already signed up
		awaitToast("该手机号已注册");
		assertEquals("获取验证码", ((Button) regist.findViewById(R.id.BtngetCheckcode)).getText());
	}

	@Test
	public void forgottenPasswordFormRefusesBadInput() {
		ForgetPassWordActivity forget = open(ForgetPassWordActivity.class, new Intent());
		int[] fields = { R.id.etPhoneNumber, R.id.etidentifying_code, R.id.etFPpassword,
				R.id.etFPsurePassword };
		refuse(forget, fields, new String[] { "23800138000", null, null, null }, R.id.FPbtngetcheckcode,
				"请输入正确的手机号码");
		refuse(forget, fields, new String[] { PHONE, "", "abc123", "abc123" }, R.id.forget_ok, "填写信息不完整");
		// Both passwords are wrong here, five characters and unequal, and the length toast is the
		// one shown, so this form checks length before equality.
		refuse(forget, fields, new String[] { null, "123456", "abc12", "abc124" }, R.id.forget_ok,
				"密码由6-16位数字和英文组成");
		refuse(forget, fields, new String[] { null, null, "abc123", "abc124" }, R.id.forget_ok, "两次密码不一致");
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void changePasswordFormRefusesBadInput() {
		ChangePasswordActivity change = open(ChangePasswordActivity.class, new Intent());
		int[] fields = { R.id.cg_pass_editCurrent, R.id.cg_pass_editNew, R.id.cg_pass_editConfirm };
		int ok = R.id.cg_pass_btnConfirm;
		refuse(change, fields, new String[] { "", "", "" }, ok, "请输入原密码");
		refuse(change, fields, new String[] { "abc123", null, null }, ok, "请输入新密码");
		// Three spaces in the confirmation count as no confirmation.
		refuse(change, fields, new String[] { null, "new123", "   " }, ok, "请输入确认密码");
		// An inner space is refused before the two new passwords are compared.
		refuse(change, fields, new String[] { null, "new 123", "new 123" }, ok, "修改的密码中含有空格非法字符");
		refuse(change, fields, new String[] { null, "new123", "new124" }, ok, "两次密码输入不一致");
		// Length is checked after equality and applies to the current password too: abc12 has five
		// characters.
		refuse(change, fields, new String[] { "abc12", "new123", "new123" }, ok, "密码长度为6—16字符");
		refuse(change, fields, new String[] { "abc123", "new1234567890abcd", "new1234567890abcd" }, ok,
				"密码长度为6—16字符");
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void changePhoneFormRefusesBadInput() {
		ModifyPhone modify = open(ModifyPhone.class, new Intent());
		int[] fields = { R.id.modifyphone_phone_et, R.id.modifyphone_identifycode_et };
		refuse(modify, fields, new String[] { "", "" }, R.id.modifyphone_identify_btn, "请输入手机号码");
		refuse(modify, fields, new String[] { "1390013900", null }, R.id.modifyphone_identify_btn, "手机号码格式不正确");
		refuse(modify, fields, new String[] { "", "123456" }, R.id.modifyphone_sure, "请输入手机号码");
		refuse(modify, fields, new String[] { "13900139000", "" }, R.id.modifyphone_sure, "请输入验证码码");
		refuse(modify, fields, new String[] { "1390013900", "123456" }, R.id.modifyphone_sure, "手机号码格式不正确");
		assertNull(ShadowDialog.getLatestDialog());
	}
}
