package dk.jaldedex.common.helpers;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Static facade over Firebase Analytics. Every log call becomes one Firebase event with string
 * parameters (null values are left out). Nothing is logged until setFIRInstance has been called,
 * or while the config switch turns logging off.
 */
public class FIRAnalytics {
	/**
	 * Values of the Analytics element of config.xml (ConfigData.analyticsConfig). 0, also the
	 * value when the element is missing, logs everything; any other value turns logging off.
	 */
	public static final int CONFIG_LOGGING_ON = 0;

	private static FirebaseAnalytics mFirebaseAnalytics;
	private static int mConfig = CONFIG_LOGGING_ON;
	private static String mLastScreenId = null;

	public static void setFIRInstance(FirebaseAnalytics firebaseAnalytics) {
		mFirebaseAnalytics = firebaseAnalytics;
	}

	/**
	 * Gates the log calls of this class only; Firebase's own automatic events are not affected.
	 * It may come before or after setFIRInstance.
	 */
	public static void setFIRConfig(int analyticsConfig) {
		mConfig = analyticsConfig;
	}

	/**
	 * The class's simple name without "Activity", in lower case with underscores:
	 * ULEventsActivity gives "ul_events", ParticipantActivityExt gives "participant_ext".
	 */
	public static String getScreenId(Class<?> screenClass) {
		String name = screenClass.getSimpleName().replace("Activity", "");
		return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2")
				.replaceAll("([A-Z])([A-Z][a-z])", "$1_$2")
				.toLowerCase();
	}

	/**
	 * The screen id of the latest logScreenView call, for dialogs and parsers that have no
	 * activity of their own. Null before the first screen view.
	 */
	public static String getLastScreenId() {
		return mLastScreenId;
	}

	public static void logScreenView(String screenId, String title, String value) {
		mLastScreenId = screenId;
		logEvent("screen_open", screenId, "title", title, "value", value);
	}

	public static void logElement(String screenId, String item, String id, String value) {
		logEvent("element_select", screenId, "item", item, "item_id", id, "value", value);
	}

	public static void logDialog(String screenId, String dialog, String element, String item) {
		logEvent("dialog_action", screenId, "dialog", dialog, "element", element, "item", item);
	}

	public static void logPageOpen(String screenId, String page, String item, String value) {
		logEvent("page_open", screenId, "page", page, "item", item, "value", value);
	}

	public static void logNewsOpen(String screenId, String film, String item, String value) {
		logEvent("news_open", screenId, "film", film, "item", item, "value", value);
	}

	public static void logSettings(String screenId, String item, String value) {
		logEvent("settings_change", screenId, "item", item, "value", value);
	}

	public static void logError(String screenId, String errId, String errName, String errValue) {
		logEvent("app_error", screenId, "error_id", errId, "error_name", errName, "error_value", errValue);
	}

	/**
	 * @param nameValues pairs of parameter name and value
	 */
	private static void logEvent(String event, String screenId, String... nameValues) {
		if (mFirebaseAnalytics == null || mConfig != CONFIG_LOGGING_ON) return;

		Bundle params = new Bundle();
		if (screenId != null) {
			params.putString("screen_id", screenId);
		}
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			if (nameValues[i + 1] != null) {
				params.putString(nameValues[i], nameValues[i + 1]);
			}
		}
		mFirebaseAnalytics.logEvent(event, params);
		Log.d("DEBUG", "FIRAnalytics " + event + " " + params);
	}

}
