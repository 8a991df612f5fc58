/*
 * Opens the social screen from the drawer and works through its pager. It checks the merged tab,
 * then a single-service tab, then a Flickr set into its grid and on into the photo browser. Last
 * comes a pull that replaces the stream loaders. Pages are found by the fragment tag
 * FragmentPagerAdapter gives each position. Their records are read back from the list adapter as
 * SocialRecord items, so the checks run on data and not on rendered text.
 */
package dk.jaldedex.common.activities;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.common.data.SocialRecord;
import dk.jaldedex.common.data.SocialStream;
import dk.jaldedex.common.objects.TouchImageView;
import dk.jaldedex.lib.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SocialActivityTest extends AppTestCase
{
	@Test
	public void drawerSocialMergesStreamsAndAFlickrSetOpensItsPhotos()
	{
		SocialActivity activity = start(SocialActivity.class, TestUtil.drawerRow("social")).get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

		// the mixed tab: 4 Facebook posts, 3 tweets with "marathon" (twitter4j), 3 Instagram, 3 YouTube, 2 Flickr sets
		assertTrue(TestUtil.waitFor(() -> records(activity, 0).size() == 15));
		List<SocialRecord> all = records(activity, 0);
		// Five distinct stream types, 0 to 4, show that every service reached the mixed tab.
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), types(all));
		// Pairs from index 1 to 12 are compared, so newest-first order is checked over the first
		// 13 records.
		for (int i = 1; i < 13; i++)
			assertFalse(all.get(i).getPubDate().after(all.get(i - 1).getPubDate()));

		// a service tab holds its own stream only
		pager.setCurrentItem(2);
		// Idling lets the newly selected page build its view before tab reads it.
		shadowOf(getMainLooper()).idle();
		assertEquals(3, records(activity, 2).size());
		// A service tab holds three records, and every one of them must carry the same single
		// stream type.
		assertEquals(new HashSet<>(Arrays.asList(1)), types(records(activity, 2)));
		assertTrue(records(activity, 2).get(1).getMessage().startsWith("New PB at the City Marathon"));

		// Flickr: a set opens its grid, a photo the browser at that photo
		pager.setCurrentItem(5);
		shadowOf(getMainLooper()).idle();
		assertEquals("Race day", records(activity, 5).get(0).getTitle());
		// Item 0 is the Race day set checked just above.
		list(activity, 5).getWrappedList().performItemClick(null, 0, 0);
		PhotoSetActivity set = start(PhotoSetActivity.class, shadowOf(activity).getNextStartedActivity()).get();
		GridView grid = (GridView) set.findViewById(R.id.photoGrid);
		assertTrue(TestUtil.waitFor(() -> grid.getAdapter().getCount() == 4));
		// The grid's toolbar shows the set title in upper case.
		assertEquals("RACE DAY", set.toolbar.getTitle());
		// Tapping grid position 1 must open the browser at page 1, as asserted below.
		grid.performItemClick(null, 1, 1);
		PhotoSetBrowserActivity browser = start(PhotoSetBrowserActivity.class, shadowOf(set).getNextStartedActivity()).get();
		ViewPager photos = (ViewPager) browser.findViewById(R.id.pager);
		assertEquals(4, photos.getAdapter().getCount());
		assertEquals(1, photos.getCurrentItem());
		// Only pages the ViewPager has already created as children are checked. Each must be a
		// zoomable TouchImageView whose drawable is no longer the social_default placeholder,
		// meaning the photo has loaded.
		for (int i = 0; i < photos.getChildCount(); i++)
		{
			ImageView page = (ImageView) photos.getChildAt(i).findViewById(R.id.imgDisplay);
			assertTrue(page instanceof TouchImageView);
			assertTrue(TestUtil.waitFor(() -> shadowOf(page.getDrawable()).getCreatedFromResId() != R.drawable.social_default));
		}
		browser.findViewById(R.id.btnClose).performClick();
		// The close button finishes the browser rather than moving back a page.
		assertTrue(browser.isFinishing());

		// a pull fetches the streams again
		Loader<?> before = activity.getSupportLoaderManager().getLoader(SocialStream.STREAM_TYPE_TWITTER);
		PullToRefreshLayout layout = tab(activity, 5).getView().findViewById(R.id.ptr_layout);
		// The down and move events get real uptime timestamps, 100 ms apart, and the move spans
		// the layout's full height.
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 10 + layout.getHeight(), 0));
		// The loaders are compared by identity, because a refresh that restarts them leaves a
		// different Twitter loader instance in the manager.
		assertNotSame(before, activity.getSupportLoaderManager().getLoader(SocialStream.STREAM_TYPE_TWITTER));
		// The pull counts as finished only once refreshing has stopped and the mixed tab is back
		// at 15 records.
		assertTrue(TestUtil.waitFor(() -> !layout.isRefreshing() && records(activity, 0).size() == 15));
	}

	private static Fragment tab(SocialActivity activity, int tab)
	{
		// FragmentPagerAdapter tags a page "android:switcher:" + pager id + ":" + position, and
		// the result is null until that page has been created.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
	}

	private static StickyListHeadersListView list(SocialActivity activity, int tab)
	{
		return (StickyListHeadersListView) tab(activity, tab).getView().findViewById(R.id.list);
	}

	private static List<SocialRecord> records(SocialActivity activity, int tab)
	{
		// Any adapter item that is not a SocialRecord would fail the cast below.
		ListAdapter adapter = list(activity, tab).getAdapter();
		List<SocialRecord> records = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			records.add((SocialRecord) adapter.getItem(i));
		return records;
	}

	private static HashSet<Integer> types(List<SocialRecord> records)
	{
		HashSet<Integer> types = new HashSet<>();
		for (SocialRecord record : records)
			types.add(record.getStreamType());
		return types;
	}
}
