/*
 * Turns incoming Firebase Cloud Messaging messages into notifications that open MainActivity when
 * tapped. onMessageReceived takes the text from the data payload's "message" key, or else from the
 * notification body, and hands it to createNotification. createNotification builds an intent
 * carrying that text and, when present, the event and entry ids, and wraps it in a one-shot
 * pending intent. On Android O and later the channel is registered before each post, because the
 * builder targets that channel id.
 */
package dk.jaldedex.athletetracker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.jaldedex.common.helpers.StringUtils;

import java.util.Random;

public class FIRMessagingService extends FirebaseMessagingService
{
	private static final String TAG = "FIRMessagingService";
	private final static String ADMIN_CHANNEL_ID = "dk.jaldedex.fir.admin_channel_id";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		Log.d(TAG, "From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0)
		{
			Log.d(TAG, "Message data payload: " + remoteMessage.getData());

			// A data payload without a non-empty "message" falls through to the notification check
			// below; if neither gives text, nothing is shown.
			if (!StringUtils.isNullOrEmpty(remoteMessage.getData().get("message")))
			{
				createNotification(remoteMessage.getData().get("message"), remoteMessage.getData().get("eventid"), remoteMessage.getData().get("entryid"));
				return;
			}
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null)
		{
			Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

			// Notification-only messages carry no event or entry id, so those extras are left off
			// the intent.
			createNotification(remoteMessage.getNotification().getBody(), null, null);
		}
	}

	/**
	 * Create and show a simple notification containing the received FCM message.
	 *
	 * @param messageBody FCM message body received.
	 */
	private void createNotification(String messageBody, String eventid, String entryId)
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			setupChannels(notificationManager);
		}

		// A random value from 0 to 59999 serves as both the notification id and the pending
		// intent's request code; posting with an id already on screen replaces that notification.
		Integer notificationId = new Random().nextInt(60000);

		Intent intent = new Intent(this, MainActivity.class);
		// If MainActivity is already in the task, the activities above it are cleared so it comes
		// to the front.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("message", messageBody);

		if (eventid !=null)
		{
			intent.putExtra("eventid", eventid);
		}

		if (entryId !=null)
		{
			intent.putExtra("entryid", entryId);
		}

		// FLAG_ONE_SHOT lets this pending intent be sent only once. The notification id is the
		// request code, so each notification keeps its own extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// On O and later the notification goes to the channel with ADMIN_CHANNEL_ID that
		// setupChannels has just registered; older versions ignore the id.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, ADMIN_CHANNEL_ID)
			.setSmallIcon(R.drawable.app_icon)
			.setColor(ContextCompat.getColor(this, R.color.actionBar))
			.setContentTitle("AthleteTRACKER")
			.setContentText(messageBody)
			.setAutoCancel(true)
			.setSound(defaultSoundUri)
			.setContentIntent(pendingIntent);

		notificationManager.notify(notificationId, notificationBuilder.build());
	}

	/*
	 * Setting up notification channels for android O and above
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void setupChannels(NotificationManager notificationManager)
	{
		CharSequence adminChannelName = "AthleteTRACKER";
		String adminChannelDescription = "AthleteTRACKER";

		// Creating a channel whose id already exists does not add a second channel, so running
		// this before every notification is allowed.
		NotificationChannel adminChannel = new NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_DEFAULT);
		adminChannel.setDescription(adminChannelDescription);
		adminChannel.enableLights(true);
		adminChannel.setLightColor(Color.RED);
		adminChannel.enableVibration(true);

		if (notificationManager != null)
		{
			notificationManager.createNotificationChannel(adminChannel);
		}
	}
}
