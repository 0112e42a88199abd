/*
 * Drives the Bluetooth library's demo screen against the simulated purifier: start scanning, list
 * it, then connect, write and disconnect through the row's dialog buttons. At the end it checks
 * that stopping leaves no LE scan callback registered.
 */
package com.talvira.vehiclepurifier.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.talvira.vehiclepurifier.PurifierTestCase;
import com.ty.bluetoothlibrary.MainActivity;
import com.ty.bluetoothlibrary.R;
import com.ty.bluetoothlibrary.hxl.BluetoothConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.device.Purifier;

/**
 * The Bluetooth library's own screen: scan by the service UUID, list, connect, write, disconnect.
 */
public class LibraryDemoTest extends PurifierTestCase {

	/**
	 * Taps row 0, presses the given button of the dialog that opens, and idles the main looper so
	 * the action's posted work completes.
	 */
	private void choose(ListView list, int button) {
		shadowOf(list).performItemClick(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scanListConnectWriteTheFixedFrameAndDisconnect() throws Exception {
		MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) demo.findViewById(R.id.main_listview);
		demo.findViewById(R.id.main_start).performClick();
		// Keeps advertising on each poll until the list has a row.
		waitUntil(() -> purifier.advertise() && list.getAdapter().getCount() > 0);
		// Lays out the adapter's rows as child views so getChildAt returns them.
		shadowOf(list).populateItems();
		assertTrue(((TextView) list.getChildAt(0)).getText().toString().startsWith("MAC:" + MAC));

		choose(list, DialogInterface.BUTTON_POSITIVE); // 连接
		assertTrue(purifier.isConnected());
		// The library's own connect state is set separately from the link, so the test waits for
		// it.
		waitUntil(() -> BluetoothConstants.CState == BluetoothConstants.ConnectState.onConnect);

		choose(list, DialogInterface.BUTTON_NEUTRAL); // 写数据
		// The demo writes a fixed frame, compared whole with the frame helper's output.
		assertArrayEquals(Purifier.frame(0xad, 0x11, 0x55, 0x51, 0x6f, 0x94, 0x55, 0x51, 0x6f, 0x94, 0x00, 0x69,
				0x78, 0x00), purifier.lastReceived(0x11));
		// Byte 19 of that write is checked on its own as well.
		assertEquals((byte) 0xec, purifier.lastReceived(0x11)[19]);

		choose(list, DialogInterface.BUTTON_NEGATIVE); // 断开
		assertFalse(purifier.isConnected());

		demo.findViewById(R.id.main_stop).performClick();
		// Stopping must unregister every LE scan callback on the adapter.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}
}
