package dk.jaldedex.common.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.helpers.FileUtils;
import dk.jaldedex.lib.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screens, each opened from its place in the app, against the local server. */
@Config(qualifiers = "h900dp")
public class MapsTest extends AppTestCase
{
	private final Application mApp = RuntimeEnvironment.getApplication();

	//region LiveTrackerActivity

	@Test
	public void liveTrackerShowsFavouritesAndFrontRunnersOnMapAndList()
	{
		FileUtils.writeTextFile(mApp, "511,513,514", "favorites1002.txt");
		LiveTrackerActivity live = start(LiveTrackerActivity.class, trackFavourites(openResults("Harbour Half"), "Thomas Becker", "Live tracker")).get();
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

		// The timer reloads the favourites from the server; the list grows and he is still followed
		FileUtils.writeTextFile(mApp, "511,512,513,514", "favorites1002.txt");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(TestUtil.waitFor(() -> titles(live.mMap).contains("Ida Karlsson")));
		assertEquals("120 - Thomas Becker", ((Spinner) live.findViewById(R.id.spinner2)).getSelectedItem());
		assertEquals(15f, live.mMap.getCameraPosition().zoom, 0.01);

		// The markers dialog adds the start; the favourites and front runners stay, and the choice is kept
		toggleMarkers(live, live.findViewById(R.id.markers_select_button), "Start");
		assertTrue(TestUtil.waitFor(() -> titles(live.mMap).containsAll(Arrays.asList("Start", "Water 5 km", "Leading man", "Thomas Becker"))));
		assertEquals(1024 | 128 | 64 | 32 | 4, App.getAppSharedPreferences().getInt("dk.jaldedex.tracker_markersV3", 0));
	}

	@Test
	public void liveTrackerShowsOneRunnerAndTheUserLocation()
	{
		ResultActivity results = openResults("City Marathon");
		assertTrue(TestUtil.waitFor(() -> TestUtil.tapRow(results, "Anna Hansen")));
		ParticipantActivity participant = start(ParticipantActivity.class, TestUtil.started(results, ParticipantActivity.class)).get();
		assertTrue(TestUtil.waitFor(() -> TestUtil.texts(participant.getWindow().getDecorView()).contains("Run CPH")));
		shadowOf(participant).clickMenuItem(R.id.action_map);
		LiveTrackerActivity live = start(LiveTrackerActivity.class, TestUtil.started(participant, LiveTrackerActivity.class)).get();
		assertTrue(TestUtil.waitFor(() -> titles(live.mMap).contains("Anna Hansen")));

		// Only her; the timing point shows her time there, and there is no marker choice
		assertEquals(Arrays.asList("Water 5 km", "10 km", "Water 15 km", "Half marathon", "Water 25 km", "30 km", "Water 35 km", "Anna Hansen"), titles(live.mMap));
		assertTrue(marker(live.mMap, "10 km").getSnippet().contains("38:50"));
		assertEquals(View.INVISIBLE, live.findViewById(R.id.markers_select_button).getVisibility());

		// The location button shows where the user is and fits the camera to him and the runner
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		tap(live.findViewById(R.id.user_location_button));
		TestUtil.simulateLocation(55.9000, 12.5500);
		assertTrue(TestUtil.waitFor(() -> titles(live.mMap).contains("My Location")));
		assertEquals(55.9000, marker(live.mMap, "My Location").getPosition().latitude, 1e-6);
		assertTrue(live.mMap.getCameraPosition().target.latitude > 55.72);
	}

	@Test
	public void liveTrackerReplaysAFinishedRaceBySection()
	{
		FileUtils.writeTextFile(mApp, "503,506", "favorites1001.txt");
		LiveTrackerActivity live = start(LiveTrackerActivity.class, trackFavourites(openResults("City Marathon"), "Sofia Berg", "View map")).get();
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
		MapsActivityUL ul = start(MapsActivityUL.class, intent).get();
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

	@Test
	public void ultimateLiveListShowsARunnerOfATwoSegmentCourse()
	{
		FileUtils.writeTextFile(mApp, "506", "favorites1001.txt");
		Intent intent = trackFavourites(openResults("City Marathon"), "Sofia Berg", "View map").setClass(mApp, MapsActivityUL.class);
		MapsActivityUL ul = start(MapsActivityUL.class, intent).get();
		assertTrue(TestUtil.waitFor(() -> titles(map(ul)).contains("Sofia Berg")));
		shadowOf(ul).clickMenuItem(R.id.action_map_or_list);
		String list = TestUtil.texts(ul.findViewById(R.id.listView));
		assertTrue(list, list.contains("Sofia Berg"));
	}

	//endregion

	//region MapsActivity

	@Test
	public void courseMapFromTheDrawerFindsAPlaceAndOpensItsPage()
	{
		MapsActivity map = start(MapsActivity.class, TestUtil.drawerRow("map")).get();
		assertTrue(TestUtil.waitFor(() -> map.mMap != null && titles(map.mMap).contains("Finish")));

		// map_data.xml's main event: the route and markers of its CSV files, and its overlay
		assertEquals(44, map.mMap.getPolylines().get(0).getPoints().size());
		assertEquals(Arrays.asList("Start", "Water 5 km", "10 km", "Water 15 km", "First aid", "Half marathon", "Water 25 km", "30 km", "Water 35 km", "Finish"), titles(map.mMap));
		assertEquals(1, map.mMap.getGroundOverlays().size());

		tap(TestUtil.find(map.getWindow().getDecorView(), "First half"));
		assertEquals(22, map.mMap.getPolylines().get(0).getPoints().size());
		assertEquals(Arrays.asList("Start", "Water 5 km", "10 km", "Water 15 km", "First aid", "Half marathon"), titles(map.mMap));
		toggleMarkers(map, TestUtil.find(map.getWindow().getDecorView(), "Markers"), "Water");
		assertEquals(Arrays.asList("Start", "10 km", "First aid", "Half marathon"), titles(map.mMap));

		// Search a place and show it
		shadowOf(map).clickMenuItem(R.id.action_search);
		Intent search = TestUtil.started(map, SearchMapActivity.class);
		SearchMapActivity searchMap = start(SearchMapActivity.class, search).get();
		((TextView) searchMap.findViewById(R.id.searchText)).setText("aid");
		shadowOf(getMainLooper()).idle();
		assertTrue(TestUtil.tapRow(searchMap, "First aid"));
		shadowOf(map).receiveResult(search, Activity.RESULT_OK, shadowOf(searchMap).getResultIntent());
		Marker aid = marker(map.mMap, "First aid");
		assertTrue(aid.isInfoWindowShown());
		assertEquals(aid.getPosition(), map.mMap.getCameraPosition().target);

		// Its info window opens its page in the app's web view
		map.mMap.performInfoWindowClick(aid);
		Intent page = TestUtil.started(map, WebViewActivity.class);
		assertEquals("First aid", page.getStringExtra("dk.jaldedex.title"));
		assertEquals("http://127.0.0.1:8765/page/citymarathon.html", page.getStringExtra("dk.jaldedex.url_string"));

		// the marker choice is kept for the next visit
		MapsActivity again = start(MapsActivity.class, TestUtil.drawerRow("map")).get();
		assertTrue(TestUtil.waitFor(() -> again.mMap != null && titles(again.mMap).contains("Half marathon")));
		assertFalse(titles(again.mMap).toString(), titles(again.mMap).contains("Water 5 km"));
	}

	@Test
	public void mapListOpensTheMapOfTheChosenEvent()
	{
		EventSelectActivity select = start(EventSelectActivity.class, TestUtil.drawerRow("event_select")).get();
		assertTrue(TestUtil.tapRow(select, "Harbour Half"));
		MapBarActivity bar = start(MapBarActivity.class, TestUtil.drawerRow("map_select")).get();
		assertTrue(TestUtil.tapRow(bar, "Harbour Half"));
		MapsActivity map = start(MapsActivity.class, TestUtil.started(bar, MapsActivity.class)).get();
		assertTrue(TestUtil.waitFor(() -> map.mMap != null && titles(map.mMap).contains("Finish")));

		assertEquals("Harbour Half", map.getSupportActionBar().getTitle());
		assertEquals(new LatLng(56.1629, 10.2039), map.mMap.getPolylines().get(0).getPoints().get(0));
		assertEquals(Arrays.asList("Start", "Water 5 km", "10 km", "Water 15 km", "Finish"), titles(map.mMap));
	}

	//endregion

	//region Helpers

	/** From the launcher: the event's results, once its full event info (with the map data) is in. */
	private ResultActivity openResults(String event)
	{
		ResultActivity results = openEvent(event);
		assertTrue(TestUtil.waitFor(() -> App.getSelectedEvent().getMapData() != null));
		return results;
	}

	/** The favourites tab's tracker button, once the favourite is listed in that tab (the leaderboard beside it may list him first). */
	private static Intent trackFavourites(ResultActivity results, String favourite, String button)
	{
		((ViewPager) results.findViewById(R.id.pager)).setCurrentItem(1);
		View tab = results.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
		assertTrue(TestUtil.waitFor(() -> TestUtil.find(tab, button) != null && TestUtil.find(tab, favourite) != null));
		tap(TestUtil.find(tab, button));
		return TestUtil.started(results, LiveTrackerActivity.class);
	}

	/** The markers button's dialog: flips the row's check box and confirms. */
	private static void toggleMarkers(BaseActivity activity, View button, String row)
	{
		tap(button);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MultibleChoiceDialogFragment");
		View title = TestUtil.find(dialog.getDialog().getWindow().getDecorView(), row);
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

	//endregion
}
