/*
 * Starts the shared event-list, event-search, video-list and video-detail screens directly with
 * the intents each needs. Each test checks that its screen fills from the test server or from the
 * data handed over.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Test;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.common.data.EventInfo;
import dk.jaldedex.lib.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screens of the shared code that this app never starts: each opens when started with its extras. */
public class UnstartedScreensTest extends AppTestCase
{
	@Test
	public void eventListLoadsAndSearchesTheServersEvents()
	{
		// A null intent is enough; the list loads the events from the server.
		EventListActivity list = start(EventListActivity.class, null).get();
		assertTrue(TestUtil.waitFor(() -> TestUtil.texts(list.findViewById(R.id.list)).contains("City Marathon")));

		shadowOf(list).clickMenuItem(R.id.action_search);
		Intent search = TestUtil.started(list, SearchEventListActivity.class);
		// The search screen receives the whole loaded event list as a parcelable extra, so it must
		// hold more than one event.
		assertTrue(search.<EventInfo>getParcelableExtra("dk.jaldedex.event_list").getEvents().size() > 1);

		SearchEventListActivity searcher = start(SearchEventListActivity.class, search).get();
		((EditText) searcher.findViewById(R.id.searchText)).setText("harbour");
		ListAdapter found = ((StickyListHeadersListView) searcher.findViewById(R.id.list)).getAdapter();
		// The adapter is taken once and then waited on, since filtering on the typed text updates
		// its count later.
		assertTrue(TestUtil.waitFor(() -> found.getCount() == 1));
	}

	@Test
	public void videoListAndDetails()
	{
		VideoListActivity videos = start(VideoListActivity.class, null).get();
		ListAdapter rows = ((StickyListHeadersListView) videos.findViewById(R.id.list)).getAdapter();
		assertTrue(rows.getCount() > 0);

		// The first row is passed as the detail extra; the cast is needed because getItem returns
		// Object.
		Intent intent = new Intent().putExtra(VideoDetailActivity.EXTRA_VIDEO_DATA, (Parcelable) rows.getItem(0));
		VideoDetailActivity details = start(VideoDetailActivity.class, intent).get();
		assertTrue(TestUtil.texts(details.findViewById(R.id.videoTitle)).length() > 1);
	}
}
