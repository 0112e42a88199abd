/*
 * Tests SetupActivity and the screens it opens, asserting through Robolectric shadows: drawable
 * resource ids for the switch icons, sent broadcasts, started and stopped services, the clipboard,
 * dialogs and DownloadManager requests. Switch states are kept in prefs() and shown again when the
 * screen reopens. Logout is checked through the session prefs, CDApplication and JPush. The update
 * tests drive VersionUpdateActivity, then run LoadingService by hand and finish its download
 * through the completion broadcast.
 */
package com.talvira.vehiclepurifier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.talvira.lib.CDApplication;
import com.talvira.vehiclepurifier.activity.AboutMineActivity;
import com.talvira.vehiclepurifier.activity.CopyRightActivity;
import com.talvira.vehiclepurifier.activity.LoginActivity;
import com.talvira.vehiclepurifier.activity.SetupActivity;
import com.talvira.vehiclepurifier.activity.VersionUpdateActivity;
import com.talvira.vehiclepurifier.pullrefresh.widget.PullToRefreshWebView;
import com.talvira.vehiclepurifier.service.BluetoothService;
import com.talvira.vehiclepurifier.service.LoadingService;
import com.talvira.vehiclepurifier.service.VehiclePurifierService;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen and what it leads to: the switches, logging out, about, the app update.
 */
public class SettingsTest extends AccountTestCase {

	private static int imageRes(SetupActivity setup, int id) {
		// The icon's drawable resource is the only visible state of a switch, so it is read back
		// through the drawable's shadow.
		return shadowOf(((ImageView) setup.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void switchesAreKeptAndTheVoiceOneIsBroadcast() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SetupActivity setup = open(SetupActivity.class, new Intent());
		// Both switches start on for a fresh install.
		assertEquals(R.drawable.setup_open, imageRes(setup, R.id.setup_yyimg));
		assertEquals(R.drawable.setup_open, imageRes(setup, R.id.setup_wifiimg));

		// Each tap flips the icon and writes prefs at once, so the prefs read right after a tap
		// already match it.
		tap(setup, R.id.setup_yyimg);
		assertEquals(R.drawable.setup_close, imageRes(setup, R.id.setup_yyimg));
		assertFalse(prefs().isyySwitch());
		tap(setup, R.id.setup_yyimg);
		assertTrue(prefs().isyySwitch());
		tap(setup, R.id.setup_wifiimg);
		assertFalse(prefs().isWifiSwitch());
		// Collects every action broadcast so far. The voice switch sent stop and then resume, and
		// the Wi-Fi tap added nothing, so exactly those two appear in order.
		String[] sent = shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction)
				.toArray(String[]::new);
		assertEquals("[com.ty.bluetooth.stopMusic, com.ty.bluetooth.resumeMusic]",
				Arrays.toString(sent));

		// A reopened screen takes its icons from prefs: voice back on, Wi-Fi still off.
		setup = open(SetupActivity.class, new Intent());
		assertEquals(R.drawable.setup_open, imageRes(setup, R.id.setup_yyimg));
		assertEquals(R.drawable.setup_close, imageRes(setup, R.id.setup_wifiimg));
	}

	@Test
	public void logoutClearsTheSessionAndOpensLogin() throws Exception {
		// Signing in first gives logout a session to clear.
		signIn();
		SetupActivity setup = open(SetupActivity.class, new Intent());
		tap(setup, R.id.setup_exitBtn);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否安全退出", shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The confirm click posts its work to the main looper, so idling runs it before the
		// checks.
		shadowOf(getMainLooper()).idle();

		assertEquals(LoginActivity.class.getName(), nextStarted(setup).getComponent().getClassName());
		assertTrue(setup.isFinishing());
		// Stopped services come back in order: BluetoothService first, then
		// VehiclePurifierService.
		assertEquals(BluetoothService.class.getName(),
				shadowOf(setup).getNextStoppedService().getComponent().getClassName());
		assertEquals(VehiclePurifierService.class.getName(),
				shadowOf(setup).getNextStoppedService().getComponent().getClassName());
		assertFalse(prefs().isAutoLogin());
		assertNull(prefs().getToken());
		// -1 is what the prefs report once no user id is stored.
		assertEquals(-1, prefs().getMyUID());
		assertNull(CDApplication.userInfo.getToken());
		assertTrue(JPushInterface.isPushStopped(setup));
	}

	@Test
	public void aboutCopiesTheAccountsDialsServiceAndShowsThePrivacyPage() throws Exception {
		SetupActivity setup = open(SetupActivity.class, new Intent());
		tap(setup, R.id.setup_aboutsoftware);
		AboutMineActivity<?> about = openNext(setup, AboutMineActivity.class);
		ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
		// Each account field copies its text to the clipboard and confirms with a toast.
		tap(about, R.id.aboutmine_sinaaccount_tv);
		assertEquals("@汽车净风", clipboard.getText().toString());
		assertEquals("已经复制到剪切板", ShadowToast.getTextOfLatestToast());
		tap(about, R.id.aboutmine_focueswechat);
		assertEquals("example_official", clipboard.getText().toString());

		tap(about, R.id.aboutmine_servicephone);
		// Dialing needs the confirm dialog's positive button, and then an idle main looper, before
		// the dial intent exists.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Intent dial = nextStarted(about);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());

		tap(about, R.id.aboutmine_copyright_tv);
		CopyRightActivity page = openNext(about, CopyRightActivity.class);
		assertEquals("隐私政策", ((TextView) page.findViewById(R.id.vpheadview_txtcent)).getText());
		PullToRefreshWebView pull = (PullToRefreshWebView) page.findViewById(R.id.fragment_main_pulltowebview);
		// The WebView sits inside the pull-to-refresh wrapper, and its shadow records loads and
		// the client.
		WebView web = pull.getRefreshableView();
		String url = "http://www.vendor.example/wap/page/privacy";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		View progress = page.findViewById(R.id.progressBarwebview);
		View reload = page.findViewById(R.id.shopping_reloadcontent_layout);
		// The WebViewClient callbacks are called directly to step the page through start, error
		// and finish. An error before finish hides the page and shows the reload layout.
		client.onPageStarted(web, url, null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
		client.onPageFinished(web, url);
		assertEquals(View.VISIBLE, reload.getVisibility());
		assertEquals(View.GONE, pull.getVisibility());
		client.onPageStarted(web, url, null); // the reload button
		client.onPageFinished(web, url);
		// A finish with no error after a new start restores the page and hides both the progress
		// and reload views.
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(View.GONE, reload.getVisibility());
		assertEquals(View.VISIBLE, pull.getVisibility());
	}

	@Test
	public void aNewerVersionIsDownloadedAndOpened() throws Exception {
		SetupActivity setup = open(SetupActivity.class, new Intent());
		tap(setup, R.id.setup_update);
		VersionUpdateActivity version = openNext(setup, VersionUpdateActivity.class);
		TextView name = (TextView) version.findViewById(R.id.version_name);
		// The version check replies asynchronously, so the test polls the label text.
		waitUntil(() -> name.getText().toString().equals("您有新版本可更新"));
		assertEquals("1.2.0", ((TextView) version.findViewById(R.id.version_txt)).getText());
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		// Confirming dismisses the dialog and starts LoadingService with the APK URL.
		ask.findViewById(R.id.callphonedialog_sure_btn).performClick();
		assertFalse(ask.isShowing());

		Intent start = shadowOf(version).getNextStartedService();
		assertEquals(server.baseUrl() + "apk/vehiclepurifier-1.2.0.apk", start.getStringExtra("downloadurl"));
		// startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, which queues the
		// download.
		ServiceController<LoadingService> service = Robolectric.buildService(LoadingService.class, start)
				.create().startCommand(0, 1);
		Application app = RuntimeEnvironment.getApplication();
		// The service stores its download id in the trinea_common prefs. The -1 default would find
		// no request.
		long id = app.getSharedPreferences("trinea_common", Context.MODE_PRIVATE).getLong("downloadId", -1);
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = shadowOf(downloads).getRequest(id);
		assertEquals(start.getStringExtra("downloadurl"), shadowOf(request).getUri().toString());

		// Marking the request successful before the completion broadcast is what lets the receiver
		// open the file. Idling runs that receiver.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(getMainLooper()).idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's data URI ends with the download id, so it points at this download.
		assertTrue(install.getDataString().endsWith("/" + id));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		// killed by the system, the sticky service is started again without its intent
		LoadingService restarted = Robolectric.buildService(LoadingService.class).create().get();
		// A null intent, with start id 2, still makes the service stop itself instead of failing.
		restarted.onStartCommand(null, 0, 2);
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}

	@Test
	public void theNewestVersionIsSaidSoWithoutADialog() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Raising the installed versionCode to 2 makes the server's version no longer newer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		VersionUpdateActivity version = open(VersionUpdateActivity.class, new Intent());
		TextView name = (TextView) version.findViewById(R.id.version_name);
		waitUntil(() -> name.getText().toString().equals("您已是最新版本"));
		// For the newest version there is no update button and no dialog at all.
		assertEquals(View.GONE, version.findViewById(R.id.version_btn).getVisibility());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
