package dk.jaldedex.common.activities;

import android.content.Context;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.lib.R;

import static dk.jaldedex.common.activities.DrawerRows.intentFor;
import static dk.jaldedex.common.activities.DrawerRows.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Settings: a push or beacon switch reaches FirebaseMessaging as a topic subscription. */
public class SettingsTest extends AppTestCase
{
	/** The topic operations FirebaseInstanceId has queued for its server ("S!topic" subscribe, "U!topic" unsubscribe). */
	private static String topicQueue(Context context)
	{
		return context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "");
	}

	private static void tapPreference(PreferenceFragment settings, String key)
	{
		ListView list = settings.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == settings.findPreference(key))
				tap(list, i);
	}

	@Test
	public void switchesSubscribeAndUnsubscribeTheirTopics()
	{
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intentFor("settings")).setup();
		SettingsActivity a = c.get();
		String t = TestUtil.texts(a.getWindow().getDecorView());
		assertTrue(t, t.contains("Alerts") && t.contains("News") && t.contains("Favorites"));
		assertEquals("Settings", String.valueOf(a.getSupportActionBar().getTitle()));
		PreferenceFragment settings = (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.content_frame);

		// alerts off also drops the info topic
		tapPreference(settings, "pref_push_alerts");
		assertEquals(",U!info,U!alerts", topicQueue(a));
		tapPreference(settings, "pref_beacons_enabled");
		assertEquals(",U!info,U!alerts,S!beacons", topicQueue(a));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("pref_beacons_enabled", false));
		// alerts on again subscribes alerts only
		tapPreference(settings, "pref_push_alerts");
		assertEquals(",U!info,U!alerts,S!beacons,S!alerts", topicQueue(a));
		c.pause().stop().destroy();
	}
}
