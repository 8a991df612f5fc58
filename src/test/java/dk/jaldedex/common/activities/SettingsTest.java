package dk.jaldedex.common.activities;

import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.lib.R;

import static dk.jaldedex.TestUtil.drawerRow;
import static dk.jaldedex.TestUtil.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Settings: a push or beacon switch reaches FirebaseMessaging as a topic subscription. */
public class SettingsTest extends AppTestCase
{
	/**
	 * The topic operations FirebaseInstanceId has queued for its server ("S!topic" subscribe, "U!topic" unsubscribe),
	 * kept in its store's preferences ("com.google.android.gms.appid", key "topic_operation_queue"). The store is a
	 * static of FirebaseInstanceId that outlives a test's application, so it is read through FirebaseInstanceId.
	 */
	private static String topicQueue() throws Exception
	{
		FirebaseInstanceId.getInstance();
		for (Field field : FirebaseInstanceId.class.getDeclaredFields())
		{
			if (!Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive())
				continue;
			field.setAccessible(true);
			Object store = field.get(null);
			for (Field inner : store == null ? new Field[0] : store.getClass().getDeclaredFields())
			{
				if (inner.getType() == SharedPreferences.class)
				{
					inner.setAccessible(true);
					return ((SharedPreferences) inner.get(store)).getString("topic_operation_queue", "");
				}
			}
		}
		throw new AssertionError("no FirebaseInstanceId store");
	}

	private static void tapPreference(PreferenceFragment settings, String key)
	{
		ListView list = settings.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == settings.findPreference(key))
				tap(list, i);
	}

	@Test
	public void switchesSubscribeAndUnsubscribeTheirTopics() throws Exception
	{
		SettingsActivity a = start(SettingsActivity.class, drawerRow("settings")).get();
		String t = TestUtil.texts(a.getWindow().getDecorView());
		assertTrue(t, t.contains("Alerts") && t.contains("News") && t.contains("Favorites"));
		assertEquals("Settings", String.valueOf(a.getSupportActionBar().getTitle()));
		PreferenceFragment settings = (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.content_frame);

		// alerts off also drops the info topic
		String queue = topicQueue();
		tapPreference(settings, "pref_push_alerts");
		assertEquals(queue + ",U!info,U!alerts", topicQueue());
		tapPreference(settings, "pref_beacons_enabled");
		assertEquals(queue + ",U!info,U!alerts,S!beacons", topicQueue());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("pref_beacons_enabled", false));
		// alerts on again subscribes alerts, and info as its preference is still on
		tapPreference(settings, "pref_push_alerts");
		assertEquals(queue + ",U!info,U!alerts,S!beacons,S!alerts,S!info", topicQueue());
	}
}
