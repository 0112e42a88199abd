/*
 * Part of the stand-in purifier (Purifier, Bootloader), not of the app: the device's end of a GATT
 * connection the app opened under Robolectric's shadow Bluetooth. It takes the connection's
 * callback over and passes the link's events on to the app's own callback; the device answers
 * what the app writes (onCharacteristicWrite) and can drop the link.
 */
package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothGatt;

abstract class Relay extends BluetoothGattCallback {
	BluetoothGatt gatt;
	BluetoothGattCallback app;
	boolean connected;

	/** Takes over a new connection from the app; its shadow, to offer services on. */
	ShadowBluetoothGatt attach(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		app = shadow.getGattCallback();
		shadow.setGattCallback(this);
		return shadow;
	}

	/** The device ends the link, as on a restart. */
	void drop() {
		connected = false;
		app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
		connected = newState == BluetoothProfile.STATE_CONNECTED;
		app.onConnectionStateChange(g, status, newState);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt g, int status) {
		app.onServicesDiscovered(g, status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
		app.onDescriptorWrite(g, d, status);
	}
}
