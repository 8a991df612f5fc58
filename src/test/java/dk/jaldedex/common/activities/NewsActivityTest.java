/*
 * Opens the news screen from the drawer and checks its two pager tabs, each a fragment with a
 * sticky-header list. It checks each tab's titles in order, the first thumbnail replacing its
 * placeholder, what tapping a row starts, and that refresh reloads the first tab. The helpers find
 * a tab by the pager's fragment tag, its list view, and the NewsItem titles in the list's adapter.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.widget.ImageView;
import android.widget.ListAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.common.data.NewsData;
import dk.jaldedex.lib.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsActivityTest extends AppTestCase
{
	@Test
	public void drawerNewsShowsEachFeedOpensItemsAndRefreshReloads()
	{
		NewsActivity activity = start(NewsActivity.class, TestUtil.drawerRow("news")).get();
		Fragment news = tab(activity, 0), blog = tab(activity, 1);
		// Both feeds load in the background, so titles are read only after each list holds its
		// three items.
		assertTrue(TestUtil.waitFor(() -> list(news).getCount() == 3 && list(blog).getCount() == 3));

		// each tab shows its own feed, newest first, as the server computed it
		assertEquals(Arrays.asList("Harbour Half starts today", "Night Run entries open", "City Marathon results"), titles(news));
		assertEquals(Arrays.asList("Running at night", "Pacing the half", "My first marathon"), titles(blog));
		// the thumbnail replaces the placeholder once ImageLoader has it
		ImageView thumb = (ImageView) list(news).getWrappedList().getChildAt(0).findViewById(R.id.thumb);
		// The shadow records the resource a drawable was created from, which tells the placeholder
		// apart from a loaded image.
		assertTrue(TestUtil.waitFor(() -> shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.news_default));

		// "html" rows open the article inside the app, "webview" rows load the item's link
		list(news).getWrappedList().performItemClick(null, 0, 0);
		Intent article = shadowOf(activity).getNextStartedActivity();
		assertTrue(article.getStringExtra("dk.jaldedex.html_string").contains("Follow all runners live in the app."));
		list(blog).getWrappedList().performItemClick(null, 0, 0);
		assertEquals("http://127.0.0.1:8765/page/blog3.html", shadowOf(activity).getNextStartedActivity().getStringExtra("dk.jaldedex.url_string"));

		// the refresh menu reloads the shown tab
		Loader<?> before = news.getLoaderManager().getLoader(0);
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		// A different Loader object under id 0 shows that refresh restarted the loader rather than
		// reusing the finished one.
		assertNotSame(before, news.getLoaderManager().getLoader(0));
		// The restarted loader fills the list again with the same three items.
		assertTrue(TestUtil.waitFor(() -> list(news).getCount() == 3));
	}

	private static Fragment tab(NewsActivity activity, int position)
	{
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>"; the lookup
		// returns null until the pager has created that page.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	private static StickyListHeadersListView list(Fragment tab)
	{
		// getView is null if the fragment's view is not created yet, so callers use this only once
		// the tab is set up.
		return (StickyListHeadersListView) tab.getView().findViewById(R.id.list);
	}

	private static List<String> titles(Fragment tab)
	{
		// Reads the adapter rather than the rows on screen, so titles of rows scrolled out of view
		// are counted too.
		ListAdapter adapter = list(tab).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(((NewsData.NewsItem) adapter.getItem(i)).getTitle());
		return titles;
	}
}
