/*
 * Tests the beacon flow end to end through the app object: a geofence fix marks a region inside, a
 * beacon region entry then pings the server, posts a notification and shows an action dialog, and
 * a fast-track beacon shortens a running tracker's upload interval until exit. Geofence
 * transitions are taken from the recorded started services and run by hand with
 * buildIntentService. Time-driven steps advance the main looper's clock with idleFor, while
 * network work is awaited with TestUtil.waitFor because it runs on real threads.
 */
package dk.jaldedex.athletetracker;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.SAXParserFactory;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.common.activities.ActionDialogFragment;
import dk.jaldedex.common.data.BeaconApp;
import dk.jaldedex.common.data.BeaconInfoXMLHandler;
import dk.jaldedex.common.data.TrackerInfo;
import dk.jaldedex.common.helpers.FIRConfig;
import dk.jaldedex.common.services.BeaconGeofenceService;
import dk.jaldedex.common.services.TrackerLocationService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BeaconTest extends AppTestCase
{
	private final BeaconApp mApp = (BeaconApp) RuntimeEnvironment.getApplication();

	@Test
	public void regionEntryNotifiesPingsAndShowsTheBeaconDialog()
	{
		// A device with Bluetooth LE switched on, location allowed and the beacons setting on
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter.getDefaultAdapter().enable();
		// commit() writes synchronously, so the setting is stored before the launcher's setup
		// below reads preferences.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("pref_beacons_enabled", true).commit();

		ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		// Beacon info arrives from the server on a background thread, so the test polls until both
		// regions, R1 and R2, are loaded.
		assertTrue(TestUtil.waitFor(() -> mApp.getBeaconInfo() != null && mApp.getBeaconInfo().getRegions().size() == 2));

		// In the start area: the geofence starts BeaconGeofenceService, which Android then runs
		TestUtil.simulateLocation(55.6762, 12.5684);
		// The geofence transition only records a service start, so the intent is taken from the
		// queue and checked before it is run.
		Intent transition = shadowOf(mApp).getNextStartedService();
		assertEquals(BeaconGeofenceService.class.getName(), transition.getComponent().getClassName());
		// handleIntent runs the service's work on the test thread, and the idle after it lets the
		// work it posted to the main thread finish before the region state is read.
		Robolectric.buildIntentService(BeaconGeofenceService.class, transition).create().handleIntent();
		shadowOf(getMainLooper()).idle();
		assertTrue(mApp.getBeaconInfo().getRegionForRegionId("R1").isInside());
		// The fix lies only in R1's area, so R2 must stay outside.
		assertFalse(mApp.getBeaconInfo().getRegionForRegionId("R2").isInside());

		// AltBeacon sees beacon 1.1 (action type 1)
		mApp.didEnterRegion(beaconRegion(1));
		// Exactly one ping is expected for beacon 101; a second would mean the entry was handled
		// twice.
		assertTrue(TestUtil.waitFor(() -> mServer.beaconPings("101") == 1));
		Notification notification = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
		assertEquals("AthleteTRACKER", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Good luck on the course!", notification.extras.getString(Notification.EXTRA_TEXT));
		View dialog = ((ActionDialogFragment) launcher.get().getSupportFragmentManager().findFragmentByTag("ActionDialogFragment")).getView();
		// texts joins every visible text view with newlines, title before message, so startsWith
		// ignores whatever follows, such as button labels.
		assertTrue(TestUtil.texts(dialog).startsWith("Welcome\nGood luck on the course!\n"));
		dialog.findViewById(dk.jaldedex.lib.R.id.ok).performClick();
		// The OK button starts an activity that opens the beacon's page URL.
		assertEquals("http://127.0.0.1:8765/page/citymarathon.html", shadowOf(launcher.get()).getNextStartedActivity().getDataString());

		// Away from the start area the geofence reports the exit and the region is marked outside
		TestUtil.simulateLocation(55.60, 12.40);
		// Each transition queues its own service start, so this picks up the exit after the entry
		// was consumed above.
		transition = shadowOf(mApp).getNextStartedService();
		Robolectric.buildIntentService(BeaconGeofenceService.class, transition).create().handleIntent();
		shadowOf(getMainLooper()).idle();
		assertFalse(mApp.getBeaconInfo().getRegionForRegionId("R1").isInside());
		// Leaving the start screen before the tap, so the tap opens it anew
		launcher.pause().stop().destroy();

		// Later, a tap on the notification opens the launcher, which shows the beacon's dialog
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		MainActivity tapped = start(MainActivity.class, tap).get();
		dialog = ((ActionDialogFragment) tapped.getSupportFragmentManager().findFragmentByTag("ActionDialogFragment")).getView();
		assertTrue(TestUtil.texts(dialog).startsWith("Welcome\nGood luck on the course!\n"));
	}

	@Test
	public void fastTrackBeaconShortensUploadsUntilExitAndRecurrenceDefersReentry() throws Exception
	{
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		BeaconInfoXMLHandler beacons = new BeaconInfoXMLHandler();
		// Parsing the beacon info directly sets it up without starting the launcher, which the
		// first test relies on instead.
		SAXParserFactory.newInstance().newSAXParser().parse(BeaconApp.getBeaconInfoUrl(), beacons);
		mApp.setBeaconInfo(beacons.getBeaconData(), true);

		// A connected tracker uploads every 30 s
		TrackerInfo tracker = new TrackerInfo();
		tracker.setTrackerId("654321");
		tracker.setEventId(1002);
		tracker.setEntryId(513);
		tracker.setUpdateInterval(30);
		tracker.setDataInterval(10);
		Intent start = new Intent(mApp, TrackerLocationService.class).putExtra(TrackerLocationService.EXTRA_TRACKER_INFO, tracker)
				.putExtra(TrackerLocationService.EXTRA_BASE_URL, FIRConfig.getStringValue("UL_GPS_URL"));
		// startCommand(0, 1) delivers the start intent with no flags and start id 1, as the system
		// would for a first start.
		ServiceController<TrackerLocationService> service = Robolectric.buildService(TrackerLocationService.class, start).create().startCommand(0, 1);
		// The receiver stores the service's own upload count from the broadcast, rather than
		// counting broadcasts, and the atomic holder lets the callback update a value the lambdas
		// below read.
		AtomicInteger uploads = new AtomicInteger();
		LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				uploads.set(intent.getIntExtra(TrackerLocationService.EXTRA_UPLOAD_COUNT, 0));
			}
		}, new IntentFilter(TrackerLocationService.TRACKER_DATA_UPLOADED_MESSAGE));

		// Beacon 1.2 (action type 2, tracker timer 5 s): an upload after 5 s
		TestUtil.simulateLocation(55.6901, 12.5801);
		mApp.didEnterRegion(beaconRegion(2));
		// The main looper's clock is paused, so idleFor moves it five seconds ahead to fire the
		// beacon's tracker timer; the upload itself then goes over the network, hence the wait.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(TestUtil.waitFor(() -> uploads.get() == 1));
		assertEquals(1, mServer.beaconPings("102"));

		// Out of range: back to 30 s, and a new entry within the recurrence time does nothing
		mApp.didExitRegion(beaconRegion(2));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
		TestUtil.simulateLocation(55.6902, 12.5802);
		mApp.didEnterRegion(beaconRegion(2));
		// With the first upload at 5 s, the clock now stands at 17 s; a re-entry that took effect
		// would have fired its 5 s timer by 16 s.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
		// no upload comes meanwhile (one would reach the local server well within a second)
		Thread.sleep(1000);
		shadowOf(getMainLooper()).idle();
		assertEquals(1, uploads.get());
		// Moving to 37 s passes 35 s, thirty seconds after the first upload, so the plain 30 s
		// interval brings the second upload.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertTrue(TestUtil.waitFor(() -> uploads.get() == 2));
		// Still one ping: the deferred re-entry sent none.
		assertEquals(1, mServer.beaconPings("102"));
		// Destroying the service stops its timers so they cannot fire in later tests.
		service.destroy();
	}

	/** The region AltBeacon reports for the beacon with this minor (the app monitors each beacon as its own region). */
	private static Region beaconRegion(int minor)
	{
		// Each region's id ends in the minor and the major is fixed at 1, giving the regions the
		// tests call beacon 1.1 and 1.2.
		return new Region("dk.jaldedex.beacon.1." + minor, Identifier.parse("f7826da6-4fa2-4e98-8024-bc5b71e0893e"), Identifier.fromInt(1), Identifier.fromInt(minor));
	}
}
