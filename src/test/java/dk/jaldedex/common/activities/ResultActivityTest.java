package dk.jaldedex.common.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.athletetracker.MainActivity;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventInfo;
import dk.jaldedex.common.data.EventSettings;
import dk.jaldedex.common.data.ResultData;
import dk.jaldedex.common.data.Runner;
import dk.jaldedex.common.helpers.FileUtils;
import dk.jaldedex.lib.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Event results (ResultActivity, its ResultFragment tabs) and the participant search, from the app's start. */
@Config(qualifiers = "h1200dp")
public class ResultActivityTest extends AppTestCase
{
	private ActivityController<? extends ULEventsActivity> mMain;
	private ActivityController<ResultActivity> mResults;

	@After
	public void closeScreens()
	{
		if (mResults != null)
			mResults.pause().stop().destroy();
		if (mMain != null)
			mMain.pause().stop().destroy();
	}

	@Test
	public void eventShowsServerStandingsThatFollowDistanceCategoryAndSplit()
	{
		ResultActivity activity = openEvent("City Marathon");
		closeSplash(activity);

		// finished by net time, then the DNF; the sixth comes with "load more" (pages of 5)
		View board = tab(10).getView();
		assertInOrder(board, "Lars Svensson", "2:38:05", "Anna Hansen", "Katrin Mueller", "Bo Jensen", "Sofia Berg", "Peter Nielsen");
		// at 10 km the DNF runner was ahead of Bo Jensen
		select(board, R.id.spinnerSplit, 2);
		assertInOrder(board, "Katrin Mueller", "Peter Nielsen", "40:00", "Bo Jensen", "41:00");
		select(board, R.id.spinnerCategory, 2);
		assertTrue(TestUtil.waitFor(() -> !TestUtil.texts(board).contains("Lars Svensson")));
		assertInOrder(board, "Anna Hansen", "38:50", "Katrin Mueller", "Sofia Berg");
		select(board, R.id.spinnerDistance, 1);
		assertInOrder(board, "Mads Larsen", "38:20", "Johan Lind", "Emma Schmidt", "Karen Dahl");
		assertFalse(TestUtil.texts(board).contains("Anna Hansen"));

		StickyListHeadersListView list = board.findViewById(R.id.list);
		list.getWrappedList().performItemClick(null, 0, 0);
		Intent participant = shadowOf(activity).getNextStartedActivity();
		assertEquals(ParticipantActivity.class.getName(), participant.getComponent().getClassName());
		assertEquals("507", ((Runner) participant.getParcelableExtra(Runner.EXTRA_PARTICIPANT_DATA)).getEntryId());
		assertNotNull(participant.getParcelableExtra("dk.jaldedex.event_logo"));
	}

	@Test
	public void favouritesFromTheFileAreTrackedAndNationalTabFiltersTheEventNation()
	{
		FileUtils.writeTextFile(RuntimeEnvironment.getApplication(), "501,507", "favorites1001.txt");
		ResultActivity activity = openEvent("City Marathon");
		ViewPager pager = activity.findViewById(R.id.pager);

		pager.setCurrentItem(1);
		View favourites = tab(13).getView();
		assertInOrder(favourites, "Anna Hansen", "Mads Larsen");
		assertFalse(TestUtil.texts(favourites).contains("Lars Svensson"));
		favourites.findViewById(R.id.trackButton).performClick();
		Intent tracker = shadowOf(activity).getNextStartedActivity();
		assertEquals(LiveTrackerActivity.class.getName(), tracker.getComponent().getClassName());
		ResultData tracked = tracker.getParcelableExtra("dk.jaldedex.extra_results_data");
		assertEquals("501", tracked.getResults().get(0).getEntryId());
		assertEquals(2, tracked.getResults().size());
		// a favourite added meanwhile (the participant screen writes the file) shows after a pull
		FileUtils.writeTextFile(activity, "501,507,503", "favorites1001.txt");
		View pull = favourites.findViewById(R.id.ptr_layout);
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 10 + pull.getHeight(), 0));
		assertInOrder(favourites, "Lars Svensson", "Anna Hansen", "Mads Larsen");

		assertTrue(TestUtil.texts(activity.findViewById(R.id.tabs)).contains("DM"));
		pager.setCurrentItem(2);
		View national = tab(14).getView();
		assertInOrder(national, "Bo Jensen", "Peter Nielsen");
		assertFalse(TestUtil.texts(national).contains("Lars Svensson"));
	}

	@Test
	public void searchFindsBibNameOrClubAndOpensTheRunner()
	{
		ResultActivity activity = openEvent("City Marathon");
		closeSplash(activity);
		shadowOf(activity).clickMenuItem(R.id.action_search);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		ActivityController<SearchParticipantActivity> search = Robolectric.buildActivity(SearchParticipantActivity.class, intent).setup();
		View screen = search.get().getWindow().getDecorView();
		EditText text = search.get().findViewById(R.id.searchText);

		search.get().onSearchButtonClick(null);
		assertEquals(activity.getString(R.string.results_search_no_keyword_message), ShadowToast.getTextOfLatestToast());
		text.setText("hansen");
		assertTrue(TestUtil.waitFor(() -> TestUtil.texts(screen).contains("Anna Hansen")));
		text.setText("1101");
		search.get().onSearchButtonClick(null);
		assertTrue(TestUtil.waitFor(() -> TestUtil.texts(screen).contains("Mads Larsen")));
		text.setText("run cph");
		search.get().onSearchButtonClick(null);
		assertInOrder(screen, "Anna Hansen", "Peter Nielsen");
		assertFalse(TestUtil.texts(screen).contains("Mads Larsen"));

		StickyListHeadersListView list = search.get().findViewById(R.id.list);
		list.getWrappedList().performItemClick(null, 1, 1);
		Intent participant = shadowOf(search.get()).getNextStartedActivity();
		assertEquals(ParticipantActivity.class.getName(), participant.getComponent().getClassName());
		assertEquals("505", ((Runner) participant.getParcelableExtra(Runner.EXTRA_PARTICIPANT_DATA)).getEntryId());
		search.pause().stop().destroy();
	}

	@Test
	public void eventInfoWithoutFieldLayoutGivesNotice()
	{
		// 1004 has distances but no Configurations, so validateLayout refuses it; it is still to come
		EventData event = new EventData(new EventSettings());
		event.setEventId("1004");
		event.setDate(new Date(System.currentTimeMillis() + 86400000L));
		EventInfo info = new EventInfo();
		info.addEvent(event);
		App.setEventInfo(info);
		App.setSelectedEvent(event);
		mResults = Robolectric.buildActivity(ResultActivity.class, new Intent()).setup();
		assertTrue(TestUtil.waitFor(() -> mResults.get().getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment") != null));
		Fragment notice = mResults.get().getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment");
		assertEquals(NoticeDialogFragment.RESULT_DIALOG_NO_RESULTS, notice.getArguments().getInt("message_id"));
	}

	/** From the launcher: taps the event in the event list and opens the results screen it starts. */
	private ResultActivity openEvent(String title)
	{
		mMain = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// an earlier test's start screen is still registered: the app relaunches the screen itself
		if (mMain.get().isFinishing())
			mMain = Robolectric.buildActivity(ULEventsActivity.class, shadowOf(mMain.get()).getNextStartedActivity()).setup();
		View decor = mMain.get().getWindow().getDecorView();
		assertTrue(TestUtil.waitFor(() -> eventList(decor, title) != null));
		StickyListHeadersListView list = eventList(decor, title);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((EventData) list.getAdapter().getItem(i)).getTitle().equals(title))
				list.getWrappedList().performItemClick(null, i, i);
		Intent intent;
		while ((intent = shadowOf(mMain.get()).getNextStartedActivity()) != null && intent.getComponent() == null)
			;
		assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
		mResults = Robolectric.buildActivity(ResultActivity.class, intent).setup();
		assertTrue(TestUtil.waitFor(() -> tab(10) != null && TestUtil.texts(tab(10).getView()).contains(":")));
		return mResults.get();
	}

	/** The event's splash image shows a countdown, then its close button works (search waits for it). */
	private static void closeSplash(ResultActivity activity)
	{
		View splash = activity.findViewById(R.id.splashLayout);
		assertTrue(TestUtil.waitFor(() -> splash.getVisibility() == View.VISIBLE));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		activity.findViewById(R.id.splashCloseButton).performClick();
		assertEquals(View.GONE, splash.getVisibility());
	}

	private static StickyListHeadersListView eventList(View view, String title)
	{
		if (view instanceof StickyListHeadersListView && view.isShown())
		{
			StickyListHeadersListView list = (StickyListHeadersListView) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
				if (((EventData) list.getAdapter().getItem(i)).getTitle().equals(title))
					return list;
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				StickyListHeadersListView found = eventList(((ViewGroup) view).getChildAt(i), title);
				if (found != null)
					return found;
			}
		return null;
	}

	private ResultFragment tab(int type)
	{
		for (Fragment f : mResults.get().getSupportFragmentManager().getFragments())
			if (f instanceof ResultFragment && f.getArguments().getInt(ResultFragment.ARG_RESULT_FRAGMENT_TYPE) == type && f.getView() != null)
				return (ResultFragment) f;
		return null;
	}

	private static void select(View tab, int spinnerId, int position)
	{
		((Spinner) tab.findViewById(spinnerId)).setSelection(position);
		shadowOf(getMainLooper()).idle();
	}

	/** Waits until the texts on screen hold these, in this order. */
	private static void assertInOrder(View view, String... texts)
	{
		BooleanSupplier inOrder = () -> {
			String all = TestUtil.texts(view);
			int at = 0;
			for (String t : texts)
				if ((at = all.indexOf(t, at)) < 0)
					return false;
			return true;
		};
		assertTrue(TestUtil.texts(view), TestUtil.waitFor(inOrder));
	}
}
