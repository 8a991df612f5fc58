package dk.jaldedex.common.activities;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import dk.jaldedex.common.data.App;

import java.util.List;
import java.util.UUID;

/**
 * Connects to a Bluetooth LE heart rate sensor (GATT server) and reports through global broadcasts:
 * connection changes, discovered services and heart rate values. Bound by HrmBaseActivity.
 */
@SuppressLint({ "NewApi", "MissingPermission" })
public class BluetoothLeService extends Service {

	public static final String ACTION_GATT_CONNECTED = "dk.jaldedex.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "dk.jaldedex.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "dk.jaldedex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "dk.jaldedex.bluetooth.le.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DEVICE_ADDRESS = "dk.jaldedex.bluetooth.le.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_HEART_RATE = "dk.jaldedex.bluetooth.le.EXTRA_HEART_RATE";

	public static final UUID UUID_HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_CLIENT_CHARACTERISTICS_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	// Connection changes, discovered services and characteristic values reported by the GATT server.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.d("DEBUG", "Connected to GATT server.");
				final Intent intent = new Intent(ACTION_GATT_CONNECTED);
				intent.putExtra(EXTRA_DEVICE_ADDRESS, gatt.getDevice().getAddress());
				sendBroadcast(intent);
				// Services are discovered after the connection is made.
				Log.d("DEBUG", "Attempting to start service discovery: " + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.d("DEBUG", "Disconnected from GATT server.");
				sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastHeartRate(characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastHeartRate(characteristic);
		}
	};

	/**
	 * The only characteristic read or notified is the Heart Rate Measurement: bit 0 of its flags
	 * byte tells whether the value at offset 1 is UINT8 or UINT16
	 * (https://www.bluetooth.com/specifications/gatt/).
	 */
	private void broadcastHeartRate(final BluetoothGattCharacteristic characteristic) {
		int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		int format = ((flags & 0x01) != 0) ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
		int heartRate = characteristic.getIntValue(format, 1);
		Log.d("DEBUG", String.format("Received heart rate: %d", heartRate));
		// Kept app-wide, so screens without a Bluetooth receiver (ULTrackerActivity) show it.
		App.setHeartRate(heartRate);

		final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		intent.putExtra(EXTRA_HEART_RATE, String.valueOf(heartRate));
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The connection is released when the last client unbinds.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Gets the Bluetooth adapter. Returns false when Bluetooth is not available.
	 */
	public boolean initialize() {
		mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Connects to the GATT server of the device with the given address. The result arrives
	 * through the ACTION_GATT_CONNECTED / ACTION_GATT_DISCONNECTED broadcasts.
	 */
	public boolean connect(final String address) {
		// HrmBaseActivity connects even when initialize failed
		if (mBluetoothAdapter == null) {
			return false;
		}

		// Reconnect to the previously connected device.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			Log.d("DEBUG", "Trying to use an existing mBluetoothGatt for connection.");
			return mBluetoothGatt.connect();
		}

		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

		// Another device: release the old connection first.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}

		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Log.d("DEBUG", "Trying to create a new connection.");
		mBluetoothDeviceAddress = address;
		return true;
	}

	/**
	 * Disconnects an existing or pending connection. The result arrives through the
	 * ACTION_GATT_DISCONNECTED broadcast.
	 */
	public void disconnect() {
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.disconnect();
	}

	/**
	 * Releases the GATT connection.
	 */
	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		mBluetoothDeviceAddress = null;
	}

	/**
	 * Requests a read; the value arrives through ACTION_DATA_AVAILABLE.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Enables or disables notifications for the heart rate measurement. Its client characteristic
	 * configuration descriptor is written as well, so the sensor sends them.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTICS_CONFIG);
		descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * The services of the connected device; call after ACTION_GATT_SERVICES_DISCOVERED.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		return mBluetoothGatt.getServices();
	}
}
