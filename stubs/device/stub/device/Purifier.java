/*
 * Stands in for the in-car purifier (the app's Bluetooth LE device, which this machine lacks), under
 * Robolectric's shadow Bluetooth. Not the purifier's firmware: its behaviour is read off the app's
 * own parsers (com.ty.bluetoothlibrary.entity, entity.ParserEntity, service.BluetoothService).
 *
 * - It advertises the scan record the app looks for: manufacturer data 01 43 Power Wind PM_H PM_L
 *   EVENT, which is also what the "follow" scan reads (advertise()).
 * - Connected (the app's connectGatt on its MAC), it offers the data service 6e400001 with TX
 *   6e400002 (the app writes) and RX 6e400003 (notify, with its CCCD 2902).
 * - It answers each 20-byte frame the app writes on TX with the frame the app parses, built from
 *   the fields below, checksum and all (answer()); it pushes the 0x42 reading (pushReading()) and
 *   any frame a test gives it (push()). History (0x31) comes two frames a request.
 * - Armed for a firmware update (0x51), it answers, drops the link and restarts into its
 *   bootloader (Bootloader, at the MAC one lower); once that has reset it is back here.
 * Every frame the app wrote is kept in received, in order.
 */
package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Purifier {
	public static final UUID DATA_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID TX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final String mac;

	/* What it measures and reports. */
	public int pm25 = 42;
	/** Fan level 0..10. */
	public int wind = 3;
	/** The fan value the app stores as "pressure". */
	public int fan = 4;
	/** Battery, %. */
	public int power = 80;
	/** Software and hardware version bytes; the app reads the hardware one's hex digits as a number. */
	public int version = 0x11;
	public int hardVersion = 0x10;
	public boolean canCheck = true;
	/** Filter quality: 0 bad, 1 good (良), 2 excellent (优). */
	public int quality = 2;
	/** Filter run amount and life left. */
	public long filterRun = 3600;
	public int lifeLeft = 300;
	/** The voice-prompt number it sends with readings and adverts (0 = none). */
	public int event = 1;
	/** The one-key test: answered at all, and its result code (1 = success). */
	public boolean answersTest = true;
	public int testCode = 1;
	/** Stored readings {unix seconds, pm2.5, wind}, sent on 0x31 two to a frame. */
	public final LinkedList<long[]> history = new LinkedList<long[]>();
	/** Set by the DFU arming request 0x51, after which it restarts into its bootloader. */
	public boolean dfuArmed;
	/** Its firmware-update mode at the MAC one lower; after a reset there it is back, reporting updatedHardVersion. */
	public final Bootloader bootloader;
	/** The hardware version byte of the image the stand-in backend offers (1.1). */
	public int updatedHardVersion = 0x11;

	public final List<byte[]> received = new ArrayList<byte[]>();

	private final BluetoothAdapter adapter;
	private BluetoothGattCharacteristic rx;
	private boolean notifying;
	private boolean inBootloader;

	/** A purifier at this MAC (upper case), reachable through the phone's default adapter. */
	public Purifier(String mac) {
		this.mac = mac;
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothDevice device = shadowOf(adapter.getRemoteDevice(mac));
		device.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt newGatt) {
				accept(newGatt);
			}
		});
		bootloader = new Bootloader(mac);
		bootloader.onReset = new Runnable() {
			@Override
			public void run() {
				inBootloader = false;
				dfuArmed = false;
				hardVersion = updatedHardVersion;
			}
		};
	}

	public boolean isConnected() {
		return link.connected;
	}

	/** The last frame the app wrote with this function number, or null. */
	public byte[] lastReceived(int function) {
		for (int i = received.size() - 1; i >= 0; i--) {
			if ((received.get(i)[1] & 0xff) == function) {
				return received.get(i);
			}
		}
		return null;
	}

	/** Sends its advert (scanRecord()) to every scan running on the phone; see advertise(byte[]). */
	public boolean advertise() {
		return advertise(scanRecord());
	}

	/**
	 * Sends one advert with this record to every scan running on the phone; a connected purifier
	 * does not advertise. Returns whether any scan heard it.
	 */
	public boolean advertise(byte[] record) {
		if (link.connected || inBootloader) {
			return false;
		}
		List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(adapter).getLeScanCallbacks());
		for (BluetoothAdapter.LeScanCallback scan : scans) {
			scan.onLeScan(adapter.getRemoteDevice(mac), -60, record);
		}
		return !scans.isEmpty();
	}

	/** Flags, the data service UUID, then the manufacturer data the app reads; 62 bytes like a real record. */
	public byte[] scanRecord() {
		byte[] record = new byte[62];
		int i = 0;
		for (int b : new int[] { 2, 0x01, 0x06, 17, 0x07 }) {
			record[i++] = (byte) b;
		}
		long[] halves = { DATA_SERVICE.getLeastSignificantBits(), DATA_SERVICE.getMostSignificantBits() };
		for (long half : halves) { // 128-bit UUIDs go little-endian
			for (int k = 0; k < 8; k++) {
				record[i++] = (byte) (half >>> (8 * k));
			}
		}
		for (int b : new int[] { 8, 0xff, 0x01, 0x43, power, wind, pm25 >> 8, pm25, event }) {
			record[i++] = (byte) b;
		}
		return record;
	}

	/** The reading it pushes unprompted: BC 42 Power PM Fan Wind RTC EVENT. */
	public void pushReading() {
		long t = now();
		push(frame(0xbc, 0x42, power, pm25 >> 8, pm25, fan, wind, (int) (t >> 24), (int) (t >> 16),
				(int) (t >> 8), (int) t, event));
	}

	/** Notifies a frame on RX, as the purifier does once the app has turned notifications on. */
	public void push(byte[] frame) {
		if (!link.connected || !notifying) {
			return;
		}
		rx.setValue(frame);
		link.app.onCharacteristicChanged(link.gatt, rx);
	}

	/** A 20-byte frame: header, function, payload, 0xFF filling, checksum (sum of bytes 0..18). */
	public static byte[] frame(int header, int function, int... payload) {
		byte[] f = new byte[20];
		Arrays.fill(f, (byte) 0xff);
		f[0] = (byte) header;
		f[1] = (byte) function;
		for (int i = 0; i < payload.length; i++) {
			f[2 + i] = (byte) payload[i];
		}
		int sum = 0;
		for (int i = 0; i < 19; i++) {
			sum += f[i] & 0xff;
		}
		f[19] = (byte) sum;
		return f;
	}

	/** Its answer to a frame the app wrote, or null when it sends none. */
	protected byte[] answer(byte[] request) {
		long t = now();
		switch (request[1] & 0xff) {
		case 0x11: // device info
			return frame(0xda, 0x11, version, hardVersion, power, canCheck ? 1 : 0, quality, fan,
					history.size() >> 8, history.size(), lifeLeft >> 8, lifeLeft, (int) (filterRun >> 24),
					(int) (filterRun >> 16), (int) (filterRun >> 8), (int) filterRun);
		case 0x21: // current reading
			return frame(0xda, 0x21, pm25 >> 8, pm25, fan, wind, power, (int) (t >> 24), (int) (t >> 16),
					(int) (t >> 8), (int) t);
		case 0x31: // history, two readings a frame (two frames a request); none left, no answer
			return historyFrame();
		case 0x51: // arm the firmware update
			dfuArmed = true;
			return frame(0xda, 0x51, 1);
		case 0x61: // one-key filter test
			return answersTest ? frame(0xda, 0x61, testCode, quality) : null;
		default: // 0x42 acknowledgement and anything else: nothing to say
			return null;
		}
	}

	/** Its next history frame, taking up to two readings off history; null when none is left. */
	private byte[] historyFrame() {
		if (history.isEmpty()) {
			return null;
		}
		int[] p = new int[17];
		p[0] = history.size() >> 8;
		p[1] = history.size();
		p[2] = (history.size() + 1) / 2;
		for (int r = 0; r < 2 && !history.isEmpty(); r++) {
			long[] h = history.removeFirst();
			int at = 3 + 7 * r;
			p[at] = (int) h[2];
			for (int k = 0; k < 4; k++) {
				p[at + 1 + k] = (int) (h[0] >> (24 - 8 * k));
			}
			p[at + 5] = (int) (h[1] >> 8);
			p[at + 6] = (int) h[1];
		}
		return frame(0xda, 0x31, p);
	}

	/** Sends its next history frame unasked, as it goes on with a long history. */
	public void pushHistory() {
		byte[] f = historyFrame();
		if (f != null) {
			push(f);
		}
	}

	protected long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** A new GATT connection from the app: offer the data service and listen in on it. */
	private void accept(BluetoothGatt newGatt) {
		if (inBootloader) { // nothing answers at this MAC: the connection never comes up
			shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
			});
			return;
		}
		notifying = false;
		ShadowBluetoothGatt shadow = link.attach(newGatt);
		BluetoothGattService service = new BluetoothGattService(DATA_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(TX,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		rx.addDescriptor(new BluetoothGattDescriptor(CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(rx);
		shadow.addDiscoverableService(service);
	}

	/** Passes the link's events on to the app, answering what the app writes on TX. */
	private final Relay link = new Relay() {
		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			notifying = d.getUuid().equals(CCCD)
					&& Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			super.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			app.onCharacteristicWrite(g, c, status);
			if (c.getUuid().equals(TX)) {
				byte[] request = c.getValue().clone();
				received.add(request);
				for (int n = (request[1] & 0xff) == 0x31 ? 2 : 1; n > 0; n--) {
					byte[] reply = answer(request);
					if (reply != null) {
						push(reply);
					}
				}
				if (dfuArmed && !inBootloader) { // restarts into its bootloader, dropping the link
					inBootloader = true;
					drop();
				}
			}
		}
	};
}
