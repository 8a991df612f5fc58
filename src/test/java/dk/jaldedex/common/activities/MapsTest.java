package dk.jaldedex.common.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.athletetracker.MainActivity;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.helpers.FileUtils;
import dk.jaldedex.lib.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screens, each opened from its place in the app, against the local server. */
@Config(qualifiers = "h900dp")
public class MapsTest extends AppTestCase
{
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final List<ActivityController<?>> mOpened = new ArrayList<>();

	@After
	public void closeScreens()
	{
		Collections.reverse(mOpened);
		for (ActivityController<?> controller : mOpened)
		{
			// Leaving the launcher with back clears its instance, so the next launch is not a relaunch
			if (controller.get() instanceof MainActivity)
				controller.get().onBackPressed();
			controller.pause().stop().destroy();
		}
	}

	//region LiveTrackerActivity

	@Test
	public void liveTrackerShowsFavouritesAndFrontRunnersOnMapAndList()
	{
		FileUtils.writeTextFile(mApp, "511,513,514", "favorites1002.txt");
		LiveTrackerActivity live = open(LiveTrackerActivity.class, trackFavourites(openResults("Harbour Half"), "Thomas Becker", "Live tracker"));
		assertTrue(TestUtil.waitFor(() -> titles(live.mMap).contains("Leading woman")));

		// The route of hh_route.csv, the water and timing points of hh_annotations.csv, the front runners and the favourites
		assertEquals(23, live.mMap.getPolylines().get(0).getPoints().size());
		assertEquals(Arrays.asList("Water 5 km", "10 km", "Water 15 km", "Leading man", "Leading woman", "Erik Johansson", "Thomas Becker", "Maja Olsen"), titles(live.mMap));
		shadowOf(live).clickMenuItem(R.id.action_map_or_list);
		String list = TestUtil.texts(live.findViewById(R.id.listView));
		for (String name : new String[] {"Leading man", "Leading woman", "Erik Johansson", "Thomas Becker", "Maja Olsen"})
			assertTrue(name, list.contains(name));
		shadowOf(live).clickMenuItem(R.id.action_map_or_list);
		assertEquals(View.VISIBLE, live.findViewById(R.id.mapView).getVisibility());

		// Follow a runner: the camera goes to him and his window opens
		select((Spinner) live.findViewById(R.id.spinner2), "120 - Thomas Becker");
		Marker becker = marker(live.mMap, "Thomas Becker");
		assertTrue(becker.isInfoWindowShown());
		assertEquals(15f, live.mMap.getCameraPosition().zoom, 0.01);
		assertEquals(becker.getPosition().latitude, live.mMap.getCameraPosition().target.latitude, 1e-4);

		// The timer reloads the favourites from the server
		FileUtils.writeTextFile(mApp, "511,512,513,514", "favorites1002.txt");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(TestUtil.waitFor(() -> titles(live.mMap).contains("Ida Karlsson")));

		// The markers dialog adds the start; the favourites and front runners stay, and the choice is kept
		toggleMarkers(live, live.findViewById(R.id.markers_select_button), "Start");
		assertTrue(TestUtil.waitFor(() -> titles(live.mMap).containsAll(Arrays.asList("Start", "Water 5 km", "Leading man", "Thomas Becker"))));
		assertEquals(1024 | 128 | 64 | 32 | 4, App.getAppSharedPreferences().getInt("dk.jaldedex.tracker_markersV3", 0));
	}

	@Test
	public void liveTrackerShowsOneRunnerAndTheUserLocation()
	{
		ResultActivity results = openResults("Harbour Half");
		assertTrue(TestUtil.waitFor(() -> tapRow(results, "Thomas Becker")));
		ParticipantActivity participant = open(ParticipantActivity.class, started(results, ParticipantActivity.class));
		assertTrue(TestUtil.waitFor(() -> TestUtil.texts(participant.getWindow().getDecorView()).contains("TSV Kiel")));
		shadowOf(participant).clickMenuItem(R.id.action_map);
		LiveTrackerActivity live = open(LiveTrackerActivity.class, started(participant, LiveTrackerActivity.class));
		assertTrue(TestUtil.waitFor(() -> titles(live.mMap).contains("Thomas Becker")));

		// Only him; the timing point shows his time there, and there is no marker choice
		assertEquals(Arrays.asList("Water 5 km", "10 km", "Water 15 km", "Thomas Becker"), titles(live.mMap));
		assertTrue(marker(live.mMap, "10 km").getSnippet().contains("48:30"));
		assertEquals(View.INVISIBLE, live.findViewById(R.id.markers_select_button).getVisibility());

		// The location button shows where the user is and fits the camera to him and the runner
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		tap(live.findViewById(R.id.user_location_button));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(56.0900);
		here.setLongitude(10.2100);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		assertTrue(TestUtil.waitFor(() -> titles(live.mMap).contains("My Location")));
		assertEquals(56.0900, marker(live.mMap, "My Location").getPosition().latitude, 1e-6);
		assertTrue(live.mMap.getCameraPosition().target.latitude < 56.16);
	}

	@Test
	public void liveTrackerReplaysAFinishedRaceBySection()
	{
		FileUtils.writeTextFile(mApp, "503,506", "favorites1001.txt");
		LiveTrackerActivity live = open(LiveTrackerActivity.class, trackFavourites(openResults("City Marathon"), "Sofia Berg", "View map"));
		assertEquals(View.VISIBLE, live.findViewById(R.id.replayContainer).getVisibility());
		View play = live.findViewById(R.id.replayPlayButton);
		assertTrue(TestUtil.waitFor(() -> play.isEnabled() && titles(live.mMap).contains("Sofia Berg")));
		assertEquals(44, live.mMap.getPolylines().get(0).getPoints().size());
		LatLng start = marker(live.mMap, "Sofia Berg").getPosition();

		// Play: the timer moves the runners along the course, and the time and bar follow
		tap(play);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
		SeekBar progress = live.findViewById(R.id.replayProgress);
		assertTrue(progress.getProgress() > 0);
		assertFalse(marker(live.mMap, "Sofia Berg").getPosition().equals(start));
		tap(live.findViewById(R.id.replayPauseButton));
		String paused = ((TextView) live.findViewById(R.id.replayTime)).getText().toString();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(paused, ((TextView) live.findViewById(R.id.replayTime)).getText().toString());
		tap(live.findViewById(R.id.replayFFButton));
		tap(live.findViewById(R.id.replayFFButton));
		assertFalse(live.findViewById(R.id.replayFFButton).isEnabled());
		tap(live.findViewById(R.id.replayFRButton));
		assertTrue(live.findViewById(R.id.replayFFButton).isEnabled());

		// Seek to the finish: the slowest favourite is done
		live.onProgressChanged(progress, 42195, true);
		assertEquals("3:10:45", ((TextView) live.findViewById(R.id.replayTime)).getText().toString());

		// The second half: its part of the route, its timing points and the runners in it
		select((Spinner) live.findViewById(R.id.spinner1), "Second half");
		List<LatLng> half = live.mMap.getPolylines().get(0).getPoints();
		assertEquals(new LatLng(55.72116, 12.48049), half.get(0));
		assertEquals(22, half.size());
		assertTrue(titles(live.mMap).containsAll(Arrays.asList("Water 25 km", "30 km", "Lars Svensson", "Sofia Berg")));
		assertFalse(titles(live.mMap).contains("10 km"));
	}

	//endregion

	//region MapsActivityUL

	@Test
	public void ultimateLiveMapShowsTheSegmentAndItsRunners()
	{
		FileUtils.writeTextFile(mApp, "511,513", "favorites1002.txt");
		// With ultimate live tracking configured (and not live tracking), the favourites button opens MapsActivityUL with these extras
		Intent intent = trackFavourites(openResults("Harbour Half"), "Thomas Becker", "Live tracker").setClass(mApp, MapsActivityUL.class);
		MapsActivityUL ul = open(MapsActivityUL.class, intent);
		GoogleMap map = map(ul);
		assertTrue(TestUtil.waitFor(() -> titles(map).contains("Erik Johansson")));

		// The first runner (at the finish) picks the last segment: its track from the server, its end dots and its km marker
		assertEquals("Back", ((Spinner) ul.findViewById(R.id.spinner1)).getSelectedItem());
		assertEquals(8, map.getPolylines().get(0).getPoints().size());
		assertEquals(2, map.getCircles().size());
		assertTrue(titles(map).contains(null));
		select((Spinner) ul.findViewById(R.id.spinner1), "Turn");
		assertEquals(6, map.getPolylines().get(0).getPoints().size());
		assertEquals(Arrays.asList("Water"), titles(map));

		shadowOf(ul).clickMenuItem(R.id.action_map_or_list);
		String list = TestUtil.texts(ul.findViewById(R.id.listView));
		assertTrue(list.contains("#7: Erik Johansson") && list.contains("1:14:30") && list.contains("#120: Thomas Becker"));
	}

	//endregion

	//region MapsActivity

	@Test
	public void courseMapFromTheDrawerFindsAPlaceAndOpensItsPage()
	{
		MapsActivity map = open(MapsActivity.class, fromDrawer("Course map"));
		assertTrue(TestUtil.waitFor(() -> map.mMap != null && titles(map.mMap).contains("Finish")));

		// map_data.xml's main event: the route and markers of its CSV files, and its overlay
		assertEquals(44, map.mMap.getPolylines().get(0).getPoints().size());
		assertEquals(Arrays.asList("Start", "Water 5 km", "10 km", "Water 15 km", "First aid", "Half marathon", "Water 25 km", "30 km", "Water 35 km", "Finish"), titles(map.mMap));
		assertEquals(1, map.mMap.getGroundOverlays().size());

		tap(find(map.getWindow().getDecorView(), "First half"));
		assertEquals(22, map.mMap.getPolylines().get(0).getPoints().size());
		assertEquals(Arrays.asList("Start", "Water 5 km", "10 km", "Water 15 km", "First aid", "Half marathon"), titles(map.mMap));
		toggleMarkers(map, find(map.getWindow().getDecorView(), "Markers"), "Water");
		assertEquals(Arrays.asList("Start", "10 km", "First aid", "Half marathon"), titles(map.mMap));

		// Search a place and show it
		shadowOf(map).clickMenuItem(R.id.action_search);
		Intent search = started(map, SearchMapActivity.class);
		SearchMapActivity searchMap = open(SearchMapActivity.class, search);
		((TextView) searchMap.findViewById(R.id.searchText)).setText("aid");
		shadowOf(getMainLooper()).idle();
		assertTrue(tapRow(searchMap, "First aid"));
		shadowOf(map).receiveResult(search, Activity.RESULT_OK, shadowOf(searchMap).getResultIntent());
		Marker aid = marker(map.mMap, "First aid");
		assertTrue(aid.isInfoWindowShown());
		assertEquals(aid.getPosition(), map.mMap.getCameraPosition().target);

		// Its info window opens its page in the app's web view
		map.mMap.performInfoWindowClick(aid);
		Intent page = started(map, WebViewActivity.class);
		assertEquals("First aid", page.getStringExtra("dk.jaldedex.title"));
		assertEquals("http://127.0.0.1:8765/page/citymarathon.html", page.getStringExtra("dk.jaldedex.url_string"));
	}

	@Test
	public void mapListOpensTheMapOfTheChosenEvent()
	{
		EventSelectActivity select = open(EventSelectActivity.class, fromDrawer("Choose event"));
		assertTrue(tapRow(select, "Harbour Half"));
		MapBarActivity bar = open(MapBarActivity.class, fromDrawer("Maps"));
		assertTrue(tapRow(bar, "Harbour Half"));
		MapsActivity map = open(MapsActivity.class, started(bar, MapsActivity.class));
		assertTrue(TestUtil.waitFor(() -> map.mMap != null && titles(map.mMap).contains("Finish")));

		assertEquals("Harbour Half", map.getSupportActionBar().getTitle());
		assertEquals(new LatLng(56.1629, 10.2039), map.mMap.getPolylines().get(0).getPoints().get(0));
		assertEquals(Arrays.asList("Start", "Water 5 km", "10 km", "Water 15 km", "Finish"), titles(map.mMap));
	}

	//endregion

	//region Helpers

	private <T extends Activity> T open(Class<T> cls, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		mOpened.add(controller);
		return controller.get();
	}

	/** The intent of the next activity of that class the screen started (permission requests are passed over). */
	private static Intent started(Activity from, Class<?> cls)
	{
		for (Intent intent = shadowOf(from).getNextStartedActivity(); intent != null; intent = shadowOf(from).getNextStartedActivity())
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
				return intent;
		throw new AssertionError("not started: " + cls.getSimpleName());
	}

	/** From the launcher: taps the event and waits for its full event info (with the map data). */
	private ResultActivity openResults(String event)
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
		MainActivity main = open(MainActivity.class, launch);
		assertTrue(TestUtil.waitFor(() -> tapRow(main, event)));
		ResultActivity results = open(ResultActivity.class, started(main, ResultActivity.class));
		assertTrue(TestUtil.waitFor(() -> App.getSelectedEvent().getMapData() != null));
		return results;
	}

	/** The favourites tab's tracker button, once the favourite is listed. */
	private static Intent trackFavourites(ResultActivity results, String favourite, String button)
	{
		((ViewPager) results.findViewById(R.id.pager)).setCurrentItem(1);
		assertTrue(TestUtil.waitFor(() -> find(results.getWindow().getDecorView(), button) != null
				&& find(results.getWindow().getDecorView(), favourite) != null));
		tap(find(results.getWindow().getDecorView(), button));
		return started(results, LiveTrackerActivity.class);
	}

	/** The intent a drawer row gives (the drawer is on the screens it opens). */
	private Intent fromDrawer(String title)
	{
		MapBarActivity host = open(MapBarActivity.class, new Intent().putExtra(BaseDrawerActivity.EXTRA_NAVIGATION_DRAWER, true));
		ListView drawer = host.findViewById(R.id.left_drawer);
		for (int i = 1; i < drawer.getCount(); i++)
			if (((ContentRow) drawer.getItemAtPosition(i)).getTitle().equals(title))
			{
				drawer.performItemClick(null, i, i);
				Intent intent = shadowOf(host).getNextStartedActivity();
				assertNotNull(intent);
				return intent;
			}
		throw new AssertionError("no drawer row " + title);
	}

	/** The markers button's dialog: flips the row's check box and confirms. */
	private static void toggleMarkers(BaseActivity activity, View button, String row)
	{
		tap(button);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MultibleChoiceDialogFragment");
		View title = find(dialog.getDialog().getWindow().getDecorView(), row);
		tap(((ViewGroup) title.getParent()).findViewById(R.id.dialog_list_checkBox));
		tap(dialog.getDialog().findViewById(R.id.ok));
	}

	private static GoogleMap map(MapsActivityUL activity)
	{
		GoogleMap[] map = new GoogleMap[1];
		((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		shadowOf(getMainLooper()).idle();
		return map[0];
	}

	private static List<String> titles(GoogleMap map)
	{
		List<String> titles = new ArrayList<>();
		if (map != null)
			for (Marker marker : map.getMarkers())
				titles.add(marker.getTitle());
		return titles;
	}

	private static Marker marker(GoogleMap map, String title)
	{
		for (Marker marker : map.getMarkers())
			if (title.equals(marker.getTitle()))
				return marker;
		throw new AssertionError("no marker " + title);
	}

	private static void tap(View view)
	{
		view.performClick();
		shadowOf(getMainLooper()).idle();
	}

	private static void select(Spinner spinner, String item)
	{
		for (int i = 0; i < spinner.getCount(); i++)
			if (item.equals(spinner.getItemAtPosition(i)))
			{
				spinner.setSelection(i);
				shadowOf(getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no item " + item);
	}

	/** Taps the list row showing the text. */
	private static boolean tapRow(Activity activity, String text)
	{
		View row = find(activity.getWindow().getDecorView(), text);
		while (row != null && !(row.getParent() instanceof AdapterView))
			row = row.getParent() instanceof View ? (View) row.getParent() : null;
		if (row == null)
			return false;
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		shadowOf(getMainLooper()).idle();
		return true;
	}

	private static View find(View view, String text)
	{
		if (view == null || view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	//endregion
}
