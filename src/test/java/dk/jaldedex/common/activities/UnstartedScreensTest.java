package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.common.data.EventInfo;
import dk.jaldedex.lib.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screens of the shared code that this app never starts: each opens when started with its extras. */
public class UnstartedScreensTest extends AppTestCase
{
	@Test
	public void eventListLoadsAndSearchesTheServersEvents()
	{
		ActivityController<EventListActivity> list = Robolectric.buildActivity(EventListActivity.class).setup();
		assertTrue(TestUtil.waitFor(() -> TestUtil.texts(list.get().findViewById(R.id.list)).contains("City Marathon")));

		shadowOf(list.get()).clickMenuItem(R.id.action_search);
		Intent search = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(SearchEventListActivity.class.getName(), search.getComponent().getClassName());
		EventInfo events = search.getParcelableExtra("dk.jaldedex.event_list");

		SearchEventListActivity searcher = Robolectric.buildActivity(SearchEventListActivity.class, search).setup().get();
		((EditText) searcher.findViewById(R.id.searchText)).setText("harbour");
		TestUtil.waitFor(() -> false);
		ListAdapter found = ((StickyListHeadersListView) searcher.findViewById(R.id.list)).getAdapter();
		assertTrue(events.getEvents().size() > 1);
		assertEquals(1, found.getCount());
	}

	@Test
	public void videoListAndDetails()
	{
		VideoListActivity videos = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		ListAdapter rows = ((StickyListHeadersListView) videos.findViewById(R.id.list)).getAdapter();
		assertTrue(rows.getCount() > 0);

		Intent intent = new Intent().putExtra(VideoDetailActivity.EXTRA_VIDEO_DATA, (Parcelable) rows.getItem(0));
		VideoDetailActivity details = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
		assertTrue(TestUtil.texts(details.findViewById(R.id.videoTitle)).length() > 1);
		assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get());
	}
}
