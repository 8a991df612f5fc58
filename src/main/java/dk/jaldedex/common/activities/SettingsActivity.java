/*
 * Keeps push-topic subscriptions in line with three notification preferences and shows the
 * settings screen. The activity registers itself as a listener on the default shared preferences
 * in onCreate and unregisters in onDestroy. Each change to a watched key subscribes or
 * unsubscribes the matching messaging topic and logs the new value as "1" or "0". The nested
 * fragment loads the preference screen from XML and carries its own listener with a similar
 * key-to-topic mapping. Back and home both finish with the same fade-out.
 */
package dk.jaldedex.common.activities;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import com.google.firebase.messaging.FirebaseMessaging;

import dk.jaldedex.lib.R;

@TargetApi(11)
public class SettingsActivity extends BaseDrawerActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Keys compared against the key passed to the preference listeners below.
	 */
	public static final String KEY_PREF_PUSH_ALERTS = "pref_push_alerts";
	public static final String KEY_PREF_PUSH_FAVORITES = "pref_push_favorites";
	public static final String KEY_PREF_PUSH_INFO = "pref_push_info";
	public static final String KEY_PREF_BEACONS_ENABLED = "pref_beacons_enabled";
	
	/**
	 * Topic names passed to FirebaseMessaging subscribe and unsubscribe calls.
	 */
	public static final String FCM_TOPICS_ALERTS = "alerts";
	public static final String FCM_TOPICS_INFO = "info";
	public static final String FCM_TOPICS_BEACONS = "beacons";
		
	public static final String CH_PUSH_INFO = "ch_info";
	public static final String CH_PUSH_ALERTS = "ch_alerts";
	public static final String CH_PUSH_BEACONS = "ch_beacons";
	public static final String CH_PUSH_FAVORITES = "ch_favorites";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentViewForSettings();
		
		if (getResources().getBoolean(R.bool.config_enableUpperCaseHeaders) == true)
		{
			setDefaultTitle(getString(R.string.app_settings).toUpperCase());
		}
		else
		{
			setDefaultTitle(R.string.app_settings);
		}
		
		// Listening on the default preferences lets changes made through the preference screen
		// reach this activity; the unregister in onDestroy pairs with this call.
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);		
		p.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy()
	{
		PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Loads the preference screen from XML; its listener casts the host activity to BaseActivity
	 * for logging, so it must be hosted by one.
	 */
	public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
		{
			Log.d("DEBUG","onSharedPreferenceChanged: " + key);
			
			if (key.equals(KEY_PREF_PUSH_ALERTS))
			{
				// Unlike the activity's listener, turning alerts on here subscribes only the
				// alerts topic and does not look at the info preference.
				if (prefs.getBoolean(key, true))
				{
					FirebaseMessaging.getInstance().subscribeToTopic(FCM_TOPICS_ALERTS);
					((BaseActivity) getActivity()).logSettings(KEY_PREF_PUSH_ALERTS, "1");
				}
				else
				{
					FirebaseMessaging.getInstance().unsubscribeFromTopic(FCM_TOPICS_INFO);
					FirebaseMessaging.getInstance().unsubscribeFromTopic(FCM_TOPICS_ALERTS);
					((BaseActivity) getActivity()).logSettings(KEY_PREF_PUSH_ALERTS, "0");
				}				
			}
			else if (key.equals(KEY_PREF_PUSH_INFO))
			{
				if (prefs.getBoolean(key, true))
				{
					FirebaseMessaging.getInstance().subscribeToTopic(FCM_TOPICS_INFO);
					((BaseActivity) getActivity()).logSettings(KEY_PREF_PUSH_INFO, "1");
				}
				else
				{
					FirebaseMessaging.getInstance().unsubscribeFromTopic(FCM_TOPICS_INFO);
					((BaseActivity) getActivity()).logSettings(KEY_PREF_PUSH_INFO, "0");
				}				
			}
			else if (key.equals(KEY_PREF_BEACONS_ENABLED))
			{
				// Here a missing beacons value reads as on, while the activity's listener reads it
				// as off.
				if (prefs.getBoolean(key, true))
				{
					FirebaseMessaging.getInstance().subscribeToTopic(FCM_TOPICS_BEACONS);
					((BaseActivity) getActivity()).logSettings(KEY_PREF_BEACONS_ENABLED, "1");
				}
				else
				{
					FirebaseMessaging.getInstance().unsubscribeFromTopic(FCM_TOPICS_BEACONS);
					((BaseActivity) getActivity()).logSettings(KEY_PREF_BEACONS_ENABLED, "0");
				}				
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId == android.R.id.home)
		{
			finish();
			overridePendingTransition(R.anim.hold, R.anim.fade_out);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back acts like home: it finishes with the same fade-out and does not call super.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
		overridePendingTransition(R.anim.hold, R.anim.fade_out);
		return;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		Log.d("DEBUG","onSharedPreferenceChanged: " + key);
		
		if (key.equals(KEY_PREF_PUSH_ALERTS))
		{
			// A missing value reads as on for alerts and info, so an absent preference counts as
			// enabled.
			if (prefs.getBoolean(key, true))
			{
				FirebaseMessaging.getInstance().subscribeToTopic(FCM_TOPICS_ALERTS);
				if (prefs.getBoolean(KEY_PREF_PUSH_INFO, true))
				{
					FirebaseMessaging.getInstance().subscribeToTopic(FCM_TOPICS_INFO);
				}
				// The logged value mirrors the new preference state, "1" for on and "0" for off.
				logSettings(KEY_PREF_PUSH_ALERTS, "1");
			}
			else
			{
				// Turning alerts off also drops the info topic. Turning alerts back on subscribes
				// to info again if its preference is on.
				FirebaseMessaging.getInstance().unsubscribeFromTopic(FCM_TOPICS_INFO);
				FirebaseMessaging.getInstance().unsubscribeFromTopic(FCM_TOPICS_ALERTS);
				logSettings(KEY_PREF_PUSH_ALERTS, "0");
			}				
		}
		else if (key.equals(KEY_PREF_PUSH_INFO))
		{
			if (prefs.getBoolean(key, true))
			{
				FirebaseMessaging.getInstance().subscribeToTopic(FCM_TOPICS_INFO);
				logSettings(KEY_PREF_PUSH_INFO, "1");
			}
			else
			{
				FirebaseMessaging.getInstance().unsubscribeFromTopic(FCM_TOPICS_INFO);
				logSettings(KEY_PREF_PUSH_INFO, "0");
			}				
		}
		else if (key.equals(KEY_PREF_BEACONS_ENABLED))
		{
			// A missing beacons value reads as off here.
			if (prefs.getBoolean(key, false))
			{
				FirebaseMessaging.getInstance().subscribeToTopic(FCM_TOPICS_BEACONS);
				logSettings(KEY_PREF_BEACONS_ENABLED, "1");
			}
			else
			{
				FirebaseMessaging.getInstance().unsubscribeFromTopic(FCM_TOPICS_BEACONS);
				logSettings(KEY_PREF_BEACONS_ENABLED, "0");
			}				
		}
		
	}
}
