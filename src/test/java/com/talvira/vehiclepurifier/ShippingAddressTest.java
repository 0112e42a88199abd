package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvira.vehiclepurifier.activity.CreatingAddressActivity;
import com.talvira.vehiclepurifier.activity.ModificationAddressActivity;
import com.talvira.vehiclepurifier.activity.ShippingAddressActivity;
import com.talvira.vehiclepurifier.entity.ShippingBean;
import com.talvira.vehiclepurifier.fragment.SwipeLayout;
import com.talvira.vehiclepurifier.tool.AppTool;
import com.talvira.vehiclepurifier.view.wheel.WheelView;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Shipping addresses from the personal centre: the list, adding one with the region picker,
 * editing, swipe delete and the default mark; and the form's refusals.
 */
public class ShippingAddressTest extends SignedInTestCase {

	private ShippingAddressActivity openList() throws Exception {
		final ShippingAddressActivity list = Robolectric.buildActivity(ShippingAddressActivity.class,
				new Intent().putExtra("ischose", false)).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !list.isFinishing() && ShadowDialog.getLatestDialog() != null
						&& !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return list;
	}

	private static ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.shipping_listAddress);
	}

	/** Waits for the form to close and hands its result back to the list, as Android does. */
	private void finishInto(final Activity form, Activity list, IntentForResult started) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return form.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}

	@Test
	public void addWithRegionPickerThenListedAsDefault() throws Exception {
		waitUntil(new Callable<Boolean>() { // the launcher has loaded the regions
			public Boolean call() {
				return AppTool.mProvinceDatas != null;
			}
		});
		ShippingAddressActivity list = openList();
		assertEquals("暂无收货地址", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(list).getAdapter().getCount());

		list.findViewById(R.id.relativeAddress).performClick();
		IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
		CreatingAddressActivity form = Robolectric.buildActivity(CreatingAddressActivity.class, add.intent)
				.setup().get();
		form.findViewById(R.id.creatingaddress_editCity).performClick();
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(picker.isShowing());
		((WheelView) picker.getContentView().findViewById(R.id.id_province)).setCurrentItem(1);
		((WheelView) picker.getContentView().findViewById(R.id.id_district)).setCurrentItem(1);
		picker.getContentView().findViewById(R.id.tv_ok).performClick();
		assertFalse(picker.isShowing());
		assertEquals("北京市-海淀区", text(form, R.id.creatingaddress_editCity));

		((TextView) form.findViewById(R.id.creating_editName)).setText("张三");
		((TextView) form.findViewById(R.id.creatingaddress_editPhone)).setText("13912345678");
		((TextView) form.findViewById(R.id.creatingaddress_editAddress)).setText("中关村大街1号");
		((TextView) form.findViewById(R.id.creatingaddress_editCode)).setText("100080");
		form.findViewById(R.id.textSaveAddress).performClick();
		finishInto(form, list, add);

		View row = row(rows(list), 1, 0);
		assertEquals("张三", text(row, R.id.textshippingName));
		assertEquals("北京市-海淀区", text(row, R.id.textshippingCity));
		assertEquals("中关村大街1号", text(row, R.id.textshippingAddress));
		assertEquals("100080", text(row, R.id.textshippingPostal));
		assertEquals(View.VISIBLE, row.findViewById(R.id.shipping_morenflag).getVisibility());
	}

	@Test
	public void editMakesDefaultAndSwipeDeletes() throws Exception {
		addAddress("李四", "南山大道1号", true);
		addAddress("王五", "科技园2栋", false);
		final ShippingAddressActivity list = openList();
		assertEquals(2, rows(list).getAdapter().getCount());

		rows(list).performItemClick(null, 1, 0);
		IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
		assertEquals("王五", ((ShippingBean) edit.intent.getSerializableExtra("userInfo")).getShippingName());
		ModificationAddressActivity form = Robolectric.buildActivity(ModificationAddressActivity.class,
				edit.intent).setup().get();
		assertEquals("王五", text(form, R.id.modification_editName));
		assertEquals("深圳市-南山区", text(form, R.id.modification_editCity));
		assertEquals("518000", text(form, R.id.modification_editCode));
		((TextView) form.findViewById(R.id.modification_editAddress)).setText("科技园3栋");
		form.findViewById(R.id.modification_imagecheck).performClick(); // make it the default
		form.findViewById(R.id.modification_textSave).performClick();
		finishInto(form, list, edit);
		assertTrue(ShadowToast.showedToast("修改成功"));

		shadowOf(android.os.Looper.getMainLooper()).idle();
		View first = rows(list).getChildAt(0);
		View second = rows(list).getChildAt(1);
		assertEquals("科技园3栋", text(first, R.id.textshippingAddress));
		assertEquals(View.VISIBLE, first.findViewById(R.id.shipping_morenflag).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.shipping_morenflag).getVisibility());

		swipeLeft(second);
		assertTrue(((SwipeLayout) second).isOpen());
		second.findViewById(R.id.delete).performClick();
		waitForToast("删除成功");
		assertEquals(1, rows(list).getAdapter().getCount());
		JSONArray left = api("address/index").getJSONArray("date");
		assertEquals(1, left.length());
		assertEquals("王五", left.getJSONObject(0).getString("name"));
	}

	/** Drags a row to the left, as a finger does to reveal its delete button. */
	private static void swipeLeft(View row) {
		long t = SystemClock.uptimeMillis();
		int y = row.getHeight() / 2;
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		for (int x = 280; x >= 100; x -= 20) {
			row.dispatchTouchEvent(MotionEvent.obtain(t, t + (300 - x), MotionEvent.ACTION_MOVE, x, y, 0));
		}
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	private static void expectRefusal(Activity form, int save, String toast) {
		ShadowDialog.reset();
		form.findViewById(save).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog()); // nothing was sent
	}

	/** Fills a form with valid values, then spoils one field after another in the order checked. */
	private static void checkRefusals(Activity form, int name, int zip, int phone, int addr, int save) {
		((TextView) form.findViewById(name)).setText("张");
		((TextView) form.findViewById(zip)).setText("51800");
		((TextView) form.findViewById(phone)).setText("123456");
		((TextView) form.findViewById(addr)).setText("南山1号");
		expectRefusal(form, save, "姓名最少输入2位");
		((TextView) form.findViewById(name)).setText("张三");
		expectRefusal(form, save, "请输入6位邮编");
		((TextView) form.findViewById(zip)).setText("518000");
		expectRefusal(form, save, "请输入7位以上电话号");
		((TextView) form.findViewById(phone)).setText("0755123");
		expectRefusal(form, save, "地址不得少于5个字");
		assertFalse(form.isFinishing());
	}

	@Test
	public void formsRefuseShortFieldsAndReportAFailedSave() throws Exception {
		CreatingAddressActivity create = Robolectric.buildActivity(CreatingAddressActivity.class).setup().get();
		checkRefusals(create, R.id.creating_editName, R.id.creatingaddress_editCode,
				R.id.creatingaddress_editPhone, R.id.creatingaddress_editAddress, R.id.textSaveAddress);

		ShippingBean saved = new ShippingBean("李四", "13912345678", "深圳市-南山区", "南山大道1号", "518000",
				addAddress("李四", "南山大道1号", false), 0);
		ModificationAddressActivity edit = Robolectric.buildActivity(ModificationAddressActivity.class,
				new Intent().putExtra("userInfo", saved)).setup().get();
		checkRefusals(edit, R.id.modification_editName, R.id.modification_editCode,
				R.id.modification_editPhone, R.id.modification_editAddress, R.id.modification_textSave);

		server.stop();
		((TextView) edit.findViewById(R.id.modification_editAddress)).setText("南山大道100号");
		edit.findViewById(R.id.modification_textSave).performClick();
		waitForToast("网络请求失败，请检查网络后重试");
		assertFalse(edit.isFinishing());
	}
}
