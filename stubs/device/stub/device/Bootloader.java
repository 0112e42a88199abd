/*
 * Stands in for the purifier's bootloader, the firmware-update mode the purifier restarts into
 * once the app has armed it (0x51), under Robolectric's shadow Bluetooth. Not the bootloader's
 * firmware: its behaviour is read off the app's own updater (com.ty.bluetoothlibrary.hxl.BlutoothDfuImpl).
 *
 * - It answers at the purifier's MAC with the last octet one lower (00 wraps to FF), and advertises there.
 * - Connected, it offers the DFU service 1530 with the control point 1531 (write, notify, with its
 *   CCCD 2902) and the packet characteristic 1532 (write without response).
 * - It acknowledges every write with onCharacteristicWrite, status 0, and answers with
 *   notifications on 1531: 10 01 01 once it has the image size, 11 <bytes received> after every
 *   packet-receipt interval, 10 03 01 once the whole image is in, 10 04 01 to the validate request
 *   (10 04 05 for a damaged image), once it has checked the image: after the write's
 *   acknowledgement, on the main looper, not within the write.
 *   On activate-and-reset (05) it drops the link, stops advertising and runs onReset (the purifier
 *   starting the new firmware).
 * Every control-point request is kept in requests, and the image in image().
 */
package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Bootloader {
	public static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
	public static final UUID CONTROL_POINT = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
	public static final UUID PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");

	public final String mac;
	/** Control-point requests in the order the app wrote them. */
	public final List<byte[]> requests = new ArrayList<byte[]>();
	/** Image packets from this one on (0 = the first) are refused with a write status of GATT_FAILURE; -1 = none. */
	public int refusePacketsFrom = -1;
	/** The image arrives damaged: validation answers a CRC error (05). */
	public boolean damaged;
	/** Runs after activate-and-reset, once the link is down. */
	public Runnable onReset;
	/** Set by activate-and-reset: it has restarted as the purifier and advertises no more. */
	public boolean reset;

	private final BluetoothAdapter adapter;
	private final ByteArrayOutputStream image = new ByteArrayOutputStream();
	private BluetoothGattCharacteristic controlPoint;
	private boolean awaitingSize;
	private boolean receiving;
	private int size;
	private int receiptInterval;
	private int packets;

	/** The bootloader of the purifier at this MAC (upper case). */
	public Bootloader(String purifierMac) {
		int last = purifierMac.lastIndexOf(':') + 1;
		mac = purifierMac.substring(0, last)
				+ String.format(Locale.ROOT, "%02X", (Integer.parseInt(purifierMac.substring(last), 16) - 1) & 0xFF);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor(
				new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
					@Override
					public void onNewGattConnection(BluetoothGatt newGatt) {
						accept(newGatt);
					}
				});
	}

	public boolean isConnected() {
		return link.connected;
	}

	/** The image received so far. */
	public byte[] image() {
		return image.toByteArray();
	}

	/** Sends one advert (flags only) to every scan running on the phone, unless connected or reset. */
	public boolean advertise() {
		if (link.connected || reset) {
			return false;
		}
		List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(adapter).getLeScanCallbacks());
		byte[] record = new byte[62];
		record[0] = 2;
		record[1] = 0x01;
		record[2] = 0x06;
		for (BluetoothAdapter.LeScanCallback scan : scans) {
			scan.onLeScan(adapter.getRemoteDevice(mac), -60, record);
		}
		return !scans.isEmpty();
	}

	private void accept(BluetoothGatt newGatt) {
		ShadowBluetoothGatt shadow = link.attach(newGatt);
		BluetoothGattService service = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		controlPoint.addDescriptor(new BluetoothGattDescriptor(Purifier.CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(controlPoint);
		service.addCharacteristic(new BluetoothGattCharacteristic(PACKET,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadow.addDiscoverableService(service);
	}

	private void notifyApp(int... bytes) {
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			value[i] = (byte) bytes[i];
		}
		controlPoint.setValue(value);
		link.app.onCharacteristicChanged(link.gatt, controlPoint);
	}

	private void request(byte[] r) {
		requests.add(r);
		switch (r[0]) {
		case 0x01: // start, the image size follows on the packet characteristic
			awaitingSize = true;
			break;
		case 0x08: // packet receipt notifications every n packets
			receiptInterval = (r[1] & 0xff) | (r[2] & 0xff) << 8;
			break;
		case 0x03: // receive the image
			receiving = true;
			image.reset();
			packets = 0;
			break;
		case 0x04: // validate, answered once the image is checked
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					notifyApp(0x10, 0x04, damaged ? 0x05 : image.size() == size ? 0x01 : 0x06);
				}
			});
			break;
		case 0x05: // activate the image and reset
			reset = true;
			link.drop();
			if (onReset != null) {
				onReset.run();
			}
			break;
		default:
			break;
		}
	}

	private void packet(byte[] p) {
		if (awaitingSize) {
			awaitingSize = false;
			size = (p[8] & 0xff) | (p[9] & 0xff) << 8 | (p[10] & 0xff) << 16 | (p[11] & 0xff) << 24;
			notifyApp(0x10, 0x01, 0x01);
		} else if (receiving) {
			image.write(p, 0, p.length);
			packets++;
			int n = image.size();
			if (receiptInterval > 0 && packets % receiptInterval == 0) {
				notifyApp(0x11, n, n >> 8, n >> 16, n >> 24);
			}
			if (n >= size) {
				receiving = false;
				notifyApp(0x10, 0x03, 0x01);
			}
		}
	}

	/** Passes the link's events on to the app, acknowledging and answering what the app writes. */
	private final Relay link = new Relay() {
		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] value = c.getValue().clone();
			boolean isPacket = c.getUuid().equals(PACKET);
			if (isPacket && receiving && refusePacketsFrom >= 0 && packets >= refusePacketsFrom) {
				app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE);
				return;
			}
			app.onCharacteristicWrite(g, c, status);
			if (isPacket) {
				packet(value);
			} else {
				request(value);
			}
		}
	};
}
