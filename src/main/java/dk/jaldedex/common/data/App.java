/*
 * Keeps app-wide state in static fields on the Application subclass, so any code can reach the
 * context, resources, preferences and cache paths without passing a Context along. onCreate stores
 * the context and seeds preference defaults, and every static helper that touches mContext needs
 * that to have run first. Config data is loaded on first use and cached until reloadConfigData
 * replaces it. The selected event id is cached in memory and backed by the preferences file named
 * from mAPP. Heart rate, event info, selected event and distance exist only in memory.
 */
package dk.jaldedex.common.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.view.Display;
import android.view.WindowManager;

import dk.jaldedex.common.helpers.DateUtils;
import dk.jaldedex.lib.R;

import java.io.File;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class App extends MultiDexApplication {
    /**
     * mNAME is only what getAppName returns; mAPP also names the preferences file and the cache
     * directory, so setApp moves both.
     */
    private static String mNAME = "RunApp";
    private static String mAPP = "RunApp";

    private static Context mContext;
    private static ConfigData mConfigData;
    private static ConfigEvent mConfigEvent;

    private static EventData mSelectedEvent;
    private static int mSelectedEventId = 0;
    private static boolean mTestMode = false;
    private static boolean mUnexpectedFinish = false;

    private static EventInfo mEventInfo;
    private static Date mHeartRateDate;
    private static int mHeartRate;
    private static int mEventDistance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so the static helpers can resolve resources and preferences; calling them
        // before onCreate leaves mContext null.
        mContext = this;

        // With false, the XML defaults are applied only if they have never been applied, so values
        // the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }

    public static Context getContext() {
        return mContext;
    }

    public static String getStringRessource(int id) {
        return mContext.getResources().getString(id);
    }

    public static Boolean getBooleanRessource(int id) {
        return mContext.getResources().getBoolean(id);
    }

    public static XmlResourceParser getXmlRessource(int id) {
        return mContext.getResources().getXml(id);
    }


    public static Locale getLocale() {
        // One string resource supplies both language and country, e.g. a value "da" gives language
        // "da" and country "DA".
        return new Locale(getStringRessource(R.string.app_language), getStringRessource(R.string.app_language));
    }

    public static SharedPreferences getAppSharedPreferences() {
        // With the default mAPP of "RunApp" this opens the private file "RunAppPrefs".
        String prefsName = mAPP + "Prefs";
        return mContext.getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    public static String getAppCasheDir() {
        // News, social and getSubCasheDir paths all nest one level below this one; only a path
        // string is built and no directory is created.
        return mContext.getExternalCacheDir() + File.separator + mAPP;
    }

    public static String getNewsCasheDir() {
        return getAppCasheDir() + File.separator + "news";
    }

    public static String getSocialCasheDir() {
        return getAppCasheDir() + File.separator + "social";
    }

    public static String getSubCasheDir(String dir) {
        return getAppCasheDir() + File.separator + dir;
    }

    public static String getAppName() {
        return mNAME;
    }

    public static void setAppName(String mNAME) {
        App.mNAME = mNAME;
    }

    public static String getApp() {
        return mAPP;
    }

    public static void setApp(String mAPP) {
        App.mAPP = mAPP;
    }

    public static boolean getTestMode() {
        return mTestMode;
    }

    public static void setTestMode(boolean mTestMode) {
        App.mTestMode = mTestMode;
    }

    public static boolean isUnexpectedFinish() {
        return mUnexpectedFinish;
    }

    public static void setUnexpectedFinish(boolean mUnexpectedFinish) {
        App.mUnexpectedFinish = mUnexpectedFinish;
    }

    public static ConfigData getConfigData() {
        if (App.mConfigData == null) {
            // ConfigData.getLatestConfig runs once here and the result is reused until
            // reloadConfigData.
            App.mConfigData = ConfigData.getLatestConfig(mContext);
        }
        return App.mConfigData;
    }

    public static void reloadConfigData() {
        App.mConfigData = ConfigData.getLatestConfig(mContext);
    }

    public static ConfigEvent getConfigEvent() {
        // Any exception while resolving, such as from a missing config, becomes a null result, so
        // callers must check for null.
        try {
            return App.getConfigData().getEventForId(App.getSelectedEventId());
        } catch (Exception e) {
            return null;
        }
    }

    public static int getSelectedEventId() {
        // Zero means "not loaded yet", so while the id is 0 each call reads preferences again,
        // including when 0 itself is stored.
        if (App.mSelectedEventId == 0) {
            SharedPreferences prefs = App.getAppSharedPreferences();
            App.mSelectedEventId = prefs.getInt("dk.jaldedex.selected_event_id", 0);
        }
        return App.mSelectedEventId;
    }

    public static void setSelectedEventId(int eventId) {
        // Memory is updated first so getSelectedEventId sees the id at once; commit then writes it
        // synchronously under the key that getter reads.
        App.mSelectedEventId = eventId;

        SharedPreferences prefs = App.getAppSharedPreferences();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("dk.jaldedex.selected_event_id", eventId);
        editor.commit();
    }

    public static Date getEventDate() {
        return App.getConfigData().getDate();
    }

    public static EventInfo getEventInfo() {
        return mEventInfo;
    }

    public static void setEventInfo(EventInfo eventInfo) {
        App.mEventInfo = eventInfo;
    }

    public static EventData getSelectedEvent() {
        return mSelectedEvent;
    }

    public static void setSelectedEvent(EventData selectedEvent) {
        App.mSelectedEvent = selectedEvent;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public int getScreenWidth() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display size = wm.getDefaultDisplay();
        Point point = new Point();

        // Display.getSize needs API 13; older devices use the width and height getters, and only
        // the width is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            size.getSize(point);
        } else {
            point.x = size.getWidth();
            point.y = size.getHeight();
        }

        return point.x;
    }

    public static int getheartRate() {
        if (App.mHeartRateDate != null) {
            // Once the interval to the last reading time falls below -20, the reading counts as
            // stale and reads as 0 until setHeartRate runs again; with no reading yet it is also
            // 0.
            if (DateUtils.getTimeIntervalSinceNow(App.mHeartRateDate) < -20) {
                App.mHeartRate = 0;
            }
        }
        return App.mHeartRate;
    }

    public static void setHeartRate(int heartRate) {
        App.mHeartRateDate = new Date();
        App.mHeartRate = heartRate;
    }

    public static int getEventDistance() {
        return App.mEventDistance;
    }

    public static void setEventDistance(int eventDistance) {
        App.mEventDistance = eventDistance;
    }
}
