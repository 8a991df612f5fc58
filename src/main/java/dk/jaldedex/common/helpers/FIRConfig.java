package dk.jaldedex.common.helpers;

import android.content.res.XmlResourceParser;
import android.util.Log;

import dk.jaldedex.common.data.App;
import dk.jaldedex.lib.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Remote-config style settings (server URLs, API users and keys). The values come from the
 * resource res/xml/remote_config_defaults.xml, in the Firebase Remote Config defaults format:
 * <code>&lt;defaultsMap&gt;&lt;entry&gt;&lt;key&gt;K&lt;/key&gt;&lt;value&gt;V&lt;/value&gt;&lt;/entry&gt;...&lt;/defaultsMap&gt;</code>.
 * They are read on first use, so the getters also work before init. A missing key gives "".
 */
public class FIRConfig {
	private static Map<String, String> mValues = null;

	/**
	 * (Re)loads the values from the resource.
	 *
	 * @param developerMode kept from the Remote Config API (fetch without throttling); there is
	 *                      no fetch, so it changes nothing
	 */
	public static synchronized void init(boolean developerMode) {
		mValues = readDefaults();
	}

	public static String getStringValue(String key) {
		return getValue(key);
	}

	/**
	 * For API keys and secrets; returns the value as stored.
	 */
	public static String getKeyValue(String key) {
		return getValue(key);
	}

	private static synchronized String getValue(String key) {
		if (mValues == null) {
			mValues = readDefaults();
		}
		String value = mValues.get(key);
		return value != null ? value : "";
	}

	/**
	 * Each entry's key comes before its value. An empty value has no text, so its key reads as "".
	 */
	private static Map<String, String> readDefaults() {
		Map<String, String> values = new HashMap<String, String>();
		XmlResourceParser parser = App.getXmlRessource(R.xml.remote_config_defaults);
		try {
			String key = null;
			String tag = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tag = parser.getName();
				} else if (eventType == XmlPullParser.TEXT) {
					if ("key".equals(tag)) {
						key = parser.getText();
					} else if ("value".equals(tag)) {
						values.put(key, parser.getText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tag = null;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			Log.d("DEBUG", "FIRConfig: " + e);
		} finally {
			parser.close();
		}
		return values;
	}

}
