/*
 * Finds a Bluetooth LE heart-rate sensor, lets the user pick one, and keeps it connected through a
 * bound BluetoothLeService. startScanning collects named devices into mLeDevices, and the scan
 * ends either when the five-second timer fires with devices already found, or at the first device
 * found after that. The device names are then shown in a single-choice dialog, and a click
 * connects to the chosen device. Service events arrive as broadcasts at mGattUpdateReceiver, which
 * saves the connected address so that later binds and resumes reconnect to it. It also enables
 * heart-rate notifications once services are discovered, and passes each value to displayGattData,
 * which subclasses can override along with updateConnectionState.
 */
package dk.jaldedex.common.activities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import dk.jaldedex.common.data.App;
import dk.jaldedex.lib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class HrmBaseActivity extends BaseDrawerActivity implements
		SingleChoiceDialogFragment.SingleChoiceDialogListener {

	protected static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Delay in milliseconds before the scan timer runs, so devices are collected for at least five
	 * seconds before the list can be shown.
	 */
	protected static final int SCAN_PERIOD = 5000;

	/**
	 * Shared-preference key holding the address of the last connected sensor, written on connect
	 * and read on bind and resume to reconnect.
	 */
	public static final String PREFS_HRM_UUID = "hrm_uuid_pref";
	/**
	 * Written only when a device was picked in this session, so a reconnect through the saved
	 * address keeps the earlier name.
	 */
	public static final String PREFS_HRM_NAME = "hrm_name_label_pref";

	protected BluetoothAdapter mBluetoothAdapter;
	/**
	 * Null until the user picks from the dialog; while null, connects fall back to the saved
	 * address.
	 */
	protected BluetoothDevice mBluetoothLeDevice;
	protected BluetoothLeService mBluetoothLeService;
	/**
	 * Replaced on every scan; its order matches the dialog rows, so the clicked index maps
	 * straight back to a device.
	 */
	protected ArrayList<BluetoothDevice> mLeDevices;
	protected BluetoothAdapter.LeScanCallback mLeScanCallback;
	/**
	 * Remembered so its notifications can be switched off before a fresh read of the measurement
	 * characteristic.
	 */
	protected BluetoothGattCharacteristic mNotifyCharacteristic;

	protected Handler mHandler;
	/**
	 * True from scan start until the timer fires; while true, found devices are only collected,
	 * not shown.
	 */
	protected boolean mDeferredStopScanning;

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The picked device wins over the saved address; with no saved address, no connect is
			// attempted.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e("DEBUG", "Unable to initialize Bluetooth");
				finish();
			}
			if (mBluetoothLeDevice != null) {
				mBluetoothLeService.connect(mBluetoothLeDevice.getAddress());
			} else {
				String deviceAddress = App.getAppSharedPreferences().getString(
						PREFS_HRM_UUID, "");
				if (deviceAddress.length() > 0) {
					mBluetoothLeService.connect(deviceAddress);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the reference makes the null checks in onResume, onDialogListItemClick and
			// onDestroy skip the service.
			mBluetoothLeService = null;
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returning early leaves the handler, adapter and scan callback null; onResume and onPause
		// test the same feature before touching them.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			return;
		}

		mHandler = new Handler();
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		Intent gattServiceIntent = new Intent(HrmBaseActivity.this,
				BluetoothLeService.class);
		// The first connect happens in onServiceConnected once binding completes, not here.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, final int rssi,
					byte[] scanRecord) {
				// Unnamed devices are skipped because the dialog can only list names.
				if (device.getName() != null && device.getName().length() > 0) {
					// Scan results arrive off the main thread; posting here keeps mLeDevices
					// touched only on the main thread, like the timer and the dialog click.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The same device advertises repeatedly, so it is added only once.
							if (!mLeDevices.contains(device)) {
								Log.d("DEBUG",
										String.format("Found BLE device: %s",
												device.getName()));
								mLeDevices.add(device);
								// After the timer has fired with an empty list, the flag is false
								// and the first new device stops the scan and opens the dialog
								// with just that device.
								if (!mDeferredStopScanning) {
									stopScanning();
									showDevices();
								}
							}
						}
					});
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			// onPause drops the pending timer while leaving the flag true, so an interrupted scan
			// restarts here with a fresh list.
			if (mDeferredStopScanning) {
				startScanning(null);
			}
			if (mBluetoothLeService != null) {
				if (mBluetoothLeDevice != null) {
					mBluetoothLeService
							.connect(mBluetoothLeDevice.getAddress());
				} else {
					String deviceAddress = App.getAppSharedPreferences()
							.getString(PREFS_HRM_UUID, "");
					if (deviceAddress.length() > 0) {
						mBluetoothLeService.connect(deviceAddress);
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Removes the pending scan timer so it cannot stop scanning or open the dialog while
			// paused.
			mHandler.removeCallbacksAndMessages(null);
			stopScanning();
			// Pairs with the registration in onResume.
			unregisterReceiver(mGattUpdateReceiver);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBluetoothLeService != null) {
			unbindService(mServiceConnection);
			mBluetoothLeService = null;
		}
	}

	@Override
	public void onDialogListItemClick(DialogFragment dialog, int which) {
		// The index is valid because showDevices built the dialog rows in the order of mLeDevices.
		mBluetoothLeDevice = mLeDevices.get(which);
		Log.d("DEBUG", "Device selected: " + mBluetoothLeDevice.getName());

		Intent gattServiceIntent = new Intent(HrmBaseActivity.this,
				BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		unregisterReceiver(mGattUpdateReceiver);
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

		// The progress dialog stays up until a connected or disconnected broadcast dismisses it.
		showProgressDialog(getString(R.string.hrm_connecting));
		// If the service is not bound yet, onServiceConnected connects to mBluetoothLeDevice
		// instead.
		if (mBluetoothLeService != null) {
			final boolean result = mBluetoothLeService
					.connect(mBluetoothLeDevice.getAddress());
			Log.d("DEBUG", "Connect request result=" + result);
		}
	}

	/**
	 * Empty hook for subclasses, called with true on connect and false on disconnect broadcasts.
	 */
	protected void updateConnectionState(final boolean connected) {}

	/**
	 * These action strings must match the ones compared in mGattUpdateReceiver and sent by the
	 * service.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("dk.jaldedex.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("dk.jaldedex.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("dk.jaldedex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("dk.jaldedex.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * A non-null uuid does nothing; only an unfiltered scan is started.
	 */
	public void startScanning(UUID uuid) {
		// Only a scan without a service filter is supported
		if (uuid == null) {
			// If nothing was found when the timer fires, the flag is cleared and scanning
			// continues until the scan callback finds a device.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mDeferredStopScanning = false;
					if (mLeDevices.size() > 0) {
						stopScanning();
						showDevices();
					}
				}
			}, SCAN_PERIOD);
			mDeferredStopScanning = true;
			mLeDevices = new ArrayList<BluetoothDevice>();
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			showProgressDialog(getString(R.string.hrm_searching));
		}
	}

	public void stopScanning() {
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		dismissProgressDialog(0);
	}

	/**
	 * An empty list shows no dialog.
	 */
	private void showDevices() {
		if (mLeDevices.size() > 0) {
			String[] array = new String[mLeDevices.size()];
			int i = 0;
			for (BluetoothDevice device : mLeDevices) {
				array[i++] = device.getName();
			}

			SingleChoiceDialogFragment.showDialog(
					getSupportFragmentManager(),
					getString(R.string.hrm_select_sensor_title), array);
		}
	}

	protected void displayGattData(String data) {
		Log.d("DEBUG", "displayGattData: " + data);
	}
	
	/**
	 * Other services and characteristics are only logged; the heart-rate measurement
	 * characteristic is read and subscribed.
	 */
	protected void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;

		for (BluetoothGattService gattService : gattServices) {
			if (BluetoothLeService.UUID_HEART_RATE_SERVICE
					.equals(gattService.getUuid())) {
				Log.d("DEBUG", "gattService: HEART_RATE_SERVICE");
			} else if (BluetoothLeService.UUID_DEVICE_INFORMATION_SERVICE
					.equals(gattService.getUuid())) {
				Log.d("DEBUG", "gattService: DEVICE_INFORMATION_SERVICE");
			}

			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				if (BluetoothLeService.UUID_HEART_RATE_MEASUREMENT
						.equals(gattCharacteristic.getUuid())) {
					Log.d("DEBUG", "gattCharacteristic: HEART_RATE_MEASUREMENT");
					final int charaProp = gattCharacteristic.getProperties();
					// For a characteristic with both READ and NOTIFY set, any earlier notification
					// is switched off, a read is issued, and then this characteristic becomes the
					// one notifying.
					if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
						if (mNotifyCharacteristic != null) {
							mBluetoothLeService.setCharacteristicNotification(
									mNotifyCharacteristic, false);
							mNotifyCharacteristic = null;
						}
						mBluetoothLeService
								.readCharacteristic(gattCharacteristic);
					}
					if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						mNotifyCharacteristic = gattCharacteristic;
						mBluetoothLeService.setCharacteristicNotification(
								gattCharacteristic, true);
					}
				} else if (BluetoothLeService.UUID_CLIENT_CHARACTERISTICS_CONFIG
						.equals(gattCharacteristic.getUuid())) {
					Log.d("DEBUG",
							"gattCharacteristic: CLIENT_CHARACTERISTICS_CONFIG");
				}
			}
		}
	}

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device. This can be a
	// result of read or notification operations.
	protected final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Saves the address only when the broadcast carries it; the connection state hook
			// still runs either way.
			if ("dk.jaldedex.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				String address = intent
						.getStringExtra("dk.jaldedex.bluetooth.le.EXTRA_DEVICE_ADDRESS");
				if (address != null) {
					SharedPreferences.Editor editor = App
							.getAppSharedPreferences().edit();
					editor.putString(PREFS_HRM_UUID, address);
					if (mBluetoothLeDevice != null) {
						editor.putString(PREFS_HRM_NAME,
								mBluetoothLeDevice.getName());
					}
					editor.commit();
				}
				updateConnectionState(true);
				dismissProgressDialog(100);
				Log.d("DEBUG", "BroadcastReceiver: ACTION_GATT_CONNECTED - "
						+ address);
			} else if ("dk.jaldedex.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				updateConnectionState(false);
				dismissProgressDialog(100);
				Log.d("DEBUG", "BroadcastReceiver: ACTION_GATT_DISCONNECTED");
			} else if ("dk.jaldedex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				displayGattServices(mBluetoothLeService.getSupportedGattServices());
				Log.d("DEBUG",
						"BroadcastReceiver: ACTION_GATT_SERVICES_DISCOVERED");
			} else if ("dk.jaldedex.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				// Data broadcasts without a heart-rate extra are ignored.
				String heartRate = intent
						.getStringExtra("dk.jaldedex.bluetooth.le.EXTRA_HEART_RATE");
				if (heartRate != null) {
					displayGattData(heartRate);
				}
			}
		}
	};

}
