/*
 * Drives the participant screen for runners of two events on the local stub server, opened through
 * AppTestCase's openParticipant. It checks the rows it lists and what its buttons, menu items and
 * pull-to-refresh do. Most checks read the screen as text: rows() flattens each adapter row of the
 * first shown sticky-header list into one line, with "|" between texts. infoRow() renders row 0,
 * which holds the favourite and notification buttons. Dialogs are looked up in the support
 * fragment manager by tag after the main looper has run. One test stops mServer and must restart
 * it so later steps reach a server.
 */
package dk.jaldedex.common.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.ResultData;
import dk.jaldedex.common.data.Runner;
import dk.jaldedex.common.helpers.FileUtils;
import dk.jaldedex.lib.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The participant screen, reached as the app reaches it: launcher, event, its results, the results' search, a runner. */
public class ParticipantTest extends AppTestCase
{
	@Test
	public void finishedRunnerShowsInfoAndSplits()
	{
		ParticipantActivity activity = openParticipant("City Marathon", "Hansen");
		// Waiting for the finish row makes sure the results have loaded. Its pace follows from the
		// time: 2:45:10 is 9910 s, divided by 42.195 km gives about 234.9 s/km, shown as 3:55.
		assertTrue(TestUtil.waitFor(() -> rows(activity).contains("Finish|2:45:10|1:23:05|3:55|")));

		String rows = rows(activity);
		// Row 0 reads bib, name, the favourite label and the time, then label and value pairs;
		// "Overall|2" is the place the share text later repeats.
		assertTrue(rows, rows.startsWith("#101|Anna Hansen|Favorite|2:45:10|Nation|DEN|Club|Run CPH|Distance|Marathon|Category|Women 40+|Overall|2|Gender|1|Category|1|"));
		// A split row lists point, time, split and pace, then the text of the sticky header that
		// opens there. 38:50 over 10 km is 233 s/km, shown as 3:53.
		assertTrue(rows, rows.contains("\n10 km|38:50|38:50|3:53|First half|"));
		assertTrue(rows, rows.contains("\n30 km|1:57:20|35:15|3:58|Second half|"));
		assertEquals(View.GONE, activity.findViewById(R.id.private_results_login).getVisibility());
		// The video button is enabled later than the other two, so only it is awaited before photo
		// and diploma are checked.
		assertTrue(TestUtil.waitFor(() -> activity.findViewById(R.id.video_button).isEnabled()));
		assertTrue(activity.findViewById(R.id.photo_button).isEnabled() && activity.findViewById(R.id.diploma_button).isEnabled());
		// the event's course is mapped, so the screen offers the live tracker (MapsTest follows it)
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_map).isVisible());
	}

	@Test
	public void runnerOnTheCourseShowsEstimatesAndPullToRefreshReloads()
	{
		ParticipantActivity activity = openParticipant("Harbour Half", "Becker");
		// The estimates note is awaited because it appears only for a runner still on the course,
		// as here.
		assertTrue(TestUtil.waitFor(() -> rows(activity).contains("Times in italics are estimates.")));

		String rows = rows(activity);
		assertTrue(rows, rows.contains("\n10 km|48:30|48:30|4:52|"));
		assertTrue(rows, rows.contains("\n15 km|") && rows.contains("\nFinish|"));
		assertTrue(rows, rows.contains("|Heart rate|156%|Avg. heart rate|149%|"));
		// Live values are reloaded on a timer
		assertNotNull(activity.mReloadTimer);

		// Kept so a later identity check can tell when a reload has stored a new results object.
		ResultData before = activity.mResults;
		PullToRefreshLayout layout = activity.findViewById(R.id.ptr_layout);
		// A downward drag of the layout's full height, both events sharing down time t, is enough
		// to start the pull-to-refresh.
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 10 + layout.getHeight(), 0));
		// The layout is refreshing right after the drag, before the reload has finished.
		assertTrue(layout.isRefreshing());
		// Both conditions are needed: refreshing can end while the new results are not yet stored.
		assertTrue(TestUtil.waitFor(() -> !layout.isRefreshing() && activity.mResults != before));
		assertTrue(rows(activity).contains("\n10 km|48:30|"));
	}

	@Test
	public void privateRunnerNeedsTheRightPin()
	{
		ParticipantActivity activity = openParticipant("City Marathon", "Jensen");
		View login = activity.findViewById(R.id.private_results_login);
		assertEquals(View.VISIBLE, login.getVisibility());

		EditText pin = activity.findViewById(R.id.editPin);
		// A wrong five-digit PIN leaves the login visible and brings the private-results notice.
		pin.setText("11111");
		click(login, "Login");
		// notice() idles the looper on every poll, because this notice comes a moment after the
		// tap.
		assertTrue(TestUtil.waitFor(() -> notice(activity) == NoticeDialogFragment.RESULT_DIALOG_PRIVATE_RESULTS));
		assertTrue(TestUtil.texts(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment")).getDialog().getWindow().getDecorView()).contains("Enter the correct 5-digit PIN"));
		assertEquals(View.VISIBLE, login.getVisibility());
		// The private 10 km time must stay hidden until the right PIN is entered.
		assertFalse(rows(activity).contains("41:00"));

		pin.setText("12345");
		click(login, "Login");
		// With the PIN the stub server accepts, the split appears, and the login then hides.
		assertTrue(TestUtil.waitFor(() -> rows(activity).contains("\n10 km|41:00|41:00|4:06|")));
		assertEquals(View.GONE, login.getVisibility());
	}

	@Test
	public void favouriteAndPushSubscriptionOnAndOff() throws Exception
	{
		ParticipantActivity activity = openParticipant("City Marathon", "Hansen");
		assertTrue(TestUtil.waitFor(() -> rows(activity).contains("Finish|2:45:10|")));
		EventData event = App.getSelectedEvent();
		// The push subscription is keyed on this device id, which the stub server is asked about.
		String device = FirebaseInstanceId.getInstance().getId();

		infoRow(activity).findViewById(R.id.favorite_button).performClick();
		// The favourites file holds entry ids (comma-separated when there are several); 501 is
		// this runner's entry id.
		assertEquals("501", FileUtils.readTextFile(activity, event.getFavoritesFileName()));
		// The results' favourites tab asks for the favourites file's entries
		assertTrue(event.getResultsUrl(13, event.getEventSettings(), 0, 0, 0, 25).contains("&eventid=1001&method=search&search_entryid=501&"));

		View bell = infoRow(activity).findViewById(R.id.notification_button);
		assertEquals(View.VISIBLE, bell.getVisibility());
		// Turning notifications on asks first, so confirmDialog() must accept before the
		// subscription is sent.
		bell.performClick();
		confirmDialog(activity);
		assertTrue(TestUtil.waitFor(() -> mServer.isSubscribed(device, "1001", "501")));
		// After the server has the subscription, the entry id is also written to the event's
		// notifications file.
		assertTrue(TestUtil.waitFor(() -> "501".equals(FileUtils.readTextFile(activity, event.getNotificationsFileName()))));

		// Turning notifications off sends the unsubscribe with no confirmation dialog, and empties
		// the file.
		infoRow(activity).findViewById(R.id.notification_button).performClick();
		assertTrue(TestUtil.waitFor(() -> !mServer.isSubscribed(device, "1001", "501")));
		assertTrue(TestUtil.waitFor(() -> FileUtils.readTextFile(activity, event.getNotificationsFileName()).isEmpty()));

		// No answer from the push server: the code's notice, nothing kept
		mServer.stop();
		infoRow(activity).findViewById(R.id.notification_button).performClick();
		confirmDialog(activity);
		// With the server stopped, the subscription fails with the unknown-error notice, and the
		// file stays empty.
		assertTrue(TestUtil.waitFor(() -> notice(activity) == NoticeDialogFragment.NOTIFICATIONS_UNKNOWN_ERROR));
		assertEquals("", FileUtils.readTextFile(activity, event.getNotificationsFileName()));
		// mServer is replaced by a newly started server, so the steps below reach a live one.
		restartServer();

		// Removing the favourite, push off: once the app's tasks are done, push is still off
		shadowOf(activity).clickMenuItem(R.id.action_favorite);
		// Removing the favourite empties the file. The favourites tab's results URL then becomes
		// the empty string, because no entry is left to search.
		assertEquals("", FileUtils.readTextFile(activity, event.getFavoritesFileName()));
		assertEquals("", event.getResultsUrl(13, event.getEventSettings(), 0, 0, 0, 25));
		// A task queued on the serial executor runs only after the ones queued before it, so the
		// latch opening means those background tasks are done; 10 s bounds the wait.
		CountDownLatch tasks = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
		assertTrue(tasks.await(10, TimeUnit.SECONDS));
		// Runs the main-thread callbacks those tasks posted before the file and flag are checked.
		shadowOf(getMainLooper()).idle();
		assertEquals("", FileUtils.readTextFile(activity, event.getNotificationsFileName()));
		assertFalse(activity.mRunner.enableNotifications());
	}

	@Test
	public void shareSendsTextAndScreenshotAndTheShareButtonGivesTheRunnerToImageShare() throws Exception
	{
		ParticipantActivity activity = openParticipant("City Marathon", "Hansen");
		assertTrue(TestUtil.waitFor(() -> rows(activity).contains("Finish|2:45:10|")));

		shadowOf(activity).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Unlike the image share text, this text adds the runner's overall place.
		assertEquals("Anna Hansen finished Marathon at City Marathon in 2:45:10, number 2 of all runners", send.getStringExtra(Intent.EXTRA_TEXT));
		Uri screenshot = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The screenshot is handed over as a FileProvider content URI.
		assertEquals("content://dk.jaldedex.athletetracker.fileprovider/images/screenshot.png", screenshot.toString());
		// A width equal to the result view's shows that the screenshot was drawn from that view.
		assertEquals(activity.findViewById(R.id.resultView).getWidth(), BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(screenshot)).getWidth());

		// the Share button of the screen's bar hands the runner to the image share screen
		click(activity.findViewById(R.id.options_container), "Share");
		// Checks the started screen's class and that the runner extra carries entry 501.
		assertStartedWithRunner(activity, ImageShareActivity.class);
	}

	@Test
	public void diplomaOpensTheCertificate()
	{
		ParticipantActivity activity = openParticipant("City Marathon", "Hansen");
		assertTrue(TestUtil.waitFor(() -> activity.findViewById(R.id.diploma_button).isEnabled()));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.findViewById(R.id.diploma_button).performClick();
		Intent diploma = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, diploma.getAction());
		// The certificate link carries the event id 1001 and entry id 501.
		assertEquals("http://timing.results-hub.example/desktop/front/certificate.php?eventid=1001&pid=501", diploma.getDataString());
	}

	//region helpers

	private static ListView list(Activity activity)
	{
		// Takes the first shown sticky-header list found depth-first; get(0) throws if none is
		// shown.
		return lists(activity.getWindow().getDecorView(), new ArrayList<>()).get(0);
	}

	private static List<ListView> lists(View view, List<ListView> found)
	{
		// A sticky list that is not shown falls through to the ViewGroup branch and is searched
		// like any other group.
		if (view instanceof StickyListHeadersListView && view.isShown())
			found.add(((StickyListHeadersListView) view).getWrappedList());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				lists(((ViewGroup) view).getChildAt(i), found);
		return found;
	}

	/** The texts of every row of the list (with the sticky headers the rows open), one row a line, "|" between texts. */
	private static String rows(Activity activity)
	{
		ListView list = list(activity);
		StringBuilder sb = new StringBuilder();
		// Each row is built fresh with no recycled view. TestUtil.texts ends each text with "\n",
		// so a row of "1 km\n4:00\n" becomes "1 km|4:00|", and each row ends in "|".
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(TestUtil.texts(list.getAdapter().getView(i, null, list)).replace('\n', '|')).append('\n');
		return sb.toString();
	}

	private static View infoRow(Activity activity)
	{
		ListView list = list(activity);
		// A freshly built row 0, not the one on screen; its buttons still act through the screen's
		// listeners.
		return list.getAdapter().getView(0, null, list);
	}

	private static void click(View parent, String button)
	{
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches case-insensitively on text that contains the given string, so
		// the first match is clicked; get(0) throws if none matches.
		parent.findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** The message id of the notice shown, or 0; the notice of a wrong PIN comes a moment later. */
	private static int notice(ParticipantActivity activity)
	{
		// Advances main-looper time by 100 ms so a delayed notice can be shown before the fragment
		// lookup.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		NoticeDialogFragment dialog = (NoticeDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment");
		// Returns 0 when no notice fragment is present, which the callers' waits treat as not yet.
		return dialog == null ? 0 : dialog.getMessageId();
	}

	private static void confirmDialog(ParticipantActivity activity)
	{
		shadowOf(getMainLooper()).idle();
		// The confirmation is an ActionDialogFragment; its text is checked so the wrong dialog is
		// not accepted.
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ActionDialogFragment");
		assertTrue(TestUtil.texts(dialog.getDialog().getWindow().getDecorView()).contains("Do you want to receive a notification"));
		dialog.getDialog().findViewById(R.id.ok).performClick();
	}

	private static void assertStartedWithRunner(Activity activity, Class<?> screen)
	{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The runner is passed as a Parcelable under this key, and its entry id identifies the
		// runner.
		assertEquals("501", intent.<Runner>getParcelableExtra("dk.jaldedex.extra_participant_data").getEntryId());
	}

	private void restartServer()
	{
		try
		{
			// The local server is started again and the inherited mServer field is replaced with
			// it.
			mServer = stubserver.LocalServer.start();
		}
		catch (Exception e)
		{
			// A failed start becomes an AssertionError, which fails the test.
			throw new AssertionError(e);
		}
	}

	//endregion
}
