/*
 * Holds one event's tunable settings: polling intervals for list and map screens, result and
 * search limits, tracking delays and feature flags. It also builds request URLs from values read
 * by key through FIRConfig. Server-supplied strings come in through the setters. Numeric setters
 * parse the text, scaling interval seconds to milliseconds, and boolean setters turn "Yes" style
 * answers into flags. A number that fails to parse leaves the previous value. The getters choose
 * between normal, fast and replay intervals using enableFastReload and a replayMode argument.
 * writeToParcel and readFromParcel carry every stored field except the replay refresh rate, in one
 * fixed order, and CREATOR rebuilds instances from that stream.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.common.helpers.FIRConfig;
import dk.jaldedex.lib.R;

public class EventSettings implements Parcelable {

    private int appVersion = 0;

    private int mainEventId = 0;

    private int cacheKey = 0;

    /**
     * Interval fields hold milliseconds: their setters take seconds and multiply by 1000, so the
     * default 1000 is one second and 50000 is fifty seconds.
     */
    private int refreshInterval = 1000;
    private int reloadInterval = 50000;
    private int fastReloadInterval = 20000;

    /**
     * Map counterparts of the three intervals above, read by the map getters, which also take a
     * replay flag.
     */
    private int mapRefreshInterval = 1000;
    private int mapReloadInterval = 50000;
    private int mapFastReloadInterval = 20000;

    /**
     * Counts are stored as parsed, without scaling; topResultsCount is also sent in requests
     * through getRecordsUrlParam.
     */
    private int topResultsCount = 25;
    private int maxTopResultsCount = 1000;
    private int maxLiveResultsCount = 100;
    private int maxSearchResultsCount = 500;
    private int minAutoSearchChars = 3;

    /**
     * Tracking delays are stored exactly as parsed, with no unit conversion, unlike the intervals.
     */
    private int minTrackingDelay = 0;
    private int maxTrackingDelay = 0;

    /**
     * Flag defaults come from boolean resources when the object is constructed; a Parcel read or a
     * setter call replaces them.
     */
    private boolean validateResults = App.getBooleanRessource(R.bool.config_validateResults);
    private boolean updateTracking = App.getBooleanRessource(R.bool.config_updateTracking);
    private boolean updateRaceTime = App.getBooleanRessource(R.bool.config_updateRaceTime);
    private boolean enableProfileId = App.getBooleanRessource(R.bool.config_enableProfileId);
    private boolean enablePreResults = App.getBooleanRessource(R.bool.config_enablePreResults);
    private boolean enableWCSearch = App.getBooleanRessource(R.bool.config_enableWCSearch);
    private boolean enableLiveWCSearch = App.getBooleanRessource(R.bool.config_enableLiveWCSearch);
    private boolean enableAutoSearch = App.getBooleanRessource(R.bool.config_enableAutoSearch);
    private boolean enableLiveAutoSearch = App.getBooleanRessource(R.bool.config_enableLiveAutoSearch);

    /**
     * Not backed by a resource and changed only through its boolean setter; when true,
     * getReloadInterval and getMapReloadInterval return the fast variants.
     */
    private boolean enableFastReload = false;

    /**
     * Returned unscaled by getMapRefreshInterval in replay mode, in place of the millisecond map
     * interval; it is never written to the Parcel, so a rebuilt instance has 40 again.
     */
    private int REPLAY_MODE_REFRESH_RATE = 40;

    public EventSettings() {
    }

    /**
     * Used by CREATOR; fields first take their declared defaults, then readFromParcel overwrites
     * all of them except the replay rate.
     */
    public EventSettings(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel exactly, because a Parcel carries no field
        // names; cacheKey goes before mainEventId here, unlike the field declarations.
        dest.writeInt(appVersion);
        dest.writeInt(cacheKey);
        dest.writeInt(mainEventId);
        dest.writeInt(refreshInterval);
        dest.writeInt(reloadInterval);
        dest.writeInt(fastReloadInterval);
        dest.writeInt(mapRefreshInterval);
        dest.writeInt(mapReloadInterval);
        dest.writeInt(mapFastReloadInterval);
        dest.writeInt(topResultsCount);
        dest.writeInt(maxTopResultsCount);
        dest.writeInt(maxLiveResultsCount);
        dest.writeInt(maxSearchResultsCount);
        dest.writeInt(minAutoSearchChars);
        dest.writeInt(minTrackingDelay);
        dest.writeInt(maxTrackingDelay);

        // The ten flags travel as one array whose index order readFromParcel mirrors; adding a
        // flag means changing both sides and the array length there.
        dest.writeBooleanArray(
                new boolean[]{validateResults, updateTracking, updateRaceTime, enableProfileId, enablePreResults,
                        enableWCSearch, enableLiveWCSearch, enableAutoSearch, enableLiveAutoSearch, enableFastReload});
    }

    private void readFromParcel(Parcel in) {
        appVersion = in.readInt();
        cacheKey = in.readInt();
        mainEventId = in.readInt();
        refreshInterval = in.readInt();
        reloadInterval = in.readInt();
        fastReloadInterval = in.readInt();
        mapRefreshInterval = in.readInt();
        mapReloadInterval = in.readInt();
        mapFastReloadInterval = in.readInt();
        topResultsCount = in.readInt();
        maxTopResultsCount = in.readInt();
        maxLiveResultsCount = in.readInt();
        maxSearchResultsCount = in.readInt();
        minAutoSearchChars = in.readInt();
        minTrackingDelay = in.readInt();
        maxTrackingDelay = in.readInt();

        // readBooleanArray needs an array of exactly the written length, which is ten here. A
        // length mismatch throws instead of reading.
        boolean[] b = {false, false, false, false, false, false, false, false, false, false};
        in.readBooleanArray(b);
        validateResults = b[0];
        updateTracking = b[1];
        updateRaceTime = b[2];
        enableProfileId = b[3];
        enablePreResults = b[4];
        enableWCSearch = b[5];
        enableLiveWCSearch = b[6];
        enableAutoSearch = b[7];
        enableLiveAutoSearch = b[8];
        enableFastReload = b[9];
    }

    public int getAppVersion() {
        return appVersion;
    }

    /**
     * Parses a decimal string; non-numeric text or null raises NumberFormatException, which is
     * swallowed, so the previous value stays. The other numeric setters follow the same pattern.
     */
    public void setAppVersion(String appVersion) {
        try {
            this.appVersion = Integer.parseInt(appVersion);
        } catch (NumberFormatException ignored) {
        }
    }

    public int getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        try {
            this.cacheKey = Integer.parseInt(cacheKey);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Joins the base URL value with apiuser and apikey parameters, each read by key from
     * FIRConfig; the parameters are appended with a leading & rather than a question mark.
     */
    public String getBaseUrl() {
        return String.format("%s&apiuser=%s&apikey=%s", FIRConfig.getStringValue("UL_BASE_URL"),
                FIRConfig.getStringValue("UL_APU"), FIRConfig.getKeyValue("UL_APK"));
    }

    /**
     * Same base URL as getBaseUrl, but with a different user and key pair.
     */
    public String getGenUrl() {
        return String.format("%s&apiuser=%s&apikey=%s", FIRConfig.getStringValue("UL_BASE_URL"),
                FIRConfig.getStringValue("UL_MAPU"), FIRConfig.getKeyValue("UL_MAPK"));
    }

    public String getGpsBaseUrl() {
        return FIRConfig.getStringValue("UL_GPS_URL");
    }

    public String getCompany() {
        return FIRConfig.getStringValue("UL_COMPANY");
    }

    public String getSid() {
        return FIRConfig.getStringValue("UL_SID");
    }

    public int getMainEventId() {
        return mainEventId;
    }

    public void setMainEventId(String mainEventId) {
        try {
            this.mainEventId = Integer.parseInt(mainEventId);
        } catch (NumberFormatException ignored) {
        }
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * Converts seconds to milliseconds: "5" stores 5000.
     */
    public void setRefreshInterval(String refreshInterval) {
        try {
            this.refreshInterval = Integer.parseInt(refreshInterval) * 1000;
        } catch (NumberFormatException ignored) {
        }
    }

    public int getReloadInterval() {
        // With enableFastReload set, the fast interval replaces the normal one; with the defaults
        // that is 20000 instead of 50000.
        return enableFastReload ? this.fastReloadInterval : this.reloadInterval;
    }

    public void setReloadInterval(String reloadInterval) {
        try {
            this.reloadInterval = Integer.parseInt(reloadInterval) * 1000;
        } catch (NumberFormatException ignored) {
        }
    }

    public int getFastReloadInterval() {
        return fastReloadInterval;
    }

    public void setFastReloadInterval(String fastReloadInterval) {
        try {
            this.fastReloadInterval = Integer.parseInt(fastReloadInterval) * 1000;
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * When replayMode is true this returns the replay rate of 40, whatever the stored map interval
     * is.
     */
    public int getMapRefreshInterval(boolean replayMode) {
        return replayMode ? REPLAY_MODE_REFRESH_RATE : this.mapRefreshInterval;
    }

    public void setMapRefreshInterval(String refreshInterval) {
        try {
            this.mapRefreshInterval = Integer.parseInt(refreshInterval) * 1000;
        } catch (NumberFormatException ignored) {
        }
    }

    public int getMapReloadInterval(boolean replayMode) {
        if(replayMode) {
            // one day in milliseconds
            return 86400000;
        } else {
            // Outside replay this makes the same fast or normal choice as getReloadInterval,
            // applied to the map fields.
            return enableFastReload ? this.mapFastReloadInterval : this.mapReloadInterval;
        }
    }

    public void setMapReloadInterval(String reloadInterval) {
        try {
            this.mapReloadInterval = Integer.parseInt(reloadInterval) * 1000;
        } catch (NumberFormatException ignored) {
        }
    }

    public int getMapFastReloadInterval(boolean replayMode) {
        // In replay this returns the same one-day value as getMapReloadInterval; otherwise it
        // returns the fast map interval without checking enableFastReload.
        return replayMode ? 86400000 : this.mapFastReloadInterval;
    }

    public void setMapFastReloadInterval(String fastReloadInterval) {
        try {
            this.mapFastReloadInterval = Integer.parseInt(fastReloadInterval) * 1000;
        } catch (NumberFormatException ignored) {
        }
    }

    public int getTopResultsCount() {
        return topResultsCount;
    }

    public void setTopResultsCount(String topResultsCount) {
        try {
            this.topResultsCount = Integer.parseInt(topResultsCount);
        } catch (NumberFormatException ignored) {
        }
    }

    public int getMaxTopResultsCount() {
        return maxTopResultsCount;
    }

    public void setMaxTopResultsCount(String maxTopResultsCount) {
        try {
            this.maxTopResultsCount = Integer.parseInt(maxTopResultsCount);
        } catch (NumberFormatException ignored) {
        }
    }

    public int getMaxLiveResultsCount() {
        return maxLiveResultsCount;
    }

    public void setMaxLiveResultsCount(String maxLiveResultsCount) {
        try {
            this.maxLiveResultsCount = Integer.parseInt(maxLiveResultsCount);
        } catch (NumberFormatException ignored) {
        }
    }

    public int getMaxSearchResultsCount() {
        return maxSearchResultsCount;
    }

    public void setMaxSearchResultsCount(String maxSearchResultsCount) {
        try {
            this.maxSearchResultsCount = Integer.parseInt(maxSearchResultsCount);
        } catch (NumberFormatException ignored) {
        }
    }

    public int getMinAutoSearchChars() {
        return minAutoSearchChars;
    }

    public void setMinAutoSearchChars(String minAutoSearchChars) {
        try {
            this.minAutoSearchChars = Integer.parseInt(minAutoSearchChars);
        } catch (NumberFormatException ignored) {
        }
    }

    public int getMinTrackingDelay() {
        return minTrackingDelay;
    }

    public void setMinTrackingDelay(String minTrackingDelay) {
        try {
            this.minTrackingDelay = Integer.parseInt(minTrackingDelay);
        } catch (NumberFormatException ignored) {
        }
    }

    public int getMaxTrackingDelay() {
        return maxTrackingDelay;
    }

    public void setMaxTrackingDelay(String maxTrackingDelay) {
        try {
            this.maxTrackingDelay = Integer.parseInt(maxTrackingDelay);
        } catch (NumberFormatException ignored) {
        }
    }

    public boolean isValidateResults() {
        return validateResults;
    }

    public void setValidateResults(String validateResults) {
        // Only a case-insensitive "Yes" yields true; any other text, including "true" or "1",
        // yields false. The argument must be non-null, since equalsIgnoreCase is called on it. The
        // other string flag setters follow the same rule.
        if (validateResults.equalsIgnoreCase("Yes"))
            this.validateResults = true;
        else
            this.validateResults = false;
    }

    public boolean isUpdateTracking() {
        return updateTracking;
    }

    public void setUpdateTracking(String updateTracking) {
        if (updateTracking.equalsIgnoreCase("Yes"))
            this.updateTracking = true;
        else
            this.updateTracking = false;
    }

    public boolean isUpdateRaceTime() {
        return updateRaceTime;
    }

    public void setUpdateRaceTime(String updateRaceTime) {
        if (updateRaceTime.equalsIgnoreCase("Yes"))
            this.updateRaceTime = true;
        else
            this.updateRaceTime = false;
    }

    public boolean isEnableProfileId() {
        return enableProfileId;
    }

    public void setEnableProfileId(String enableProfileId) {
        if (enableProfileId.equalsIgnoreCase("Yes"))
            this.enableProfileId = true;
        else
            this.enableProfileId = false;
    }

    public boolean isEnablePreResults() {
        return enablePreResults;
    }

    public void setEnablePreResults(String enablePreResults) {
        if (enablePreResults.equalsIgnoreCase("Yes"))
            this.enablePreResults = true;
        else
            this.enablePreResults = false;
    }

    public boolean isEnableWCSearch() {
        return enableWCSearch;
    }

    public void setEnableWCSearch(String enableWCSearch) {
        if (enableWCSearch.equalsIgnoreCase("Yes"))
            this.enableWCSearch = true;
        else
            this.enableWCSearch = false;
    }

    public boolean isEnableLiveWCSearch() {
        return enableLiveWCSearch;
    }

    public void setEnableLiveWCSearch(String enableLiveWCSearch) {
        if (enableLiveWCSearch.equalsIgnoreCase("Yes"))
            this.enableLiveWCSearch = true;
        else
            this.enableLiveWCSearch = false;
    }

    public boolean isEnableAutoSearch() {
        return enableAutoSearch;
    }

    public void setEnableAutoSearch(String enableAutoSearch) {
        // "Yes" enables auto search only and leaves the live flag as it was; "On" enables both
        // flags. Any other text clears both, so this setter can overwrite a value set earlier
        // through setEnableLiveAutoSearch.
        if (enableAutoSearch.equalsIgnoreCase("Yes")) {
            this.enableAutoSearch = true;
        } else if (enableAutoSearch.equalsIgnoreCase("On")) {
            this.enableAutoSearch = true;
            this.enableLiveAutoSearch = true;
        } else {
            this.enableAutoSearch = false;
            this.enableLiveAutoSearch = false;
        }
    }

    public boolean isEnableLiveAutoSearch() {
        return enableLiveAutoSearch;
    }

    public void setEnableLiveAutoSearch(String enableLiveAutoSearch) {
        if (enableLiveAutoSearch.equalsIgnoreCase("Yes"))
            this.enableLiveAutoSearch = true;
        else
            this.enableLiveAutoSearch = false;
    }

    public boolean isEnableFastReload() {
        return enableFastReload;
    }

    public void setEnableFastReload(boolean enableFastReload) {
        this.enableFastReload = enableFastReload;
    }

    public String getRecordsUrlParam() {
        // With the default count this yields "&records=25".
        return String.format("&records=%d", this.topResultsCount);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    /**
     * The Parcelable framework reads this static field to rebuild instances; newArray only
     * allocates the array, leaving every entry null.
     */
    public static final Creator<EventSettings> CREATOR = new Creator<EventSettings>() {
        public EventSettings createFromParcel(Parcel in) {
            return new EventSettings(in);
        }

        public EventSettings[] newArray(int size) {
            return new EventSettings[size];
        }
    };
}
