/*
 * Feeds Firebase messages straight into FIRMessagingService and checks the posted notifications
 * and what a tap on them opens. A message with an event id leads from the launcher to that event's
 * results and on to the runner, while a message holding only a notification body is shown as a
 * dialog on the start screen. Each notification's tap intent must carry its own message and event.
 */
package dk.jaldedex.athletetracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.common.activities.ParticipantActivity;
import dk.jaldedex.common.activities.ResultActivity;
import dk.jaldedex.common.data.Runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushNotificationTest extends AppTestCase
{
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void messageNotifiesAndTapOpensTheEventForTheRunner()
	{
		receive(new RemoteMessage.Builder("local@fcm.googleapis.com")
				.addData("message", "Anna passed 30 km").addData("eventid", "1001").addData("entryid", "501").build());

		Notification notification = notifications().get(0);
		assertEquals("dk.jaldedex.fir.admin_channel_id", notification.getChannelId());
		assertEquals("AthleteTRACKER", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Anna passed 30 km", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

		MainActivity launcher = start(MainActivity.class, tap).get();
		// peekNextStartedActivity leaves the intent queued, so the wait does not consume the
		// intent read on the next line.
		assertTrue(TestUtil.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null));
		Intent results = shadowOf(launcher).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), results.getComponent().getClassName());
		// The selected event is static state on App, set while the launcher handles the tapped
		// intent.
		assertEquals(1001, dk.jaldedex.common.data.App.getSelectedEvent().getEventId());
		assertEquals("Anna passed 30 km", results.getStringExtra("dk.jaldedex.message"));
		assertEquals(501, results.getIntExtra("dk.jaldedex.extra_participant_id", 0));

		// the results screen goes on to the runner, the second time with the event's distances already loaded
		for (int i = 0; i < 2; i++)
		{
			ResultActivity resultScreen = start(ResultActivity.class, results).get();
			assertTrue(TestUtil.waitFor(() -> shadowOf(resultScreen).peekNextStartedActivity() != null));
			Intent runner = shadowOf(resultScreen).getNextStartedActivity();
			assertEquals(new ComponentName(mContext, ParticipantActivity.class), runner.getComponent());
			assertEquals("501", ((Runner) runner.getParcelableExtra("dk.jaldedex.extra_participant_data")).getEntryId());
			assertEquals("Anna passed 30 km", runner.getStringExtra("dk.jaldedex.message"));
		}
	}

	@Test
	public void eachNotificationOpensWithItsOwnMessageAndABodyOnlyMessageShowsOnTheStartScreen()
	{
		receive(new RemoteMessage.Builder("local@fcm.googleapis.com").addData("message", "Start in 10 minutes").addData("eventid", "1001").build());
		receive(new RemoteMessage.Builder("local@fcm.googleapis.com").addData("message", "Results are online").addData("eventid", "1002").build());
		// A notification message without data, in the keys Firebase delivers it with
		receive(new RemoteMessage.Builder("local@fcm.googleapis.com").addData("gcm.n.e", "1").addData("gcm.n.body", "Welcome to race day").build());

		List<Notification> all = notifications();
		assertEquals(3, all.size());
		Intent bodyOnly = null;
		// Each tap intent is checked against its own notification's text, so intents that share or
		// overwrite one another's extras would fail here.
		for (Notification notification : all)
		{
			String text = notification.extras.getString(Notification.EXTRA_TEXT);
			Bundle extras = shadowOf(notification.contentIntent).getSavedIntent().getExtras();
			assertEquals(text, extras.getString("message"));
			if (text.equals("Start in 10 minutes"))
				assertEquals("1001", extras.getString("eventid"));
			else if (text.equals("Results are online"))
				assertEquals("1002", extras.getString("eventid"));
			else
			{
				// Only the body-only message lacks eventid, so its intent is kept for the start
				// screen check.
				assertFalse(extras.containsKey("eventid"));
				bodyOnly = shadowOf(notification.contentIntent).getSavedIntent();
			}
		}

		// Without an event the start screen shows the message itself
		start(MainActivity.class, bodyOnly);
		// The alert shows the app name as title and the body as message, because no event leads
		// anywhere else.
		assertEquals("AthleteTRACKER", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("Welcome to race day", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private void receive(RemoteMessage message)
	{
		// Each message gets a freshly created service, and onMessageReceived is called directly
		// rather than through Firebase.
		Robolectric.buildService(FIRMessagingService.class).create().get().onMessageReceived(message);
	}

	private List<Notification> notifications()
	{
		// Returns every notification posted so far, so the first test's get(0) relies on a single
		// message having been received.
		return shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
