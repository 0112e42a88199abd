/*
 * Opens two screens directly with intents. ConfirmorderActivity shows the ShippingBean passed in
 * the bean extra beside a fee of its own, and finishes from its back image.
 * ChangeReplaceScreenActivity toggles its check image with each click. On save it finishes with
 * RESULT_OK and an intent carrying the typed fields.
 */
package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.talvira.vehiclepurifier.activity.ChangeReplaceScreenActivity;
import com.talvira.vehiclepurifier.activity.ConfirmorderActivity;
import com.talvira.vehiclepurifier.entity.ShippingBean;

import org.junit.Test;

/**
 * The two screens nothing opens: the renewal order confirmation shows the address it is given, and
 * the shipping form hands what was typed back to its caller.
 */
public class OrderFormsTest extends SignedInTestCase {

	@Test
	public void confirmOrderShowsTheGivenAddressAndChangeFormReturnsTheTypedOne() {
		// Constructor order: name, phone, area, street, postcode, then two ints this test does not
		// read back.
		ShippingBean address = new ShippingBean("李四", "13912345678", "深圳市-南山区", "南山大道1号", "518000", 3, 1);
		ConfirmorderActivity confirm = open(ConfirmorderActivity.class, new Intent().putExtra("bean", address));
		assertEquals("确认续约订单", text(confirm, R.id.vpheadview_txtcent));
		assertEquals("李四", text(confirm, R.id.conformorder_username));
		assertEquals("深圳市-南山区", text(confirm, R.id.conformorder_province));
		assertEquals("南山大道1号", text(confirm, R.id.conformorder_address));
		assertEquals("518000", text(confirm, R.id.conformorder_zip));
		// The fee is not among the bean's fields; the screen supplies it and prints it with one
		// decimal.
		assertEquals("￥399.0", text(confirm, R.id.conformorder_selectfee_tv));
		assertEquals("返回", shadowOf((View) confirm.findViewById(R.id.vpheadview_leftlayout)).innerText()); // the back button's word
		confirm.findViewById(R.id.vpheadview_imgleft).performClick();
		assertTrue(confirm.isFinishing());

		ChangeReplaceScreenActivity form = open(ChangeReplaceScreenActivity.class, new Intent());
		ImageView check = (ImageView) form.findViewById(R.id.cgreplace_imagecheck);
		// Each click flips the check image between its two drawables.
		check.performClick();
		assertEquals(R.drawable.ischecked, shadowOf(check.getDrawable()).getCreatedFromResId());
		check.performClick();
		assertEquals(R.drawable.check_no, shadowOf(check.getDrawable()).getCreatedFromResId());
		// The name is typed with spaces around it and must come back trimmed.
		type(form, R.id.cgreplace_editName, " 王五 ");
		type(form, R.id.cgreplace_editPhone, "13912345678");
		type(form, R.id.cgreplace_editCity, "杭州市-西湖区");
		type(form, R.id.cgreplace_editAddress, "文三路1号");
		type(form, R.id.cgreplace_editCode, "310000");
		form.findViewById(R.id.cgreplace_textSave).performClick();
		assertTrue(form.isFinishing());
		// The result reaches the caller through the screen's result; only the name, city and
		// postcode extras are checked.
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		Intent typed = shadowOf(form).getResultIntent();
		assertEquals("王五", typed.getStringExtra("shippingName"));
		assertEquals("杭州市-西湖区", typed.getStringExtra("shippingCity"));
		assertEquals("310000", typed.getStringExtra("shippingCode"));
	}
}
