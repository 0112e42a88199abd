/*
 * Tests the member's own profile screens against the test server. The personal center shows the
 * member and the purifier's connection state and links on to five screens. The details screen
 * edits nickname, sex, area and avatar, then saves them to the server and to preferences. Avatar
 * changes go through pick, camera and crop intents answered with receiveResult. The camera path
 * needs the MediaScan provider registered under MediaStore.AUTHORITY, and image writes real PNG
 * files so the screen can decode and upload them.
 */
package com.talvira.vehiclepurifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvira.lib.CDApplication;
import com.talvira.vehiclepurifier.activity.ChangePasswordActivity;
import com.talvira.vehiclepurifier.activity.MyDeviceListActivity;
import com.talvira.vehiclepurifier.activity.MyOrderActivity;
import com.talvira.vehiclepurifier.activity.PersonalCenterActivity;
import com.talvira.vehiclepurifier.activity.PersonalDetailsActivity;
import com.talvira.vehiclepurifier.activity.ShippingAddressActivity;
import com.talvira.vehiclepurifier.tool.AppTool;
import com.talvira.vehiclepurifier.view.wheel.WheelView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The member's own profile: the personal center and editing the details.
 */
public class ProfileTest extends AccountTestCase {

	/**
	 * Reads a TextView's current text as a String.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id the view's current drawable was created from, so it can be compared
	 * with R.drawable values.
	 */
	private static int imageRes(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void personalCenterShowsTheMemberAndThePurifierAndLinksOn() throws Exception {
		signIn();
		// Gives the purifier an alias and marks it bound, so the center's state line names it.
		CDApplication.userInfo.getMyDevice().setDeviceAlias("车载净化器A1");
		CDApplication.userInfo.getMyDevice().setBone(true);
		PersonalCenterActivity center = open(PersonalCenterActivity.class, new Intent());
		assertEquals(PHONE, text(center, R.id.textNick));
		assertEquals(R.drawable.man, imageRes(center, R.id.imageSex));
		assertEquals("车载净化器A1未连接", text(center, R.id.personalcenter_shebeistate));
		// The connect broadcast switches the state line to connected; the wait lets the receiver
		// run.
		center.sendBroadcast(new Intent("com.cd.onConnect"));
		waitUntil(() -> text(center, R.id.personalcenter_shebeistate).equals("车载净化器A1已连接"));

		// links[i] must start screens[i]; the shipping address screen must get ischose false, read
		// with true as the default so a missing extra fails.
		int[] links = { R.id.imageCircle, R.id.shipping_address, R.id.change_Password, R.id.my_screen,
				R.id.personalcenter_myorder_btn };
		Class<?>[] screens = { PersonalDetailsActivity.class, ShippingAddressActivity.class,
				ChangePasswordActivity.class, MyDeviceListActivity.class, MyOrderActivity.class };
		for (int i = 0; i < links.length; i++) {
			tap(center, links[i]);
			Intent next = nextStarted(center);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			if (links[i] == R.id.shipping_address) {
				assertFalse(next.getBooleanExtra("ischose", true));
			}
		}
	}

	@Test
	public void detailsAreEditedWithAPhotoAndSaved() throws Exception {
		signIn();
		PersonalDetailsActivity details = open(PersonalDetailsActivity.class, new Intent());
		// The nickname label fills in once the user/info request answers, with the phone as the
		// nickname.
		waitUntil(() -> text(details, R.id.textNickName).equals(PHONE)); // user/info
		assertEquals("男", text(details, R.id.tSex));

		tap(details, R.id.myNickName);
		AlertDialog nick = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) nick.findViewById(R.id.editNick)).setText("小风");
		// The positive button applies the nickname; idling runs what it posted before the label is
		// read.
		nick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("小风", text(details, R.id.textNickName));

		tap(details, R.id.my_Sex);
		ShadowDialog.getLatestDialog().findViewById(R.id.linearWomen).performClick();
		assertEquals("女", text(details, R.id.tSex));

		tap(details, R.id.my_Area);
		View area = popup().getContentView();
		((WheelView) area.findViewById(R.id.id_province)).setCurrentItem(1); // 北京市
		((WheelView) area.findViewById(R.id.id_province)).setCurrentItem(0); // 广东省, 深圳市
		((WheelView) area.findViewById(R.id.id_district)).setCurrentItem(1); // 福田区
		area.findViewById(R.id.tv_ok).performClick();
		assertEquals("深圳市-福田区", text(details, R.id.tArea));

		// The album image is written under the app's cache directory.
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos");
		dir.mkdirs();
		File album = image(new File(dir, "album.png"), 0x43a047);
		tap(details, R.id.imageHead);
		popup().getContentView().findViewById(R.id.capop_carmara_photo).performClick();
		IntentForResult pick = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(details).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(album)));
		IntentForResult crop = shadowOf(details).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		shadowOf(details).receiveResult(crop.intent, Activity.RESULT_OK, null); // no crop written
		waitUntil(() -> ((ImageView) details.findViewById(R.id.imageHead)).getDrawable() instanceof BitmapDrawable);

		// Registers MediaScan under MediaStore.AUTHORITY so the camera path gets a media uri for
		// its output file.
		Robolectric.buildContentProvider(MediaScan.class).create(MediaStore.AUTHORITY);
		tap(details, R.id.imageHead);
		popup().getContentView().findViewById(R.id.capop_carmara).performClick();
		IntentForResult camera = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// MediaScan.scanned holds the path the screen passed to the provider's call; writing there
		// gives the camera's output.
		image(MediaScan.scanned, 0xe91e63); // what the camera writes into the media item
		shadowOf(details).receiveResult(camera.intent, Activity.RESULT_OK, null);
		crop = shadowOf(details).getNextStartedActivityForResult();
		// The crop intent names its output file in EXTRA_OUTPUT; this file's bytes are later
		// expected at the saved avatar URL.
		File cropped = image(file(crop.intent), 0x1e88e5); // what the crop screen writes
		shadowOf(details).receiveResult(crop.intent, Activity.RESULT_OK, null);
		shadowOf(getMainLooper()).idle();

		tap(details, R.id.personaldetail_save_button);
		// Saving finishes the screen once the server has answered.
		awaitFinish(details);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("小风", prefs().getMyNickName());
		// Sex 2 follows the female choice made above; 440304 is the area code stored for the city
		// and district picked on the wheels.
		assertEquals(2, prefs().getMyUserSex());
		assertEquals("440304", prefs().getAddressCode());
		assertEquals("深圳市-福田区", prefs().getAddressData());
		String avatar = CDApplication.userInfo.getAvatar();
		assertEquals(avatar, prefs().getMyHeadPath());
		// The avatar URL must serve exactly the bytes of the cropped file.
		try (InputStream in = new URL(avatar).openStream()) {
			assertArrayEquals(Files.readAllBytes(cropped.toPath()), in.readAllBytes());
		}

		// A new personal center reads the saved nickname, sex and avatar.
		PersonalCenterActivity center = open(PersonalCenterActivity.class, new Intent());
		assertEquals("小风", text(center, R.id.textNick));
		assertEquals(R.drawable.women, imageRes(center, R.id.imageSex));
		waitUntil(() -> ((ImageView) center.findViewById(R.id.imageCircle)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void aCityWithoutDistrictsIsSavedWithItsOwnCode() throws Exception {
		signIn();
		// The area wheels read AppTool.mProvinceDatas, which fills in asynchronously after
		// sign-in.
		waitUntil(() -> AppTool.mProvinceDatas != null); // the launcher has loaded the regions
		PersonalDetailsActivity details = open(PersonalDetailsActivity.class, new Intent());
		waitUntil(() -> text(details, R.id.textNickName).equals(PHONE));
		tap(details, R.id.my_Area);
		View area = popup().getContentView();
		((WheelView) area.findViewById(R.id.id_city)).setCurrentItem(2); // 广东省 东莞市, no districts
		area.findViewById(R.id.tv_ok).performClick();
		// With no district the label ends in a bare dash.
		assertEquals("东莞市-", text(details, R.id.tArea));

		tap(details, R.id.personaldetail_save_button);
		awaitFinish(details);
		// The city's own code is stored both in preferences and as the server's area_id.
		assertEquals("441900", prefs().getAddressCode());
		assertEquals(441900, api("user/info", "member_id", String.valueOf(memberId), "token",
				CDApplication.userInfo.getToken()).getJSONObject("data").getInt("area_id"));
	}

	/**
	 * The device's media store as far as the camera intent needs it: Android has a file given as
	 * the camera's output scanned into it and hands the camera the media item for that file.
	 */
	public static class MediaScan extends ContentProvider {
		/**
		 * The path last passed to call; static, so it is shared by every instance and kept between
		 * tests.
		 */
		static File scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// arg is taken as the file path; every call returns the same media uri under
			// EXTRA_STREAM.
			scanned = new File(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The remaining operations return null or 0; the test relies only on call.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The latest popup the application showed; it must be visible.
	 */
	private static PopupWindow popup() {
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		return window;
	}

	/**
	 * Turns the uri in the intent's EXTRA_OUTPUT into a file.
	 */
	private static File file(Intent intent) {
		return new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
	}

	/** A real PNG image of one colour. */
	private static File image(File file, int rgb) throws Exception {
		// 8 by 8 pixels, each set to rgb, then written as PNG.
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ImageIO.write(image, "png", file);
		return file;
	}
}
