/*
 * Checks that the details a purifier reports at each Bluetooth handshake are uploaded to its
 * server record and shown on its details screen. The test links the purifier and polls
 * device/intro until the upload lands. It then disconnects and reconnects while the server is down
 * and again once it is up, so that only the online handshake's power value reaches the server.
 */
package com.talvira.vehiclepurifier.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.talvira.lib.util.http.AsyncHttpClient;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.activity.DeviceDetailActivity;
import com.talvira.vehiclepurifier.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

/**
 * What the purifier tells at each handshake reaches the backend, and its details screen shows it.
 */
public class DeviceInfoTest extends PurifierDataTestCase {

	private static String shown(DeviceDetailActivity detail, int id) {
		return text(detail.findViewById(id));
	}

	@Test
	public void handshakeDetailsReachTheServerAndTheDetailScreen() throws Exception {
		MainActivity main = linkedHome();
		// The upload happens after linking, so the test polls until sync_time is set.
		waitUntil(() -> !intro(deviceId).isNull("sync_time"));
		JSONObject intro = intro(deviceId);
		// sync_time is in Unix seconds and must lie within a minute of now.
		assertTrue(Math.abs(intro.getLong("sync_time") - System.currentTimeMillis() / 1000) < 60);
		assertEquals("1.0", intro.getString("hard_version"));
		assertEquals(80, intro.getInt("power"));
		assertEquals("3600", intro.getString("run_time"));
		assertEquals(1, intro.getInt("quantity")); // the purifier's 2 (优) is the server's 1

		DeviceDetailActivity detail = openDetail(main);
		assertEquals("3600.000g", shown(detail, R.id.DevicedetailFenchen));
		assertEquals("优", shown(detail, R.id.devicedetail_genghuanluwang_tv));
		assertEquals(R.drawable.battery80, shadowOf(detail.findViewById(R.id.devicedetailbatterystate)
				.getBackground()).getCreatedFromResId());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), shown(detail, R.id.devicedetail_updata_time));
		assertEquals("已连接", shown(detail, R.id.DevicedetailConnectState));

		View state = detail.findViewById(R.id.Devicedetail_state);
		server.stop(); // the phone goes offline: the next handshake cannot be uploaded
		// The next handshake reports 60, so a power of 60 on the server can only come from a later
		// upload.
		purifier.power = 60;
		state.performClick(); // 断开连接
		waitUntil(() -> "未连接".equals(shown(detail, R.id.DevicedetailConnectState)) && !purifier.isConnected());
		assertEquals("连接", shown(detail, R.id.Devicedetail_state));
		state.performClick();
		waitUntil(() -> "已连接".equals(shown(detail, R.id.DevicedetailConnectState)) && purifier.isConnected());
		assertEquals("断开连接", shown(detail, R.id.Devicedetail_state));

		// Lets a second of real time pass before the server returns, so the handshake made while
		// offline is the one that fails.
		long failed = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > failed);
		server.start(); // back online: the handshake after that is uploaded
		// Points the HTTP client at the restarted server's base URL again.
		System.setProperty(AsyncHttpClient.SERVER_PROPERTY, server.baseUrl());
		state.performClick();
		waitUntil(() -> "未连接".equals(shown(detail, R.id.DevicedetailConnectState)) && !purifier.isConnected());
		state.performClick();
		// Power 60 on the server shows that the handshake made back online was uploaded.
		waitUntil(() -> intro(deviceId).getInt("power") == 60);
	}
}
