/*
 * Tests the firmware update started from the details screen, using the purifier object and its
 * bootloader. Each test links the purifier, opens the update dialog and confirms it. The app then
 * downloads the image from the server, arms the purifier and writes the image to the bootloader
 * once it connects. bootloaderLinked runs after confirming, because the bootloader is reached only
 * while it advertises. Each outcome is judged by the dialog title, the latest toast and what the
 * bootloader kept.
 */
package com.talvira.vehiclepurifier.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.activity.DeviceDetailActivity;
import com.talvira.vehiclepurifier.entity.HexInputStream;
import com.ty.bluetoothlibrary.entity.BaseEntity;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.device.Bootloader;
import stub.device.Purifier;

/**
 * Updating the purifier's firmware from its details screen: the server's image, the purifier's
 * bootloader, and what shows when it fails.
 */
public class FirmwareUpdateTest extends PurifierDataTestCase {

	/** The update dialog, opened from the linked purifier's details. */
	private Dialog openUpdate() throws Exception {
		DeviceDetailActivity detail = openDetail(linkedHome());
		detail.findViewById(R.id.detail_tongbu_layout).performClick();
		Dialog update = ShadowDialog.getLatestDialog();
		assertTrue(update.isShowing());
		return update;
	}

	private static void confirm(Dialog update) {
		update.findViewById(R.id.hardversion_sure_update).performClick();
	}

	/** The bootloader advertising until the app has connected to it (or it is done and has reset). */
	private void bootloaderLinked() throws Exception {
		Bootloader bootloader = purifier.bootloader;
		// Advertises again on every poll, so the app can find the bootloader whenever it scans. A
		// bootloader that has already reset also ends the wait.
		waitUntil(() -> {
			bootloader.advertise();
			return bootloader.isConnected() || bootloader.reset;
		});
	}

	@Test
	public void theImageGoesToTheBootloaderAndThePurifierComesBackUpdated() throws Exception {
		purifier = new Purifier("C4:7F:51:0A:3B:00"); // its bootloader at ...:FF
		Dialog update = openUpdate();
		confirm(update);
		// Waits until the purifier is armed before reading the 0x11 frame it received.
		waitUntil(() -> purifier.dfuArmed);
		byte[] arm = purifier.lastReceived(0x11);
		assertArrayEquals(new byte[12], Arrays.copyOfRange(arm, 2, 14)); // no times
		bootloaderLinked();
		waitUntil(() -> "固件更新成功".equals(text(update.findViewById(R.id.hardversion_title))));
		assertEquals("100%", text(update.findViewById(R.id.hardversion_progress_tv)));
		assertFalse(update.isShowing());

		InputStream file = new URL(server.baseUrl() + "firmware/purifier-fw-1.1.hex").openStream();
		// Decodes the hex file from offset 0 into raw bytes, so the bootloader's image can be
		// compared byte for byte. The 1.1 image comes to 2050 bytes.
		HexInputStream image = new HexInputStream(file.readAllBytes(), 0);
		byte[] expected = new byte[image.available()];
		image.read(expected);
		assertEquals(2050, expected.length);
		assertArrayEquals(expected, purifier.bootloader.image());
		List<String> steps = new ArrayList<String>();
		// Each request the bootloader received becomes hex text, so the whole exchange compares as
		// one string that ends in 05.
		for (byte[] request : purifier.bootloader.requests) {
			steps.add(BaseEntity.bytes2HexString(request).trim());
		}
		assertEquals("[01 04, 08 0A 00, 03, 04, 05]", steps.toString());

		// the purifier restarts on the new firmware; the app links to it again after 15 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		// Being linked again and reporting 1.1 to the server shows that the new firmware is
		// running.
		waitUntil(() -> purifier.isConnected() && "1.1".equals(intro(deviceId).getString("hard_version")));
	}

	@Test
	public void aFailedDownloadShowsItsMessage() throws Exception {
		Dialog update = openUpdate();
		// The server is stopped before confirming, so the download fails and the purifier is never
		// armed.
		server.stop(); // the image cannot be fetched
		confirm(update);
		waitUntil(() -> "下载固件错误".equals(text(update.findViewById(R.id.hardversion_title))));
		assertEquals("下载固件出错请稍后再试..", ShadowToast.getTextOfLatestToast());
		assertEquals("重新下载", text(update.findViewById(R.id.hardversion_sure_update)));
		assertFalse(purifier.dfuArmed);
	}

	@Test
	public void aRefusedWriteEndsTheUpdateWithItsMessage() throws Exception {
		// The bootloader refuses packets from number 3 on, so it keeps only the 60 bytes written
		// before the refusal, and the update stops with a toast.
		purifier.bootloader.refusePacketsFrom = 3;
		confirm(openUpdate());
		bootloaderLinked();
		waitUntil(() -> "升级固件意外终止".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(60, purifier.bootloader.image().length);
	}

	@Test
	public void anImageThatFailsValidationIsNotActivatedNorShownAsUpdated() throws Exception {
		// The damaged bootloader takes all 2050 bytes but fails validation, so the update ends
		// without the reset step and without the success title.
		purifier.bootloader.damaged = true;
		Dialog update = openUpdate();
		confirm(update);
		bootloaderLinked();
		waitUntil(() -> "升级固件意外终止".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2050, purifier.bootloader.image().length);
		assertFalse(purifier.bootloader.reset); // no activate-and-reset (05)
		assertNotEquals("固件更新成功", text(update.findViewById(R.id.hardversion_title)));
	}
}
