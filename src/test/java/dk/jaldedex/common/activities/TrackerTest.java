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
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.xml.sax.XMLReader;

import java.time.Duration;

import javax.xml.parsers.SAXParserFactory;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.athletetracker.MainActivity;
import dk.jaldedex.common.data.BeaconApp;
import dk.jaldedex.common.data.BeaconInfoXMLHandler;
import dk.jaldedex.common.data.EventSettings;
import dk.jaldedex.common.data.TrackerInfo;
import dk.jaldedex.common.services.TrackerLocationService;
import dk.jaldedex.lib.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal GPS tracker (connect, upload, disconnect) and the heart-rate belt, against the local server. */
public class TrackerTest extends AppTestCase
{
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void trackerCodeConnectsUploadsAndDisconnectStopsUploads() throws Exception
	{
		ActivityController<? extends ULEventsActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
		// A launcher left registered by an earlier test makes the app relaunch its events screen
		ActivityController<? extends ULEventsActivity> main = !launcher.get().isFinishing() ? launcher
				: Robolectric.buildActivity(ULEventsActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup();
		assertTrue(TestUtil.waitFor(() -> TestUtil.texts(main.get().getWindow().getDecorView()).contains("City Marathon")));
		shadowOf(main.get()).clickMenuItem(R.id.action_tracker);
		ActivityController<ULTrackerConnectActivity> connect = Robolectric.buildActivity(ULTrackerConnectActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		ULTrackerConnectActivity activity = connect.get();
		typeCode(activity, "C123456", "Jonas Weber");

		ServiceController<TrackerLocationService> service = hostStartsTrackerService(shadowOf(mApp).getNextStartedService());
		moveTo(53.55, 9.99);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
		TextView count = activity.findViewById(R.id.upload_count_value);
		assertTrue(TestUtil.waitFor(() -> count.getText().toString().equals("1")));
		assertEquals(53.55, mServer.uploadedPositions("1003", "517").get(0)[0], 1e-6);
		assertEquals("30", ((TextView) activity.findViewById(R.id.upload_interval_value)).getText().toString());

		activity.findViewById(R.id.disconnectButton).performClick();
		assertEquals(TrackerLocationService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		moveTo(53.56, 9.98);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
		Thread.sleep(1000);
		assertEquals(1, mServer.uploadedPositions("1003", "517").size());
		connect.pause().stop().destroy();
		main.get().onBackPressed();
		main.pause().stop().destroy();
	}

	@Test
	public void wrongCodeGetsNoticeAndSavedCodeReconnectsOnNextStart()
	{
		Intent intent = new Intent(mApp, ULTrackerConnectActivity.class);
		ActivityController<ULTrackerConnectActivity> first = Robolectric.buildActivity(ULTrackerConnectActivity.class, intent).setup();
		// 123456 is registered for event C, not B
		((EditText) first.get().findViewById(R.id.editTrackerId)).setText("B123456");
		first.get().findViewById(R.id.connectButton).performClick();
		assertTrue(TestUtil.waitFor(() -> noticeShown(first.get(), "The tracker ID was not recognised")));
		assertEquals(null, shadowOf(mApp).getNextStartedService());
		typeCode(first.get(), "C123456", "Jonas Weber");
		first.pause().stop().destroy();

		ActivityController<ULTrackerConnectActivity> next = Robolectric.buildActivity(ULTrackerConnectActivity.class, intent).setup();
		assertTrue(TestUtil.waitFor(() -> TestUtil.texts(next.get().findViewById(R.id.participant_holder)).contains("Jonas Weber")));
		assertEquals("C123456", ((EditText) next.get().findViewById(R.id.editTrackerId)).getText().toString());
		shadowOf(mApp).getNextStartedService(); // from the first connect
		assertTrue(shadowOf(mApp).getNextStartedService().hasExtra("dk.jaldedex.tracker_info"));
		next.pause().stop().destroy();
	}

	@Test
	public void fastTrackBeaconShortensUploadInterval() throws Exception
	{
		TrackerInfo info = new TrackerInfo();
		info.setEventId(1003);
		info.setEntryId(517);
		info.setTrackerId("123456");
		info.setUpdateInterval(30);
		info.setDataInterval(10);
		ServiceController<TrackerLocationService> service = hostStartsTrackerService(new Intent(mApp, TrackerLocationService.class)
				.putExtra("dk.jaldedex.tracker_info", info).putExtra("dk.jaldedex.base_url", new EventSettings().getGpsBaseUrl()));
		BeaconInfoXMLHandler handler = new BeaconInfoXMLHandler();
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(BeaconApp.getBeaconInfoUrl());
		BeaconApp app = (BeaconApp) mApp;
		app.setBeaconInfo(handler.getBeaconData(), true);

		// B2 is the fast-track beacon (TrackerTimer 5 s); the tracker's own interval is 30 s
		app.didEnterRegion(new Region("B2", Identifier.parse("f7826da6-4fa2-4e98-8024-bc5b71e0893e"), Identifier.fromInt(1), Identifier.fromInt(2)));
		moveTo(53.55, 9.99);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(TestUtil.waitFor(() -> mServer.uploadedPositions("1003", "517").size() == 1));
		service.destroy();
	}

	@Test
	public void heartRateFromSensorShowsOnHrmAndTrackerScreens()
	{
		// The device: Bluetooth LE on, a heart-rate belt in range; the host binds the app's BluetoothLeService
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice sensor = adapter.getRemoteDevice("C0:FF:EE:00:00:01");
		shadowOf(sensor).setName("HRM Belt");
		ServiceController<BluetoothLeService> ble = Robolectric.buildService(BluetoothLeService.class).create();
		Intent bind = new Intent(mApp, BluetoothLeService.class);
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), ble.get().onBind(bind));

		ActivityController<ULTrackerConnectActivity> connect = Robolectric.buildActivity(ULTrackerConnectActivity.class, new Intent(mApp, ULTrackerConnectActivity.class)).setup();
		ULTrackerConnectActivity tracker = connect.get();
		typeCode(tracker, "B654321", "Thomas Becker");

		shadowOf(tracker).clickMenuItem(R.id.action_hrm);
		connect.pause().stop();
		ActivityController<ULHrmConnectActivity> hrm = Robolectric.buildActivity(ULHrmConnectActivity.class, shadowOf(tracker).getNextStartedActivity()).setup();
		hrm.get().findViewById(R.id.connectButton).performClick();
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
			callback.onLeScan(sensor, -60, new byte[0]);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		SingleChoiceDialogFragment dialog = (SingleChoiceDialogFragment) hrm.get().getSupportFragmentManager().findFragmentByTag("SingleChoiceDialogFragment");
		ListView list = dialog.getDialog().findViewById(R.id.cashItemsList);
		list.performItemClick(list.getChildAt(0), 0, 0);

		// The sensor: connects, offers the heart rate service and notifies 72 bpm
		BluetoothGatt gatt = shadowOf(sensor).getBluetoothGatts().get(0);
		BluetoothGattService hrService = new BluetoothGattService(BluetoothLeService.UUID_HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(BluetoothLeService.UUID_HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		measurement.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_CLIENT_CHARACTERISTICS_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		hrService.addCharacteristic(measurement);
		shadowOf(gatt).addDiscoverableService(hrService);
		shadowOf(gatt).allowCharacteristicNotification(measurement);
		shadowOf(sensor).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		shadowOf(getMainLooper()).idle();
		assertTrue(java.util.Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes()));
		byte[] value = { 0, 72 };
		measurement.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
		shadowOf(getMainLooper()).idle();
		assertEquals("HRM Belt\nConnected\n72\n", TestUtil.texts(hrm.get().findViewById(R.id.hrm_paired_sensor_holder)).replaceAll("(Sensor|Status|Heart rate)\n", ""));
		hrm.pause().stop().destroy();

		connect.restart().resume();
		tracker.findViewById(R.id.trackerButton).performClick();
		ActivityController<ULTrackerActivity> screen = Robolectric.buildActivity(ULTrackerActivity.class, shadowOf(tracker).getNextStartedActivity()).setup();
		assertTrue(TestUtil.waitFor(() -> TestUtil.texts(screen.get().findViewById(R.id.list)).contains("48:30")));
		assertEquals("72", ((TextView) screen.get().findViewById(R.id.hr_value)).getText().toString());
		screen.pause().stop().destroy();
		connect.pause().stop().destroy();
	}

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
		return Robolectric.buildService(TrackerLocationService.class, intent).create().startCommand(0, 1);
	}

	private void moveTo(double lat, double lng)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	private static boolean noticeShown(ULTrackerConnectActivity activity, String text)
	{
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
			if (fragment instanceof NoticeDialogFragment && ((NoticeDialogFragment) fragment).getDialog() != null
					&& TestUtil.texts(((NoticeDialogFragment) fragment).getDialog().getWindow().getDecorView()).contains(text))
				return true;
		return false;
	}
}
