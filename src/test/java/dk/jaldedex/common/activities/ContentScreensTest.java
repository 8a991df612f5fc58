/*
 * Opens each content screen with the intent its drawer row produces (TestUtil.drawerRow) and
 * checks the texts it shows and the intents its rows start. Screens run against the server's test
 * config, and the selected event that some screens set is static App state, reset after each test.
 * Web views are driven through their shadow clients, since Robolectric loads no pages.
 */
package dk.jaldedex.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.helpers.FileUtils;
import dk.jaldedex.lib.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static dk.jaldedex.TestUtil.drawerRow;
import static dk.jaldedex.TestUtil.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The content screens the drawer opens: events, event choice, schedule/training, posts, info, web views; news, social and video on a broken config. */
public class ContentScreensTest extends AppTestCase
{
	/**
	 * Both the id and the event object are cleared so that a pick made by one test cannot change
	 * the schedule or results another test sees.
	 */
	@After
	public void clearSelectedEvent()
	{
		App.setSelectedEventId(0);
		App.setSelectedEvent(null);
	}

	private static String texts(Activity activity)
	{
		return TestUtil.texts(activity.getWindow().getDecorView());
	}

	/**
	 * Consumes the next started intent, so successive calls return successive starts.
	 */
	private static Intent next(Activity activity)
	{
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void newsSocialAndVideoCloseWhenTheirDownloadedConfigIsBroken()
	{
		// the app has run before, so its stored config files are kept; these were cut off
		App.reloadConfigData();
		for (String file : new String[] {"news.xml", "social.xml", "video.xml"})
			FileUtils.writeTextFile(RuntimeEnvironment.getApplication(), "<Content><Language", file);
		// Each screen must finish itself when its config cannot be parsed, instead of showing an
		// empty list.
		assertTrue(start(NewsActivity.class, drawerRow("news")).get().isFinishing());
		assertTrue(start(SocialActivity.class, drawerRow("social")).get().isFinishing());
		assertTrue(start(VideoActivity.class, drawerRow("media")).get().isFinishing());
	}

	@Test
	public void eventBarListsEventsAndOpensTheTappedOnesResults()
	{
		EventBarActivity c = start(EventBarActivity.class, drawerRow("event_bar")).get();
		String t = texts(c);
		assertTrue(t, t.contains("Events") && t.contains("City Marathon") && t.contains("Harbour Half") && t.contains("Night Run"));

		// Position 1 is the second event, Harbour Half, so its results open titled by it and event
		// 1002 becomes the selected one.
		tap((ListView) c.findViewById(R.id.list), 1);
		Intent results = next(c);
		assertEquals(ResultActivity.class.getName(), results.getComponent().getClassName());
		assertEquals("Harbour Half", results.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals(1002, App.getSelectedEvent().getEventId());
	}

	@Test
	public void eventSelectPickSetsTheEventWhoseScheduleIsShown()
	{
		EventSelectActivity c = start(EventSelectActivity.class, drawerRow("event_select")).get();
		String t = texts(c);
		assertTrue(t, t.contains("Choose event") && t.contains("City Marathon") && t.contains("Night Run"));
		// Picking position 0 selects City Marathon, id 1001, and closes the choice screen.
		tap((ListView) c.findViewById(R.id.list), 0);
		assertTrue(c.isFinishing());
		assertEquals(1001, App.getSelectedEventId());

		// program_data has a language "en-1001" for that event, found before plain "en"
		ProgramActivity p = start(ProgramActivity.class, drawerRow("schedule")).get();
		t = texts(p);
		// The event-specific language replaces plain en, so the generic expo row must be absent.
		assertTrue(t, t.contains("Bag drop opens") && !t.contains("Race expo opens"));
	}

	@Test
	public void scheduleShowsItsGroupsAsTabsAndRowsOpenTheirPage()
	{
		ProgramActivity c = start(ProgramActivity.class, drawerRow("schedule")).get();
		String t = texts(c);
		assertTrue(t, t.contains("Race weekend") && t.contains("Coming races") && t.contains("Saturday") && t.contains("Race expo opens") && t.contains("10:00"));
		// The first fragment holds the first tab's list.
		List<Fragment> pages = c.getSupportFragmentManager().getFragments();
		// The sticky-header list is not an AdapterView, so tap works on the ListView it wraps.
		tap(((StickyListHeadersListView) pages.get(0).getView().findViewById(R.id.list)).getWrappedList(), 0);
		Intent page = next(c);
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("Race expo opens", page.getStringExtra("dk.jaldedex.title"));
		assertEquals("http://127.0.0.1:8765/page/citymarathon.html", page.getStringExtra("dk.jaldedex.url_string"));
	}

	@Test
	public void postRowsOpenWebViewVideoViewOrBrowserByTheirExtra()
	{
		PostActivity c = start(PostActivity.class, drawerRow("post")).get();
		String t = texts(c);
		assertTrue(t, t.contains("Race news") && t.contains("From the race office") && t.contains("Marathon and 10 km through the streets of Copenhagen.") && t.contains("Finish line video"));
		ListView list = ((StickyListHeadersListView) c.findViewById(R.id.list)).getWrappedList();

		// Rows 0, 1 and 2 each carry a different extra, leading to the web view, the video web
		// view and the external browser in turn.
		tap(list, 0);
		Intent web = next(c);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8765/page/citymarathon.html", web.getStringExtra("dk.jaldedex.url_string"));
		assertEquals("internal", web.getStringExtra("dk.jaldedex.config"));
		// no caller hands PostActivity a base url: the web view takes the row's own host
		assertNull(web.getStringExtra("dk.jaldedex.base_url"));

		tap(list, 1);
		Intent video = next(c);
		assertEquals(VideoWebViewActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("Finish line video", video.getStringExtra("dk.jaldedex.title"));

		tap(list, 2);
		Intent browser = next(c);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:8765/page/nightrun.html", browser.getDataString());
	}

	@Test
	public void infoListsSectionsUnderTheirHeadersAndOpensRows()
	{
		InfoActivity c = start(InfoActivity.class, drawerRow("info")).get();
		String t = texts(c);
		assertTrue(t, t.contains("Information") && t.contains("Races") && t.contains("City Marathon") && t.contains("More") && t.contains("Finish line video"));
		// Position 3 in the wrapped list is the video row, which opens its mp4 URL in the video
		// web view.
		tap(((StickyListHeadersListView) c.findViewById(R.id.list)).getWrappedList(), 3);
		Intent video = next(c);
		assertEquals(VideoWebViewActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8765/video/finish.mp4", video.getStringExtra("dk.jaldedex.url_string"));
	}

	@Test
	public void infoBarListsRowsAndOpensThem()
	{
		InfoBarActivity c = start(InfoBarActivity.class, drawerRow("info_bar")).get();
		String t = texts(c);
		assertTrue(t, t.contains("Practical info") && t.contains("Harbour Half") && t.contains("About us"));
		ListView list = c.findViewById(R.id.list);
		// Row 1 opens inside the app, while row 2 leaves it as a view intent carrying its page
		// URL.
		tap(list, 1);
		Intent web = next(c);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("Harbour Half", web.getStringExtra("dk.jaldedex.title"));
		assertEquals("http://127.0.0.1:8765/page/harbourhalf.html", web.getStringExtra("dk.jaldedex.url_string"));
		tap(list, 2);
		assertEquals("http://127.0.0.1:8765/page/nightrun.html", next(c).getDataString());
	}

	@Test
	public void webViewLoadsTheRowsUrlAndShowsItsTitleWhenLoaded()
	{
		WebViewActivity c = start(WebViewActivity.class, drawerRow("webview")).get();
		WebView webView = c.findViewById(R.id.webView);
		assertEquals("http://127.0.0.1:8765/page/about.html", shadowOf(webView).getLastLoadedUrl());
		// The title reads Loading… until the page reports full progress.
		assertEquals("Loading…", String.valueOf(c.getSupportActionBar().getTitle()));
		// Robolectric loads nothing, so progress 100 is delivered by hand to the chrome client.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals("About us", String.valueOf(c.getSupportActionBar().getTitle()));
	}

	@Test
	public void webViewKeepsLinksOfItsHostInsideWithTheUrlParameterAndOthersInsideWhenInternal()
	{
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("dk.jaldedex.title", "About us")
				.putExtra("dk.jaldedex.url_string", "http://127.0.0.1:8765/page/about.html")
				.putExtra("dk.jaldedex.config", "internal,urlpar:app=1");
		WebViewActivity c = start(WebViewActivity.class, intent).get();
		WebView webView = c.findViewById(R.id.webView);
		android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8765/page/results.html"));
		// For a URL with no query the parameter is joined with ?, and after an existing query with
		// &, as the next pair shows.
		assertEquals("http://127.0.0.1:8765/page/results.html?app=1", shadowOf(webView).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8765/entry/1001?x=2"));
		assertEquals("http://127.0.0.1:8765/entry/1001?x=2&app=1", shadowOf(webView).getLastLoadedUrl());
		// false lets the WebView load the link itself, so other hosts and mailto links are not
		// reloaded with the parameter.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.org/news"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));

		// inline HTML (as the news list hands it on) is loaded as data, without the network check
		intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("dk.jaldedex.title", "Race day").putExtra("dk.jaldedex.html_string", "<p>Start at 9</p>");
		c = start(WebViewActivity.class, intent).get();
		// Inline HTML goes through loadDataWithBaseURL, whose data must be the string handed in.
		assertEquals("<p>Start at 9</p>", shadowOf((WebView) c.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void videoWebViewLoadsThePostsVideoAndBackLeavesFullscreenFirst()
	{
		PostActivity post = start(PostActivity.class, drawerRow("post")).get();
		tap(((StickyListHeadersListView) post.findViewById(R.id.list)).getWrappedList(), 1);
		Intent intent = next(post);

		VideoWebViewActivity a = start(VideoWebViewActivity.class, intent).get();
		WebView webView = a.findViewById(R.id.webView);
		assertEquals("http://127.0.0.1:8765/video/finish.mp4", shadowOf(webView).getLastLoadedUrl());

		// An array lets the callback lambda record that the custom view was hidden.
		boolean[] hidden = new boolean[1];
		android.view.View video = new android.view.View(a);
		// Entering fullscreen hides the normal layout, moves the video view into the video layout
		// and hides the action bar.
		shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
		assertEquals(android.view.View.INVISIBLE, a.findViewById(R.id.nonVideoLayout).getVisibility());
		assertEquals(a.findViewById(R.id.videoLayout), video.getParent());
		assertFalse(a.getSupportActionBar().isShowing());

		// Back first leaves fullscreen through the custom view callback and restores the layout,
		// without finishing the activity.
		a.onBackPressed();
		assertTrue(hidden[0]);
		assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.nonVideoLayout).getVisibility());
		assertNull(video.getParent());
		assertTrue(a.getSupportActionBar().isShowing());
		assertFalse(a.isFinishing());
	}
}
