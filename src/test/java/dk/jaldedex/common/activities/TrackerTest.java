/*
 * Drives the tracker screens under Robolectric against the test server. It covers entering a
 * tracker code, which looks up a participant and starts the location service, and uploading
 * simulated positions. It checks that disconnecting stops further uploads, that a rejected code
 * gets a notice, and that the saved code reconnects on the next start. It also pairs a simulated
 * Bluetooth LE heart-rate belt whose readings appear on the HRM and tracker screens. Robolectric
 * only records requests to start activities and services, so each test reads those requests from
 * the shadows in order and builds the components itself. Timed work runs by moving the main
 * looper's clock forward with idleFor.
 */
package dk.jaldedex.common.activities;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;


import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.athletetracker.MainActivity;
import dk.jaldedex.common.services.TrackerLocationService;
import dk.jaldedex.lib.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal GPS tracker (connect, upload, disconnect) and the heart-rate belt, against the local server. */
public class TrackerTest extends AppTestCase
{
	/**
	 * Robolectric's application, whose shadow queues the services the app asked to start or stop,
	 * and holds the permissions granted and the service bindings set up here.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void trackerCodeConnectsUploadsAndDisconnectStopsUploads() throws Exception
	{
		MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
		// The event name must be on screen before the menu is used, so the main screen has
		// finished loading from the server.
		assertTrue(TestUtil.waitFor(() -> TestUtil.texts(main.getWindow().getDecorView()).contains("City Marathon")));
		shadowOf(main).clickMenuItem(R.id.action_tracker);
		// TestUtil.started yields the intent the main screen asked to start for the connect
		// screen; the test then starts that screen itself.
		ULTrackerConnectActivity activity = start(ULTrackerConnectActivity.class, TestUtil.started(main, ULTrackerConnectActivity.class)).get();
		typeCode(activity, "C123456", "Jonas Weber");

		// Connecting queued a start request for the location service; that request's intent is
		// handed to the service built here.
		ServiceController<TrackerLocationService> service = hostStartsTrackerService(shadowOf(mApp).getNextStartedService());
		TestUtil.simulateLocation(53.55, 9.99);
		// Moving the clock 30 seconds lets the delayed work due in that span run, so the one
		// simulated fix is uploaded and the count below can reach 1.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
		TextView count = activity.findViewById(R.id.upload_count_value);
		assertTrue(TestUtil.waitFor(() -> count.getText().toString().equals("1")));
		// The first uploaded entry's first element must equal the latitude simulated above, within
		// 1e-6.
		assertEquals(53.55, mServer.uploadedPositions("1003", "517").get(0)[0], 1e-6);
		assertEquals("30", ((TextView) activity.findViewById(R.id.upload_interval_value)).getText().toString());

		activity.findViewById(R.id.disconnectButton).performClick();
		// Disconnect must queue a stop for the location service; the test then destroys it itself,
		// since the stop request alone does not end the controller's service.
		assertEquals(TrackerLocationService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		TestUtil.simulateLocation(53.56, 9.98);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
		// The real-time second gives any upload work running off the main looper time to reach the
		// server, so a count still at 1 means no new upload, not a late one.
		Thread.sleep(1000);
		assertEquals(1, mServer.uploadedPositions("1003", "517").size());
	}

	@Test
	public void wrongCodeGetsNoticeAndSavedCodeReconnectsOnNextStart()
	{
		Intent intent = new Intent(mApp, ULTrackerConnectActivity.class);
		// Built with setup() rather than start so the test keeps the controller and can take this
		// screen all the way to destroy.
		ActivityController<ULTrackerConnectActivity> first = Robolectric.buildActivity(ULTrackerConnectActivity.class, intent).setup();
		// 123456 is registered for event C, not B
		((EditText) first.get().findViewById(R.id.editTrackerId)).setText("B123456");
		first.get().findViewById(R.id.connectButton).performClick();
		assertTrue(TestUtil.waitFor(() -> noticeShown(first.get(), "The tracker ID was not recognised")));
		// A rejected code must not queue any service start.
		assertEquals(null, shadowOf(mApp).getNextStartedService());
		typeCode(first.get(), "C123456", "Jonas Weber");
		// With this screen destroyed, the next one can only get the code and participant from what
		// the earlier connect saved.
		first.pause().stop().destroy();

		ULTrackerConnectActivity next = start(ULTrackerConnectActivity.class, intent).get();
		assertTrue(TestUtil.waitFor(() -> TestUtil.texts(next.findViewById(R.id.participant_holder)).contains("Jonas Weber")));
		assertEquals("C123456", ((EditText) next.findViewById(R.id.editTrackerId)).getText().toString());
		// Start requests are read in queue order: the first is from the earlier connect; the
		// second must come from the new screen reconnecting by itself with the saved code.
		shadowOf(mApp).getNextStartedService(); // from the first connect
		assertTrue(shadowOf(mApp).getNextStartedService().hasExtra("dk.jaldedex.tracker_info"));
	}

	@Test
	public void heartRateFromSensorShowsOnHrmAndTrackerScreens()
	{
		// The device: Bluetooth LE on, a heart-rate belt in range; the host binds the app's BluetoothLeService
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// The adapter is switched on so the HRM screen can scan; the device comes from the adapter
		// by address and gets the name the scan result shows later.
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice sensor = adapter.getRemoteDevice("C0:FF:EE:00:00:01");
		shadowOf(sensor).setName("HRM Belt");
		ServiceController<BluetoothLeService> ble = Robolectric.buildService(BluetoothLeService.class).create();
		Intent bind = new Intent(mApp, BluetoothLeService.class);
		// Robolectric does not bind services by itself; this maps the bind intent to the binder of
		// the service created above, so the app's bindService reaches that instance.
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), ble.get().onBind(bind));

		ActivityController<ULTrackerConnectActivity> connect = start(ULTrackerConnectActivity.class, new Intent(mApp, ULTrackerConnectActivity.class));
		ULTrackerConnectActivity tracker = connect.get();
		typeCode(tracker, "B654321", "Thomas Becker");

		shadowOf(tracker).clickMenuItem(R.id.action_hrm);
		// The connect screen is paused and stopped before the HRM screen is built, as when a real
		// activity is covered, and is resumed later to open the tracker screen.
		connect.pause().stop();
		ActivityController<ULHrmConnectActivity> hrm = Robolectric.buildActivity(ULHrmConnectActivity.class, shadowOf(tracker).getNextStartedActivity()).setup();
		hrm.get().findViewById(R.id.connectButton).performClick();
		// Hands the belt to every registered LE scan callback, as the adapter would for an
		// advertisement; the empty byte array is its scan record.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
			callback.onLeScan(sensor, -60, new byte[0]);
		// leaving the screen during the scan stops it, and coming back scans again
		hrm.pause().stop();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		hrm.restart().resume();
		// The callbacks are read again because the resumed screen registered a new scan.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
			callback.onLeScan(sensor, -60, new byte[0]);
		// After five more seconds the found devices are offered in the single-choice dialog;
		// picking its first row starts the connection to the belt.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		SingleChoiceDialogFragment dialog = (SingleChoiceDialogFragment) hrm.get().getSupportFragmentManager().findFragmentByTag("SingleChoiceDialogFragment");
		ListView list = dialog.getDialog().findViewById(R.id.choiceList);
		list.performItemClick(list.getChildAt(0), 0, 0);

		// The sensor: connects, offers the heart rate service and notifies 72 bpm
		BluetoothGatt gatt = shadowOf(sensor).getBluetoothGatts().get(0);
		BluetoothGattService hrService = new BluetoothGattService(BluetoothLeService.UUID_HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(BluetoothLeService.UUID_HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		measurement.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_CLIENT_CHARACTERISTICS_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		hrService.addCharacteristic(measurement);
		shadowOf(gatt).addDiscoverableService(hrService);
		// The shadow GATT will report this service on discovery and accept a notification request
		// for the measurement characteristic.
		shadowOf(gatt).allowCharacteristicNotification(measurement);
		// The connection change is what makes the app discover services and subscribe, so the
		// enable-notification bytes must be the last ones written.
		shadowOf(sensor).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		shadowOf(getMainLooper()).idle();
		assertTrue(java.util.Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes()));
		// In the Bluetooth heart-rate measurement format a flags byte of 0 means the rate is one
		// unsigned byte, so the second byte gives 72 bpm.
		byte[] value = { 0, 72 };
		measurement.setValue(value);
		// Delivers the value through the app's own GATT callback, as the belt's notification
		// would.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
		shadowOf(getMainLooper()).idle();
		// With the field labels removed, the holder must read the device name, the connection
		// status and the rate, one per line.
		assertEquals("HRM Belt\nConnected\n72\n", TestUtil.texts(hrm.get().findViewById(R.id.hrm_paired_sensor_holder)).replaceAll("(Sensor|Status|Heart rate)\n", ""));
		hrm.pause().stop().destroy();

		connect.restart().resume();
		tracker.findViewById(R.id.trackerButton).performClick();
		// Tapping the tracker button queued the tracker screen's intent; the test starts that
		// screen from it.
		ULTrackerActivity screen = start(ULTrackerActivity.class, shadowOf(tracker).getNextStartedActivity()).get();
		assertTrue(TestUtil.waitFor(() -> TestUtil.texts(screen.findViewById(R.id.list)).contains("48:30")));
		// The rate read on the HRM screen must also show on the tracker screen.
		assertEquals("72", ((TextView) screen.findViewById(R.id.hr_value)).getText().toString());

		// Its timer refreshes the live runner every tick, then reloads him from the server; the screen stays
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
		// After 61 seconds of ticks and reloads the screen must not have finished, and the list
		// must still show the same time.
		assertFalse(screen.isFinishing());
		assertTrue(TestUtil.waitFor(() -> TestUtil.texts(screen.findViewById(R.id.list)).contains("48:30")));
	}

	/**
	 * Enters a code, taps connect and fails the test unless the participant holder comes to show
	 * that name, so a code passes only when the server recognised it.
	 */
	private static void typeCode(ULTrackerConnectActivity activity, String code, String participant)
	{
		((EditText) activity.findViewById(R.id.editTrackerId)).setText(code);
		activity.findViewById(R.id.connectButton).performClick();
		assertTrue(TestUtil.waitFor(() -> TestUtil.texts(activity.findViewById(R.id.participant_holder)).contains(participant)));
	}

	/** The host's part: runs the service the app started, with location access granted. */
	private ServiceController<TrackerLocationService> hostStartsTrackerService(Intent intent)
	{
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Permissions are granted before create; startCommand passes no flags and start id 1.
		return Robolectric.buildService(TrackerLocationService.class, intent).create().startCommand(0, 1);
	}

	private static boolean noticeShown(ULTrackerConnectActivity activity, String text)
	{
		// Only a NoticeDialogFragment whose dialog exists counts, since a fragment can be added
		// before its dialog is created.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
			if (fragment instanceof NoticeDialogFragment && ((NoticeDialogFragment) fragment).getDialog() != null
					&& TestUtil.texts(((NoticeDialogFragment) fragment).getDialog().getWindow().getDecorView()).contains(text))
				return true;
		return false;
	}
}
