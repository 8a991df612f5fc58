/*
 * Starts the event results screen through the launcher and drives its tabs the way a user would:
 * through spinners, pulls, taps and the search menu. Each assertion waits on the text shown on
 * screen. The helpers share mResults. Both openLeaderboard and the field-layout test set it, and
 * tab searches its fragment manager, so tab works only after one of them has run. A tab is found
 * by its type argument among live fragments that have a view. The ordered checks poll the whole
 * screen text until the expected strings appear one after another.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventInfo;
import dk.jaldedex.common.data.EventSettings;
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
	/**
	 * This is the activity under test. It must be assigned before tab is called, because tab reads
	 * its fragment manager.
	 */
	private ResultActivity mResults;

	@Test
	public void eventShowsServerStandingsThatFollowDistanceCategoryAndSplit()
	{
		ResultActivity activity = openLeaderboard("City Marathon");
		// leaving the app during the splash countdown pauses it; back again, it finishes
		assertTrue(TestUtil.waitFor(() -> activity.findViewById(R.id.splashLayout).getVisibility() == View.VISIBLE));
		controllerOf(activity).pause().stop();
		// Three seconds of looper time pass while the activity is stopped, the same span
		// closeSplash waits, so the splash must still close after the restart.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		controllerOf(activity).restart().resume();
		closeSplash(activity);

		// finished by net time, then the DNF; the sixth comes with "load more" (pages of 5)
		View board = tab(10).getView();
		// The time sits between the first and second names, so it belongs to the leader. Peter
		// Nielsen comes last, after all five finishers.
		assertInOrder(board, "Lars Svensson", "2:38:05", "Anna Hansen", "Katrin Mueller", "Bo Jensen", "Sofia Berg", "Peter Nielsen");
		// at 10 km the DNF runner was ahead of Bo Jensen
		select(board, R.id.spinnerSplit, 2);
		// The 40:00 and 41:00 split times follow their runners, so the split spinner changes both
		// the order and the time column.
		assertInOrder(board, "Katrin Mueller", "Peter Nielsen", "40:00", "Bo Jensen", "41:00");
		select(board, R.id.spinnerCategory, 2);
		// Waiting for the leader to vanish confirms the category reload has taken effect before
		// the new order is checked.
		assertTrue(TestUtil.waitFor(() -> !TestUtil.texts(board).contains("Lars Svensson")));
		assertInOrder(board, "Anna Hansen", "38:50", "Katrin Mueller", "Sofia Berg");
		// Distance position 1 brings a wholly different field, which is why a runner from the
		// first distance is checked as absent just below.
		select(board, R.id.spinnerDistance, 1);
		assertInOrder(board, "Mads Larsen", "38:20", "Johan Lind", "Emma Schmidt", "Karen Dahl");
		assertFalse(TestUtil.texts(board).contains("Anna Hansen"));

		StickyListHeadersListView list = board.findViewById(R.id.list);
		// The click goes to the wrapped ListView with position 0 and id 0. Row 0 of the current
		// list must belong to entry 507.
		list.getWrappedList().performItemClick(null, 0, 0);
		Intent participant = shadowOf(activity).getNextStartedActivity();
		assertEquals(ParticipantActivity.class.getName(), participant.getComponent().getClassName());
		assertEquals("507", ((Runner) participant.getParcelableExtra(Runner.EXTRA_PARTICIPANT_DATA)).getEntryId());
		// The event logo travels to the participant screen as an extra, next to the runner.
		assertNotNull(participant.getParcelableExtra("dk.jaldedex.event_logo"));
	}

	@Test
	public void favouritesComeFromTheFileAndNationalTabFiltersTheEventNation()
	{
		// The favourites file for event 1001 (the City Marathon, as the launcher's search selects
		// it) holds comma-separated entry IDs. Writing it before the activity starts seeds the
		// favourites tab.
		FileUtils.writeTextFile(RuntimeEnvironment.getApplication(), "501,507", "favorites1001.txt");
		ResultActivity activity = openLeaderboard("City Marathon");
		ViewPager pager = activity.findViewById(R.id.pager);

		// Pager page 1 hosts the favourites tab, whose fragment type is 13.
		pager.setCurrentItem(1);
		View favourites = tab(13).getView();
		assertInOrder(favourites, "Anna Hansen", "Mads Larsen");
		assertFalse(TestUtil.texts(favourites).contains("Lars Svensson"));
		// a favourite added meanwhile (the participant screen writes the file) shows after a pull
		FileUtils.writeTextFile(activity, "501,507,503", "favorites1001.txt");
		View pull = favourites.findViewById(R.id.ptr_layout);
		// A down followed by a move of the layout's full height is a drag long enough to set off
		// pull to refresh.
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 10 + pull.getHeight(), 0));
		// The newly added third ID shows Lars Svensson first, ahead of earlier favourites, so the
		// tab orders by result rather than by the order of IDs in the file.
		assertInOrder(favourites, "Lars Svensson", "Anna Hansen", "Mads Larsen");

		// The third tab's label is DM, which is checked in the tab strip before switching to page
		// 2.
		assertTrue(TestUtil.texts(activity.findViewById(R.id.tabs)).contains("DM"));
		pager.setCurrentItem(2);
		View national = tab(14).getView();
		assertInOrder(national, "Bo Jensen", "Peter Nielsen");
		assertFalse(TestUtil.texts(national).contains("Lars Svensson"));
		// another distance keeps the championship categories (men, women, NCM, NCW), and the last one filters
		select(national, R.id.spinnerDistance, 1);
		assertInOrder(national, "Mads Larsen");
		assertEquals(4, ((Spinner) national.findViewById(R.id.spinnerCategory)).getCount());
		select(national, R.id.spinnerCategory, 3);
		assertInOrder(national, "Karen Dahl");
		assertFalse(TestUtil.texts(national).contains("Mads Larsen"));
	}

	@Test
	public void searchWithoutKeywordWarnsAndDigitsSearchTheBib()
	{
		ResultActivity activity = openLeaderboard("City Marathon");
		closeSplash(activity);
		shadowOf(activity).clickMenuItem(R.id.action_search);
		SearchParticipantActivity search = start(SearchParticipantActivity.class, shadowOf(activity).getNextStartedActivity()).get();
		EditText text = search.findViewById(R.id.searchText);

		// A null view is enough here, since the handler is called directly with the search field
		// still empty.
		search.onSearchButtonClick(null);
		// With no keyword the search shows this toast and runs no search.
		assertEquals(activity.getString(R.string.results_search_no_keyword_message), ShadowToast.getTextOfLatestToast());
		// A keyword made only of digits is matched as a bib number, so 1101 finds Mads Larsen
		// without any part of his name.
		text.setText("1101");
		search.onSearchButtonClick(null);
		assertTrue(TestUtil.waitFor(() -> TestUtil.texts(search.getWindow().getDecorView()).contains("Mads Larsen")));
	}

	@Test
	public void eventInfoWithoutFieldLayoutGivesNotice()
	{
		// 1004 has distances but no Configurations, so validateLayout refuses it; it is still to come
		EventData event = new EventData(new EventSettings());
		event.setEventId("1004");
		// 86,400,000 ms is one day, which puts the event's date in the future.
		event.setDate(new Date(System.currentTimeMillis() + 86400000L));
		EventInfo info = new EventInfo();
		info.addEvent(event);
		App.setEventInfo(info);
		App.setSelectedEvent(event);
		// A bare intent is enough here, because the event comes from App's selected event set just
		// above.
		mResults = start(ResultActivity.class, new Intent()).get();
		assertTrue(TestUtil.waitFor(() -> mResults.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment") != null));
		Fragment notice = mResults.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment");
		// The dialog carries which notice it shows as its message_id argument.
		assertEquals(NoticeDialogFragment.RESULT_DIALOG_NO_RESULTS, notice.getArguments().getInt("message_id"));
	}

	/** The event's results, from the launcher, once the leaderboard shows times. */
	private ResultActivity openLeaderboard(String title)
	{
		mResults = openEvent(title);
		// A colon in the leaderboard text marks that times have loaded, since any time such as
		// 2:38:05 contains one. tab(10) is null until the fragment has a view, which makes the
		// null check necessary.
		assertTrue(TestUtil.waitFor(() -> tab(10) != null && TestUtil.texts(tab(10).getView()).contains(":")));
		return mResults;
	}

	/** The event's splash image shows a countdown, then its close button works (search waits for it). */
	private static void closeSplash(ResultActivity activity)
	{
		View splash = activity.findViewById(R.id.splashLayout);
		assertTrue(TestUtil.waitFor(() -> splash.getVisibility() == View.VISIBLE));
		// Idling the main looper for three seconds runs the countdown out before the close button
		// is tried.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(activity.findViewById(R.id.splashCloseButton).isClickable());
		activity.findViewById(R.id.splashCloseButton).performClick();
		assertEquals(View.GONE, splash.getVisibility());
	}

	private ResultFragment tab(int type)
	{
		// Fragments without a view are skipped, so callers receive only a tab that has been laid
		// out. A null result means no such tab yet, which openLeaderboard polls through.
		for (Fragment f : mResults.getSupportFragmentManager().getFragments())
			if (f instanceof ResultFragment && f.getArguments().getInt(ResultFragment.ARG_RESULT_FRAGMENT_TYPE) == type && f.getView() != null)
				return (ResultFragment) f;
		return null;
	}

	private static void select(View tab, int spinnerId, int position)
	{
		((Spinner) tab.findViewById(spinnerId)).setSelection(position);
		// Running the main looper delivers the spinner's selection callback before the caller
		// reads the screen.
		shadowOf(getMainLooper()).idle();
	}

	/** Waits until the texts on screen hold these, in this order. */
	private static void assertInOrder(View view, String... texts)
	{
		BooleanSupplier inOrder = () -> {
			String all = TestUtil.texts(view);
			// Each text is searched from the start index of the previous match. For example, with
			// texts A and B on "B A B", A is found at 2 and B at 4, which passes, while on "B A"
			// no B follows index 2, which fails.
			int at = 0;
			for (String t : texts)
				if ((at = all.indexOf(t, at)) < 0)
					return false;
			return true;
		};
		// The screen's text is the failure message, so a wait that times out shows what was
		// actually on screen.
		assertTrue(TestUtil.texts(view), TestUtil.waitFor(inOrder));
	}
}
