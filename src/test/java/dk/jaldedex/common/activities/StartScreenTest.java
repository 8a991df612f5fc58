/*
 * Each test builds the start screen through launch. Launch keeps the ActivityController in
 * mController so that tests can later pause, restart or recreate the same activity. Once the
 * loaders go quiet, launch drops a pending permission request. Event lists are compared as one
 * joined title string, where an empty tab gives "". Started intents are flattened by describe into
 * sorted, readable lines, so that every drawer row can be checked in one comparison. App's test
 * mode is static state, which is why it is switched off after each test.
 */
package dk.jaldedex.common.activities;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.athletetracker.MainActivity;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventInfo;
import dk.jaldedex.lib.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen: the launcher's three event tabs, its menus, the event search, the drawer and the offline notice. */
public class StartScreenTest extends AppTestCase
{
	/**
	 * Set by launch. It lets tests drive the lifecycle of the launched activity: pause, stop,
	 * restart, resume and recreate.
	 */
	private ActivityController<MainActivity> mController;

	@After
	public void leaveTestMode()
	{
		// Test mode lives in App's static state and would otherwise carry over into the next test.
		App.setTestMode(false);
	}

	/** Opens the launcher as the launcher icon does, and waits for its loads. */
	private MainActivity launch()
	{
		mController = start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		MainActivity activity = mController.get();
		// No running loaders is taken as the sign that the first loads have finished.
		assertTrue(TestUtil.waitFor(() -> !activity.getSupportLoaderManager().hasRunningLoaders()));
		// Without the location permission the first start asks for it
		Intent asked = shadowOf(activity).peekNextStartedActivity();
		// The intent is only peeked first. It is consumed only when it is the permission request,
		// so any other started intent stays for the test to read.
		if (asked != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction()))
			shadowOf(activity).getNextStartedActivity();
		return activity;
	}

	/** The event list of one tab. */
	private static StickyListHeadersListView tab(MainActivity activity, int position)
	{
		ViewPager pager = activity.findViewById(R.id.pager);
		// FragmentPagerAdapter tags each page's fragment with its position
		ULEventsFragment fragment = (ULEventsFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
		return fragment.getView().findViewById(R.id.list);
	}

	private static String titles(StickyListHeadersListView list)
	{
		List<String> titles = new ArrayList<>();
		// Titles are kept in adapter order, so an assertion also checks the list's ordering.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((EventData) list.getAdapter().getItem(i)).getTitle());
		return String.join(", ", titles);
	}

	private static void tap(StickyListHeadersListView list, int position)
	{
		// The item position doubles as the id, and the click goes to the ListView wrapped inside
		// the sticky-header list.
		list.getWrappedList().performItemClick(null, position, position);
	}

	private static String describe(Intent intent)
	{
		// An explicit intent is named by its class with the package prefix cut, for example
		// dk.jaldedex.common.activities.SettingsActivity becomes
		// common.activities.SettingsActivity. An implicit one is named by its action plus its
		// data, if any.
		String text = intent.getComponent() != null ? intent.getComponent().getClassName().replace("dk.jaldedex.", "")
				: intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "");
		// A chooser is described through the intent it wraps, recursively, and the chooser's own
		// extras are not listed.
		if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
			return "chooser of " + describe((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
		Bundle extras = intent.getExtras();
		// Keys are sorted before the prefix is cut, so the line does not depend on Bundle order.
		// For example, android.intent.extra.TITLE sorts before dk.jaldedex.navigation.drawer,
		// which is why TITLE comes first in each expected line.
		if (extras != null)
			for (String key : new TreeSet<>(extras.keySet()))
			{
				Object value = extras.get(key);
				// A String array prints its elements through Arrays.toString, so an address list
				// reads as [a, b] rather than an array reference.
				text += " " + key.replace("android.intent.extra.", "") + "=" + (value instanceof String[] ? Arrays.toString((String[]) value) : value);
			}
		return text;
	}

	@Test
	public void resultsTabShowsTheServersEventsFilteredByNationAndATapOpensResults()
	{
		MainActivity activity = launch();
		// Without a location the launcher opens on the results tab; near me stays empty
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("", titles(tab(activity, 0)));
		StickyListHeadersListView list = tab(activity, 1);
		assertEquals("Harbour Half, City Marathon", titles(list));
		assertTrue(TestUtil.texts(list).contains("Running, Aarhus"));

		// The nation spinner and the pull layout sit two levels above the list, inside the tab's
		// own layout.
		Spinner nations = ((View) list.getParent().getParent()).findViewById(R.id.spinner1);
		// Three entries means All countries plus two nations.
		assertEquals(3, nations.getCount());
		assertEquals("All countries", nations.getItemAtPosition(0));
		assertEquals("Sweden (SWE)", nations.getItemAtPosition(2));
		nations.setSelection(2);
		// Idling delivers the selection so that the list is filtered before it is read.
		shadowOf(getMainLooper()).idle();
		assertEquals("Harbour Half", titles(list));
		// a pull reloads the events and keeps the chosen country
		PullToRefreshLayout pull = ((View) list.getParent().getParent()).findViewById(R.id.ptr_layout);
		// The drag runs from y = 10 to 10 plus the layout height, which is enough to start a
		// refresh.
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 10 + pull.getHeight(), 0));
		assertTrue(TestUtil.waitFor(() -> !pull.isRefreshing()));
		assertEquals("Harbour Half", titles(list));
		// The spinner still sits at position 2 after the reload, so the filter is reapplied and
		// not reset.
		assertEquals(2, nations.getSelectedItemPosition());

		tap(list, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
		// The only row left after filtering is event 1002, and tapping it makes that event App's
		// selected event.
		assertEquals(1002, App.getSelectedEvent().getEventId());
		// App's event info holds 1 event, matching the single row on screen.
		assertEquals(1, App.getEventInfo().getEvents().size());

		// Turning the device builds the same screen again
		mController.recreate();
		assertFalse(mController.get().isFinishing());
		// Rebuilding starts no activity, so neither a results screen nor a permission request is
		// repeated.
		assertNull(shadowOf(mController.get()).getNextStartedActivity());
	}

	@Test
	public void registrationTabLoadsWhenShownAndATapOpensTheEntryPage()
	{
		MainActivity activity = launch();
		// Loaded only once the tab is shown
		assertEquals("", titles(tab(activity, 2)));
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		// The tab fills only after it becomes the current page, so the test polls for the title.
		assertTrue(TestUtil.waitFor(() -> titles(tab(activity, 2)).equals("Night Run")));

		tap(tab(activity, 2), 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		// A registration row opens the event's entry page in a browser via ACTION_VIEW, with the
		// event id 1003 as the last path segment.
		assertEquals("http://127.0.0.1:8765/entry/1003", next.getDataString());

		// The search on this tab searches the registration list
		shadowOf(activity).clickMenuItem(R.id.action_search);
		// The search receives the registration tab's events as the event_list extra, and its first
		// event is 1003.
		EventInfo searched = shadowOf(activity).getNextStartedActivity().getParcelableExtra("dk.jaldedex.event_list");
		assertEquals(1003, searched.getEvents().get(0).getEventId());
	}

	@Test
	public void nearMeTabListsTheEventsAroundTheDevice()
	{
		Application application = RuntimeEnvironment.getApplication();
		// Granting both location permissions stops launch from meeting a permission request and
		// lets the near-me tab use the simulated position.
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Esbjerg: 130 km from the Harbour Half in Aarhus, 260 km from the City Marathon in Copenhagen
		TestUtil.simulateLocation(55.4765, 8.4594);

		MainActivity activity = launch();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
		shadowOf(getMainLooper()).idle();
		// Only the event at 130 km is listed in the near-me tab, not the one at 260 km, while the
		// results tab still shows both.
		assertEquals("Harbour Half", titles(tab(activity, 0)));
		assertEquals("Harbour Half, City Marathon", titles(tab(activity, 1)));
	}

	@Test
	public void pullToRefreshAndTheRefreshMenuReloadTheList()
	{
		MainActivity activity = launch();
		// Test mode (demo events) is read when the list is fetched again
		App.setTestMode(true);
		// The list's parent is the tab's pull layout, which receives the drag.
		View layout = (View) tab(activity, 1).getParent();
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 10 + layout.getHeight(), 0));
		// Each load builds the pages anew
		assertTrue(TestUtil.waitFor(() -> titles(tab(activity, 1)).equals("USS Demo Event (9999996), USS Demo Event (9999998), USS Demo Event (9999999), Harbour Half, City Marathon")));

		// The three demo events are listed before the real ones, in ascending id order.
		App.setTestMode(false);
		// The refresh menu item reloads with test mode now off, so the demo events drop out again.
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		assertTrue(TestUtil.waitFor(() -> titles(tab(activity, 1)).equals("Harbour Half, City Marathon")));
	}

	@Test
	public void testModeSwitchedInAnotherScreenAddsTheDemoEvents()
	{
		MainActivity activity = launch();
		mController.pause().stop();
		App.setTestMode(true);
		// Test mode, changed while the launcher is stopped, is picked up on resume, and the list
		// then gains the demo events.
		mController.restart().start().resume();
		assertTrue(TestUtil.waitFor(() -> titles(tab(activity, 1)).equals("USS Demo Event (9999996), USS Demo Event (9999998), USS Demo Event (9999999), Harbour Half, City Marathon")));
		// In test mode the title bar reads TEST MODE in place of the usual title.
		assertEquals("TEST MODE", activity.getSupportActionBar().getTitle());
	}

	@Test
	public void eventSearchNarrowsTheListByTitleWords()
	{
		MainActivity launcher = launch();
		shadowOf(launcher).clickMenuItem(R.id.action_search);
		ULSearchEventActivity activity = start(ULSearchEventActivity.class, shadowOf(launcher).getNextStartedActivity()).get();
		assertEquals("Search events", activity.getSupportActionBar().getTitle());
		EditText text = activity.findViewById(R.id.searchText);
		StickyListHeadersListView list = activity.findViewById(R.id.list);

		// A title matches from its start or from the start of a word, ignoring case
		text.setText("HALF");
		// HALF matches the start of the word Half regardless of case.
		assertEquals("Harbour Half", titles(list));
		text.setText("arathon");
		// arathon sits inside a word, so it matches no title.
		assertEquals("", titles(list));
		text.setText("");
		// An explicit search with empty text also leaves the list empty.
		activity.onSearchButtonClick(null);
		// An empty search lists nothing
		assertEquals("", titles(list));

		// city matches the City Marathon at the start of its title, so tapping row 0 selects event
		// 1001.
		text.setText("city");
		tap(list, 0);
		assertEquals(ResultActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1001, App.getSelectedEvent().getEventId());
	}

	@Test
	public void drawerRowsAndTheSettingsMenuOpenTheirScreens()
	{
		// The app's root carries the drawer and stays open underneath the screens it opens
		MainActivity activity = launch();
		ListView rows = activity.findViewById(R.id.left_drawer);
		List<String> opened = new ArrayList<>();
		// Row 0 is skipped. Each row from 1 onward is clicked once, and the intent it starts is
		// recorded in row order.
		for (int i = 1; i < rows.getAdapter().getCount(); i++)
		{
			rows.performItemClick(null, i, i);
			opened.add(describe(shadowOf(activity).getNextStartedActivity()));
		}
		assertFalse(activity.isFinishing());
		// Every screen opened from the drawer carries this flag, appended after its sorted extras.
		String drawer = " dk.jaldedex.navigation.drawer=true";
		assertEquals(String.join("\n",
				"athletetracker.MainActivity TITLE=Overview" + drawer,
				"common.activities.ResultActivity TITLE=Results" + drawer,
				"common.activities.EventBarActivity TITLE=Events" + drawer,
				"common.activities.EventSelectActivity TITLE=Choose event" + drawer,
				"common.activities.ProgramActivity TITLE=Training" + drawer + " program.xml=training.xml screen_id=training",
				"common.activities.ProgramActivity TITLE=Schedule" + drawer + " program.xml=program.xml screen_id=schedule",
				"common.activities.PostActivity TITLE=Race news" + drawer + " post.xml=post.xml",
				"common.activities.InfoActivity TITLE=Information" + drawer + " info.xml=info.xml",
				"common.activities.InfoBarActivity TITLE=Practical info" + drawer + " info.xml=info.xml",
				"common.activities.NewsActivity TITLE=News" + drawer,
				"common.activities.ImageShareActivity TITLE=Share a photo dk.jaldedex.extra_share_type=200" + drawer,
				"common.activities.SocialActivity TITLE=Social media" + drawer,
				"common.activities.VideoActivity TITLE=Videos" + drawer,
				"common.activities.PaceActivity TITLE=Pace calculator" + drawer,
				"common.activities.MapsActivity TITLE=Course map" + drawer,
				"common.activities.MapBarActivity TITLE=Maps" + drawer,
				"common.activities.MapsActivity TITLE=Offline map" + drawer + " enable_offline_map=true",
				"android.intent.action.VIEW http://127.0.0.1:8765/page/about.html",
				"common.activities.WebViewActivity TITLE=About us dk.jaldedex.config=internal" + drawer + " dk.jaldedex.title=About us dk.jaldedex.url_string=http://127.0.0.1:8765/page/about.html",
				"chooser of android.intent.action.SEND SUBJECT=AthleteTRACKER TEXT=Follow the City Marathon, the Harbour Half and the Night Run live with this app.\r\nhttp://127.0.0.1:8765/page/about.html",
				"common.activities.SettingsActivity",
				"chooser of android.intent.action.SEND EMAIL=[info@example.com, support@example.com] HTML_TEXT="),
				String.join("\n", opened).replaceAll("HTML_TEXT=(?s).*", "HTML_TEXT="));
		// The settings menu item opens SettingsActivity directly, not through the drawer.
		shadowOf(activity).clickMenuItem(R.id.action_prefs);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineNoticeShowsItsStringsAndChoiceRowsShowTheirIcons()
	{
		// Setting the active network to null makes the app see no connection before launch.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity activity = launch();
		// Offline: the start screen tells so, and so does its search
		DialogFragment notice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment");
		// texts lists each text on its own line, so the title, message and button label each end
		// with a newline.
		assertEquals("No network connection\nNo internet connection was found. Please check your network settings and try again.\nOK\n", TestUtil.texts(notice.getView()));
		notice.getView().findViewById(R.id.ok).performClick();
		shadowOf(getMainLooper()).idle();
		// OK dismisses the notice, removing its fragment once the looper has run.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment"));
		shadowOf(activity).clickMenuItem(R.id.action_search);
		shadowOf(getMainLooper()).idle();
		// Searching while offline shows the notice again instead of starting the search screen.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment") != null);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Single choice: rows with and without an icon
		SingleChoiceDialogFragment.showDialog(activity.getSupportFragmentManager(), "Markers", new String[] { "Water", "Medic" }, new int[] { R.drawable.map_pin7, 0 });
		// An icon id of 0 gives a row without an icon, which the Medic row shows below.
		shadowOf(getMainLooper()).idle();
		DialogFragment single = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SingleChoiceDialogFragment");
		ListView items = single.getView().findViewById(R.id.choiceList);
		// The rows are built straight from the adapter, so no layout pass is needed to inspect
		// them.
		View medic = items.getAdapter().getView(1, null, items);
		assertEquals("Medic\n", TestUtil.texts(medic));
		// The image view is hidden for a row without an icon, and visible for the Water row, which
		// has one.
		assertEquals(View.GONE, medic.findViewById(R.id.dialog_list_image).getVisibility());
		assertEquals(View.VISIBLE, items.getAdapter().getView(0, null, items).findViewById(R.id.dialog_list_image).getVisibility());
	}
}
