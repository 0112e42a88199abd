/*
 * Robolectric tests of the shipping-address screens reached from the personal centre, run against
 * the server routes the signed-in base class talks to. openList walks from the centre to the list
 * and returns only after the list's loading dialog has closed. Address forms are started for a
 * result, and finishInto hands that result back to the list by hand. Some tests seed addresses on
 * the server first through addAddress, then check what the list, the forms and the server's own
 * address index show after each action.
 */
package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talvira.vehiclepurifier.activity.CreatingAddressActivity;
import com.talvira.vehiclepurifier.activity.ModificationAddressActivity;
import com.talvira.vehiclepurifier.activity.PersonalCenterActivity;
import com.talvira.vehiclepurifier.activity.ShippingAddressActivity;
import com.talvira.vehiclepurifier.entity.ShippingBean;
import com.talvira.vehiclepurifier.fragment.SwipeLayout;
import com.talvira.vehiclepurifier.tool.AppTool;
import com.talvira.vehiclepurifier.view.wheel.WheelView;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Shipping addresses from the personal centre: the list, adding one with the region picker,
 * editing, swipe delete and the default mark; and the form's refusals.
 */
public class ShippingAddressTest extends SignedInTestCase {

	/** Opens the addresses from the personal centre, once the list has come. */
	private ShippingAddressActivity openList() throws Exception {
		// The empty intent is enough because the signed-in member comes from the static session
		// the base class set up before each test.
		PersonalCenterActivity center = open(PersonalCenterActivity.class, new Intent());
		center.findViewById(R.id.shipping_address).performClick();
		ShippingAddressActivity list = openNext(center, ShippingAddressActivity.class);
		// The list shows a dialog while it fetches the addresses. Waiting until a dialog exists
		// and has closed means the answer has arrived, so the adapter count and the empty-list
		// toast can be read. Checking only for a closed dialog could pass before the request even
		// started.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		return list;
	}

	/**
	 * The list's ListView, whose adapter row() polls until it holds the expected number of rows.
	 */
	private static ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.shipping_listAddress);
	}

	/** Waits for the form to close and hands its result back to the list, as Android does. */
	private void finishInto(Activity form, Activity list, IntentForResult started) throws Exception {
		awaitFinish(form);
		// A refused or failed save leaves the form open, so it never reaches RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The result is given to the list with the same intent the list started for a result. The
		// list answers it by loading the addresses again.
		shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		// This relies on the dialog that openList already saw. The reload shows a dialog again,
		// and once it closes the changed addresses are in the adapter.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void addWithRegionPickerThenListedAsDefault() throws Exception {
		// The region wheels have no data to fill them until the static region table is set.
		waitUntil(() -> AppTool.mProvinceDatas != null); // the launcher has loaded the regions
		ShippingAddressActivity list = openList();
		// A new member owns no addresses, so the list reports this with a toast and an empty
		// adapter.
		assertEquals("暂无收货地址", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(list).getAdapter().getCount());

		list.findViewById(R.id.relativeAddress).performClick();
		// The IntentForResult is kept so that finishInto can later hand the form's answer to this
		// exact request.
		IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
		CreatingAddressActivity form = open(CreatingAddressActivity.class, add.intent);
		form.findViewById(R.id.creatingaddress_editCity).performClick();
		// The region picker is a PopupWindow, so it is read from the application shadow and not
		// from the form's views.
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(picker.isShowing());
		((WheelView) picker.getContentView().findViewById(R.id.id_province)).setCurrentItem(1);
		((WheelView) picker.getContentView().findViewById(R.id.id_district)).setCurrentItem(1);
		// Confirming closes the picker and writes the chosen province and district into the city
		// field, joined by a hyphen.
		picker.getContentView().findViewById(R.id.tv_ok).performClick();
		assertFalse(picker.isShowing());
		assertEquals("北京市-海淀区", text(form, R.id.creatingaddress_editCity));

		type(form, R.id.creating_editName, "张三");
		type(form, R.id.creatingaddress_editPhone, "13912345678");
		type(form, R.id.creatingaddress_editAddress, "中关村大街1号");
		type(form, R.id.creatingaddress_editCode, "100080");
		// The save only sends a request after the checks shown in checkRefusals pass. A successful
		// save finishes the form.
		form.findViewById(R.id.textSaveAddress).performClick();
		finishInto(form, list, add);

		// row waits until exactly one row is listed and then builds the view for position 0
		// through the adapter.
		View row = row(rows(list), 1, 0);
		assertEquals("张三", text(row, R.id.textshippingName));
		assertEquals("北京市-海淀区", text(row, R.id.textshippingCity));
		assertEquals("中关村大街1号", text(row, R.id.textshippingAddress));
		assertEquals("100080", text(row, R.id.textshippingPostal));
		// The form's default box was never touched, yet the only address is listed with the
		// default mark.
		assertEquals(View.VISIBLE, row.findViewById(R.id.shipping_morenflag).getVisibility());
	}

	@Test
	public void editMakesDefaultAndSwipeDeletes() throws Exception {
		// The server holds the first address as the default and the second as not default, both in
		// the area addAddress uses.
		addAddress("李四", "南山大道1号", true);
		addAddress("王五", "科技园2栋", false);
		ShippingAddressActivity list = openList();
		assertEquals(2, rows(list).getAdapter().getCount());

		// Position 1 is 王五's row, as the extra read on the next line confirms.
		rows(list).performItemClick(null, 1, 0);
		IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
		// The list passes the row's ShippingBean to the edit form under the "userInfo" extra, and
		// the form fills its fields from it.
		assertEquals("王五", ((ShippingBean) edit.intent.getSerializableExtra("userInfo")).getShippingName());
		ModificationAddressActivity form = open(ModificationAddressActivity.class, edit.intent);
		assertEquals("王五", text(form, R.id.modification_editName));
		assertEquals("深圳市-南山区", text(form, R.id.modification_editCity));
		assertEquals("518000", text(form, R.id.modification_editCode));
		type(form, R.id.modification_editAddress, "科技园3栋");
		form.findViewById(R.id.modification_imagecheck).performClick(); // make it the default
		form.findViewById(R.id.modification_textSave).performClick();
		finishInto(form, list, edit);
		assertTrue(ShadowToast.showedToast("修改成功"));

		// getChildAt reads views the ListView has laid out, unlike row(). Idling the main looper
		// lets the reload's layout pass run first.
		shadowOf(Looper.getMainLooper()).idle();
		View first = rows(list).getChildAt(0);
		View second = rows(list).getChildAt(1);
		// After the edit, 王五's row comes first. It alone now has the default mark, so 李四 lost it.
		assertEquals("科技园3栋", text(first, R.id.textshippingAddress));
		assertEquals("深圳市-南山区", text(first, R.id.textshippingCity)); // its area kept
		assertEquals(View.VISIBLE, first.findViewById(R.id.shipping_morenflag).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.shipping_morenflag).getVisibility());

		// The row view is itself a SwipeLayout. Dragging it open reveals its delete button.
		swipeLeft(second);
		assertTrue(((SwipeLayout) second).isOpen());
		second.findViewById(R.id.delete).performClick();
		awaitToast("删除成功");
		assertEquals(1, rows(list).getAdapter().getCount());
		// The server's address index, read under its "date" key, confirms that the delete removed
		// 李四 on the server.
		JSONArray left = memberApi("address/index").getJSONArray("date");
		assertEquals(1, left.length());
		assertEquals("王五", left.getJSONObject(0).getString("name"));

		// deleted meanwhile by another client: the row goes all the same
		memberApi("address/delete", "addr_id", left.getJSONObject(0).getString("addr_id"));
		// The last address was just deleted on the server from outside the app, so the list still
		// shows it.
		View last = rows(list).getChildAt(0);
		swipeLeft(last);
		last.findViewById(R.id.delete).performClick();
		// The server answers that the address does not exist, and the list drops the row anyway.
		awaitToast("收货地址不存在");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows(list).getChildCount());
	}

	/** Drags a row to the left, as a finger does to reveal its delete button. */
	private static void swipeLeft(View row) {
		// All events share down time t, and each move is stamped 1 ms per pixel travelled. The
		// down is at x=300, the moves run 280, 260 … 100 (ten of them, the last at t+200), and the
		// up comes at t+300. That is a 200 px drag to the left.
		long t = SystemClock.uptimeMillis();
		// The middle of the row. This is 0 if the row has not been laid out.
		int y = row.getHeight() / 2;
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		for (int x = 280; x >= 100; x -= 20) {
			row.dispatchTouchEvent(MotionEvent.obtain(t, t + (300 - x), MotionEvent.ACTION_MOVE, x, y, 0));
		}
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, y, 0));
		// The half second lets the SwipeLayout's settle animation finish, so isOpen reports where
		// the row came to rest.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static void expectRefusal(Activity form, int save, String toast) {
		// Clearing the dialogs makes the null check below about this click alone. Saving shows a
		// dialog only once a request is sent.
		ShadowDialog.reset();
		form.findViewById(save).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog()); // nothing was sent
	}

	/** Fills a form with valid values, then spoils one field after another in the order checked. */
	private static void checkRefusals(Activity form, int name, int zip, int phone, int addr, int save) {
		// Each value fails exactly one rule: a 1-character name, a 5-digit zip, a 6-digit phone
		// and a 4-character address. Fixing them one at a time shows the order of the checks:
		// name, zip, phone, then address. "0755123" passes with 7 digits, so seven is enough.
		type(form, name, "张");
		type(form, zip, "51800");
		type(form, phone, "123456");
		type(form, addr, "南山1号");
		expectRefusal(form, save, "姓名最少输入2位");
		type(form, name, "张三");
		expectRefusal(form, save, "请输入6位邮编");
		type(form, zip, "518000");
		expectRefusal(form, save, "请输入7位以上电话号");
		type(form, phone, "0755123");
		expectRefusal(form, save, "地址不得少于5个字");
		// After four refusals the form is still open.
		assertFalse(form.isFinishing());
	}

	@Test
	public void formsRefuseShortFieldsAndReportAFailedSave() throws Exception {
		CreatingAddressActivity create = open(CreatingAddressActivity.class, new Intent());
		checkRefusals(create, R.id.creating_editName, R.id.creatingaddress_editCode,
				R.id.creatingaddress_editPhone, R.id.creatingaddress_editAddress, R.id.textSaveAddress);
		type(create, R.id.creating_editName, "  "); // blank once trimmed: the server refuses it
		// This address passes the local checks, so the request is actually sent and the refusal
		// comes from the server.
		type(create, R.id.creatingaddress_editAddress, "南山大道1号");
		create.findViewById(R.id.textSaveAddress).performClick();
		awaitToast("请填写收货人");
		// The server's refusal closes the loading dialog but leaves the form open for another try.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(create.isFinishing());

		// The bean carries the id that addAddress returned, so the edit form targets a record the
		// server really holds.
		ShippingBean saved = new ShippingBean("李四", "13912345678", "深圳市-南山区", "南山大道1号", "518000",
				addAddress("李四", "南山大道1号", false), 0);
		ModificationAddressActivity edit = open(ModificationAddressActivity.class,
				new Intent().putExtra("userInfo", saved));
		checkRefusals(edit, R.id.modification_editName, R.id.modification_editCode,
				R.id.modification_editPhone, R.id.modification_editAddress, R.id.modification_textSave);

		// With the server stopped, a save that passes validation fails in transport. The form
		// shows the network-failure toast and stays open.
		server.stop();
		type(edit, R.id.modification_editAddress, "南山大道100号");
		edit.findViewById(R.id.modification_textSave).performClick();
		awaitToast("网络请求失败，请检查网络后重试");
		assertFalse(edit.isFinishing());
	}
}
