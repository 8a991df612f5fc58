/*
 * Holds one event's descriptive fields, schedule, distances, genders and race records, and turns
 * them into display lists and results-query URLs. Setters that take a String parse an integer and
 * keep the previous value when parsing fails. The object travels through an Android Parcel:
 * writeToParcel and readFromParcel must keep the same field order, and reading restores the parent
 * links from each distance and segment. The list builders getCategoryNames, getNCCategoryNames and
 * getSplitNames produce index layouts that getResultsUrl maps back to genders, categories and
 * splits, so both sides must change together. isLive and isAutoSearchEnabled compare distance
 * start and end times with now, shifted by clockSkew.
 */
package dk.jaldedex.common.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import dk.jaldedex.common.helpers.DateUtils;
import dk.jaldedex.common.helpers.FileUtils;
import dk.jaldedex.lib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

public class EventData implements Parcelable {
    /**
     * Used in the favorites and channels file names and as the eventid parameter of every results
     * query.
     */
    private int eventId = 0;
    private int status = 0;
    /**
     * Sport code that getSportName turns into a label; codes it does not list get the same label
     * as code 0.
     */
    private int sport = 0;
    private String title = "";
    private String shortTitle = "";
    private String nation = "";
    /**
     * When empty, getNationName falls back to the nation code.
     */
    private String nationName = "";
    private String countryCode = "";
    private String location = "";
    private String description = "";
    private String descriptionEN = "";
    private String appMessage = "";
    private String appUrl = "";
    private String eventUrl = "";
    private String trackerEventCode = "";
    private String splashUrl = "";
    private long splashTime = 0;
    private boolean useMapTracker = false;
    private boolean enableReplayMode = false;
    /**
     * Backing field for both isCerticicate and isCertificate.
     */
    private boolean enableCerticicate = false;
    /**
     * Stays null until setCoordinate gets a two-part "lat,lng" string; getDistanceToLocation
     * checks for null.
     */
    private LatLng coordinate;
    /**
     * Null means getTimeZone returns DateUtils.getDkTimeZone() instead.
     */
    private SimpleTimeZone timeZone;
    private Date date;
    private Date endDate;
    /**
     * Added to each start and end interval in isLive before it is compared with zero.
     */
    private long clockSkew = 0;

    /**
     * Gender codes in their stored order; that order defines the gender slots in getGenderNames
     * and in getResultsUrl's categoryIndex mapping.
     */
    private List<String> genders = new ArrayList<String>();
    private List<EventDistance> distances = new ArrayList<EventDistance>();
    private List<RaceRecord> raceRecords = new ArrayList<RaceRecord>();
    private MapData mapData = null;

    /**
     * Null until setConfig is called or a parcel supplies it.
     */
    private EventConfig config = null;
    /**
     * isAutoSearchEnabled reads this field directly, so it must be set before that call;
     * getResultsUrl uses its own settings argument instead.
     */
    private EventSettings settings = null;

    public EventData() {
    }

    public EventData(EventSettings settings) {
        this.settings = settings;
    }

    /**
     * Fields are written in a fixed order that readFromParcel reads back one by one; adding,
     * removing or reordering a field on one side only corrupts every field after it. Booleans go
     * out as 1 or 0, and the dates and time zone go through writeValue.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(eventId);
        dest.writeInt(status);
        dest.writeInt(sport);
        dest.writeString(title);
        dest.writeString(shortTitle);
        dest.writeString(nation);
        dest.writeString(nationName);
        dest.writeString(countryCode);
        dest.writeString(location);
        dest.writeString(description);
        dest.writeString(descriptionEN);
        dest.writeString(appMessage);
        dest.writeString(appUrl);
        dest.writeString(eventUrl);
        dest.writeString(trackerEventCode);
        dest.writeString(splashUrl);
        dest.writeLong(splashTime);
        dest.writeInt(useMapTracker ? 1 : 0);
        dest.writeInt(enableReplayMode ? 1 : 0);
        dest.writeInt(enableCerticicate ? 1 : 0);
        dest.writeValue(date);
        dest.writeValue(endDate);
        dest.writeValue(timeZone);
        dest.writeLong(clockSkew);
        dest.writeParcelable(coordinate, 0);
        dest.writeList(genders);
        dest.writeList(distances);
        dest.writeList(raceRecords);
        dest.writeParcelable(mapData, 0);
        dest.writeParcelable(config, 0);
        dest.writeParcelable(settings, 0);
    }

    /**
     * Rebuilds an instance from a parcel written by writeToParcel; used by CREATOR.
     */
    public EventData(Parcel from) {
        this.readFromParcel(from);
    }

    /**
     * Reads in exactly the order writeToParcel wrote. readList appends into the lists created by
     * the field initialisers, so a fresh instance ends up holding only the parceled items.
     */
    private void readFromParcel(Parcel from) {
        eventId = from.readInt();
        status = from.readInt();
        sport = from.readInt();
        title = from.readString();
        shortTitle = from.readString();
        nation = from.readString();
        nationName = from.readString();
        countryCode = from.readString();
        location = from.readString();
        description = from.readString();
        descriptionEN = from.readString();
        appMessage = from.readString();
        appUrl = from.readString();
        eventUrl = from.readString();
        trackerEventCode = from.readString();
        splashUrl = from.readString();
        splashTime = from.readLong();
        // Any positive int is read as true, matching the 1 or 0 that writeToParcel writes.
        useMapTracker = (from.readInt() > 0);
        enableReplayMode = (from.readInt() > 0);
        enableCerticicate = (from.readInt() > 0);
        date = (Date) from.readValue(Date.class.getClassLoader());
        endDate = (Date) from.readValue(Date.class.getClassLoader());
        timeZone = (SimpleTimeZone) from.readValue(SimpleTimeZone.class.getClassLoader());
        clockSkew = from.readLong();
        coordinate = (LatLng) from.readParcelable(LatLng.class.getClassLoader());
        from.readList(genders, String.class.getClassLoader());
        from.readList(distances, EventDistance.class.getClassLoader());
        from.readList(raceRecords, RaceRecord.class.getClassLoader());
        mapData = (MapData) from.readParcelable(MapData.class.getClassLoader());
        config = (EventConfig) from.readParcelable(EventConfig.class.getClassLoader());
        settings = (EventSettings) from.readParcelable(EventSettings.class.getClassLoader());

        // setup relations
        for (EventDistance distance : distances) {
            // After the lists are read, each distance is pointed back at this event and each of
            // its segments at that distance, so code that walks from a segment up to its event
            // works on a parceled copy.
            distance.setParent(this);
            for (EventSegment segment : distance.getSegments()) {
                segment.setParent(distance);
            }
        }
    }

    /**
     * Android needs this static Creator to rebuild EventData from a Parcel; newArray only
     * allocates an empty array of the requested size.
     */
    public static final Creator<EventData> CREATOR =
            new Creator<EventData>() {

                public EventData createFromParcel(Parcel from) {
                    return new EventData(from);
                }

                public EventData[] newArray(int size) {
                    return new EventData[size];
                }
            };

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public EventSettings getEventSettings() {
        return settings;
    }

    public void setEventSettings(EventSettings settings) {
        this.settings = settings;
    }

    public MapData getMapData() {
        return mapData;
    }

    public void setMapData(MapData mapData) {
        this.mapData = mapData;
    }

    public EventConfig getConfig() {
        return config;
    }

    public void setConfig(EventConfig config) {
        this.config = config;
    }

    public int getEventId() {
        return eventId;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null or non-numeric text such as "abc", so
     * those inputs leave the previous id (0 by default) unchanged.
     */
    public void setEventId(String value) {
        try {
            this.eventId = Integer.parseInt(value);
        } catch (NumberFormatException ex1) {
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * Same parsing rule as setEventId: unparseable text leaves the current status in place.
     */
    public void setStatus(String value) {
        try {
            this.status = Integer.parseInt(value);
        } catch (NumberFormatException ex1) {
        }
    }


    public int getSport() {
        return sport;
    }

    /**
     * Codes 0 to 12 and 100 each select their own string resource; any other code, for example 42,
     * falls to the default branch and returns the label for code 0.
     */
    public String getSportName() {
        switch (this.sport) {
            case 0:
            default:
                return App.getStringRessource(R.string.ultimatelive_sport0);
            case 1:
                return App.getStringRessource(R.string.ultimatelive_sport1);
            case 2:
                return App.getStringRessource(R.string.ultimatelive_sport2);
            case 3:
                return App.getStringRessource(R.string.ultimatelive_sport3);
            case 4:
                return App.getStringRessource(R.string.ultimatelive_sport4);
            case 5:
                return App.getStringRessource(R.string.ultimatelive_sport5);
            case 6:
                return App.getStringRessource(R.string.ultimatelive_sport6);
            case 7:
                return App.getStringRessource(R.string.ultimatelive_sport7);
            case 8:
                return App.getStringRessource(R.string.ultimatelive_sport8);
            case 9:
                return App.getStringRessource(R.string.ultimatelive_sport9);
            case 10:
                return App.getStringRessource(R.string.ultimatelive_sport10);
            case 11:
                return App.getStringRessource(R.string.ultimatelive_sport11);
            case 12:
                return App.getStringRessource(R.string.ultimatelive_sport12);
            case 100:
                return App.getStringRessource(R.string.ultimatelive_sport100);
        }
    }

    /**
     * Unparseable text keeps the current sport code, so getSportName keeps returning the old
     * label.
     */
    public void setSport(String value) {
        try {
            this.sport = Integer.parseInt(value);
        } catch (NumberFormatException ex1) {
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public void setShortTitle(String value) {
        this.shortTitle = value;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    /**
     * Example: nationName "" and nation "X" returns "X"; a non-empty nationName always wins.
     */
    public String getNationName() {
        if (nationName.length() > 0) {
            return nationName;
        } else {
            return nation;
        }
    }

    public void setNationName(String value) {
        this.nationName = value;
    }

    /**
     * Only when both the name and the code are non-empty is the result "name (code)"; otherwise it
     * falls back to getNationName, which returns just one of them.
     */
    public String getNationNameAndCode() {
        if ((nationName.length() > 0) && (nation.length() > 0)) {
            return String.format("%s (%s)", nationName, nation);
        } else {
            return getNationName();
        }
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String value) {
        this.countryCode = value;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Starts from the sport label and appends ", location" only when location is non-empty, so an
     * event without a location shows just the sport.
     */
    public String getSportLocation() {
        String result = getSportName();

        if (location.length() > 0) {
            result = String.format("%s, %s", result, getLocation());
        }

        return result;
    }

    public String getAppMessage() {
        return appMessage;
    }

    public void setAppMessage(String value) {
        this.appMessage = value;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getEventUrl() {
        return eventUrl;
    }

    public void setEventUrl(String value) {
        this.eventUrl = value;
    }

    public String getTrackerEventCode() {
        return trackerEventCode;
    }

    public void setTrackerEventCode(String value) {
        this.trackerEventCode = value;
    }

    public boolean useMapTracker() {
        return useMapTracker;
    }

    /**
     * "1" or any other positive number gives true, "0" or a negative number gives false, and
     * unparseable text leaves the flag unchanged.
     */
    public void setUseMapTracker(String value) {
        try {
            this.useMapTracker = (Integer.parseInt(value) > 0);
        } catch (NumberFormatException ex1) {
        }
    }

    /**
     * Returns the same field as isCertificate.
     */
    public boolean isCerticicate() {
        return enableCerticicate;
    }

    public void setEnableCerticicate(boolean enableCerticicate) {
        this.enableCerticicate = enableCerticicate;
    }

    public String getSplashUrl() {
        return splashUrl;
    }

    public void setSplashUrl(String value) {
        this.splashUrl = value;
    }

    public long getSplashTime() {
        return splashTime;
    }

    public void setSplashTime(long value) {
        this.splashTime = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getDescriptionEN() {
        return descriptionEN;
    }

    public void setDescriptionEN(String value) {
        this.descriptionEN = value;
    }


    public LatLng getCoordinate() {
        return coordinate;
    }

    /**
     * Needs exactly two comma-separated parts: "55.6,12.5" becomes LatLng(55.6, 12.5), while
     * "55.6" or "1,2,3" leaves the coordinate unchanged. A part that is not a number makes
     * Double.parseDouble throw NumberFormatException to the caller.
     */
    public void setCoordinate(String value) {
        String[] parts = value.split(",");
        if (parts.length == 2) {
            this.coordinate = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
        }
    }

    public long getClockSkew() {
        return clockSkew;
    }

    public void setClockSkew(long value) {
        this.clockSkew = value;
    }

    /**
     * Callers always get a zone: the one set by setTimeZone, or the DateUtils default when none
     * was set.
     */
    public SimpleTimeZone getTimeZone() {
        if (timeZone != null) {
            return timeZone;
        } else {
            return DateUtils.getDkTimeZone();
        }
    }

    /**
     * Builds a "GMT±HH:MM" id from a minute offset. For example, -330 gives abs 330, 330 / 60 = 5
     * and 330 % 60 = 30, so the id is "GMT-05:30"; 0 keeps plain "GMT". SimpleTimeZone takes its
     * raw offset in milliseconds, so the minutes are scaled by DateUtils.ONE_MIN, and no
     * daylight-saving rules are attached.
     */
    public void setTimeZone(int offsetInMinutes) {
        String timeZoneId = "GMT";

        if (offsetInMinutes < 0) {
            timeZoneId = String.format("GMT-%02d:%02d", Math.abs(offsetInMinutes) / 60, Math.abs(offsetInMinutes) % 60);
        } else if (offsetInMinutes > 0) {
            timeZoneId = String.format("GMT+%02d:%02d", offsetInMinutes / 60, offsetInMinutes % 60);
        }

        timeZone = new SimpleTimeZone(offsetInMinutes * DateUtils.ONE_MIN, timeZoneId);

        Log.d("DEBUG", "EventTimeZone: " + timeZone.getDisplayName() + " // " + timeZoneId);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date dateTime) {
        this.date = dateTime;
    }

    /**
     * A null calendar is ignored and keeps the previous date.
     */
    public void setDate(Calendar calendar) {
        if (calendar != null) {
            this.date = DateUtils.getDateFromCalendar(calendar);
        }
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date dateTime) {
        this.endDate = dateTime;
    }

    /**
     * With an end date the result is "start - end", both formatted by DateUtils.getDayMonthString;
     * with only a start date it is that one day; with neither it is an empty string.
     */
    public String getDateRange() {
        if (endDate != null) {
            return String.format("%s - %s", DateUtils.getDayMonthString(date), DateUtils.getDayMonthString(endDate));
        } else if (date != null) {
            return DateUtils.getDayMonthString(date);
        } else {
            return "";
        }
    }

    public void addDistance(EventDistance distance) {
        distances.add(distance);
    }

    public List<EventDistance> getDistances() {
        return distances;
    }

    /**
     * Linear scan that returns the first distance whose id equals the argument, or null when none
     * matches; isLive relies on this lookup.
     */
    public EventDistance getDistanceForId(String distanceId) {
        for (EventDistance distance : distances) {
            if (distance.getDistanceId().equals(distanceId)) {
                return distance;
            }
        }

        return null;
    }

    public void addGender(String gender) {
        genders.add(gender);
    }

    public List<String> getGenders() {
        return genders;
    }

    public void addRaceRecord(RaceRecord raceRecord) {
        raceRecords.add(raceRecord);
    }

    public List<RaceRecord> getRaceRecords() {
        return raceRecords;
    }

    /**
     * results[0] starts at Integer.MAX_VALUE, so an event without a coordinate reports a very
     * large distance instead of 0. Otherwise Location.distanceBetween writes the distance in
     * metres into results[0].
     */
    public float getDistanceToLocation(Location location) {
        float results[] = {Integer.MAX_VALUE, 0, 0};

        if (getCoordinate() != null) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), getCoordinate().latitude, getCoordinate().longitude, results);
        }

        return results[0];
    }

    /**
     * Example: eventId 42 gives "favorites42.txt"; isFavorites and getResultsUrl read this file.
     */
    public String getFavoritesFileName() {
        return String.format("favorites%d.txt", eventId);
    }

    /**
     * Example: eventId 42 gives "channels42.txt".
     */
    public String getNotificationsFileName() {
        return String.format("channels%d.txt", eventId);
    }

    /**
     * One title per distance in list order; when there are no distances the list holds a single
     * "-", so it is never empty.
     */
    public List<String> getDistanceNames() {
        List<String> results = new ArrayList<String>();

        for (EventDistance distance : distances) {
            results.add(distance.getTitle());
        }

        if (results.size() == 0) {
            results.add("-");
        }

        return results;
    }

    /**
     * A distance with more than one segment adds only its segments with a positive segment
     * distance, prefixed "distance - " only when the event has several distances; a distance with
     * zero or one segment adds its own title. Example: with two distances, "A" having segments s1
     * (5), s2 (0) and s3 (10) adds "A - s1" and "A - s3".
     */
    public List<String> getDistanceSegmentNames() {
        List<String> results = new ArrayList<String>();

        for (EventDistance distance : distances) {
            if (distance.getSegments().size() > 1) {
                for (EventSegment segment : distance.getSegments()) {
                    if (segment.getSegmentDistance() > 0) {
                        if (distances.size() > 1) {
                            results.add(String.format("%s - %s", distance.getTitle(), segment.getTitle()));
                        } else {
                            results.add(segment.getTitle());
                        }
                    }
                }
            } else {
                results.add(distance.getTitle());
            }
        }

        return results;
    }

    /**
     * The optional overall label comes first, then one label per stored gender code. Only exact,
     * case-sensitive "M", "W" and "X" are mapped; other codes are skipped.
     */
    public List<String> getGenderNames(boolean includeOverall) {
        List<String> results = new ArrayList<String>();

        if (includeOverall) {
            results.add(App.getStringRessource(R.string.results_overall_label));
        }

        if (genders != null) {
            for (String gender : genders) {
                if (gender.equals("M")) {
                    results.add(App.getStringRessource(R.string.app_gender_men));
                } else if (gender.equals("W")) {
                    results.add(App.getStringRessource(R.string.app_gender_women));
                } else if (gender.equals("X")) {
                    results.add(App.getStringRessource(R.string.app_gender_mix));
                }
            }
        }

        return results;
    }

    /**
     * Compares case-insensitively by upper-casing the tag; M, W, B, G, X and Y map to label
     * resources, and any other tag is returned upper-cased, so "u" becomes "U".
     */
    public String getValueForCategoryTag(String tag) {
        if (tag.toUpperCase().equals("M")) {
            return App.getStringRessource(R.string.app_gender_men);
        } else if (tag.toUpperCase().equals("W")) {
            return App.getStringRessource(R.string.app_gender_women);
        } else if (tag.toUpperCase().equals("B")) {
            return App.getStringRessource(R.string.app_gender_boys);
        } else if (tag.toUpperCase().equals("G")) {
            return App.getStringRessource(R.string.app_gender_girls);
        } else if (tag.toUpperCase().equals("X")) {
            return App.getStringRessource(R.string.app_gender_mix);
        } else if (tag.toUpperCase().equals("Y")) {
            return App.getStringRessource(R.string.app_years);
        } else {
            return tag.toUpperCase();
        }
    }

    /**
     * Replaces each "[tag]" in the title with getValueForCategoryTag's value and copies the text
     * in between. Example "[M]40-49": open 0, close 2, the value for "M" is appended,
     * currentPosition becomes 3, no further '[' ends the loop, and "40-49" is copied. An empty
     * title gives "".
     */
    public String getUntaggedCategoryTitle(String title) {
        String result = "";

        if (title.length() > 0) {
            int openTagBracket = title.indexOf('[', 0);
            int closeTagBracket = title.indexOf(']', openTagBracket);

            int currentPosition = 0;

            // Stops when no '[' remains or the next ']' does not come after it; a '[' with no
            // closing ']' is copied verbatim by the tail step below.
            while ((openTagBracket >= 0) && (openTagBracket < closeTagBracket)) {
                if (openTagBracket > currentPosition) {
                    result = result + title.substring(currentPosition, openTagBracket);
                }

                result = result + getValueForCategoryTag(title.substring(openTagBracket + 1, closeTagBracket));

                // update pointers
                currentPosition = closeTagBracket + 1;
                openTagBracket = title.indexOf('[', currentPosition);
                // When no '[' was found the search start is -1, which indexOf treats as 0; the
                // loop test on openTagBracket ends the loop anyway.
                closeTagBracket = title.indexOf(']', openTagBracket);
            }

            // Copies whatever follows the last closed tag, or the whole title when it had no tags.
            if (currentPosition < title.length()) {
                result = result + title.substring(currentPosition, title.length());
            }
        }

        return result;
    }

    /**
     * The layout is overall label, then gender labels, then the untagged titles of the chosen
     * distance's categories, which is the order getResultsUrl decodes for request type 10. An
     * index beyond the distances leaves only the overall and gender entries.
     */
    public List<String> getCategoryNames(int distanceIndex, boolean withTags) {
        List<String> results = getGenderNames(true);

        if (distanceIndex < distances.size()) {
            for (EventCategory category : distances.get(distanceIndex).getCategories()) {
                String categoryTitle = getUntaggedCategoryTitle(category.getTitle());
                // When dynamic field config is off, three fixed substrings in the title are
                // swapped for the men, women and years label resources.
                if (!App.getBooleanRessource(R.bool.config_enableDynamicFieldConfig)) {
                    categoryTitle = categoryTitle.replace("M\ufffdnd", App.getStringRessource(R.string.app_gender_men))
                            .replace("Kvinder", App.getStringRessource(R.string.app_gender_women))
                            .replace("\ufffdr", App.getStringRessource(R.string.app_years));
                }
                results.add(categoryTitle);
            }
        }

        return results;
    }

    /**
     * Unlike getCategoryNames there is no overall entry, so index 0 is the first gender, matching
     * the zero-based categoryIndex of request type 14 in getResultsUrl.
     */
    public List<String> getNCCategoryNames(int distanceIndex, boolean withTags) {
        List<String> results = getGenderNames(false);

        if (distanceIndex < distances.size()) {
            for (EventCategory category : distances.get(distanceIndex).getNCCategories()) {
                String categoryTitle = getUntaggedCategoryTitle(category.getTitle());
                if (!App.getBooleanRessource(R.bool.config_enableDynamicFieldConfig)) {
                    categoryTitle = categoryTitle.replace("M\ufffdnd", App.getStringRessource(R.string.app_gender_men))
                            .replace("Kvinder", App.getStringRessource(R.string.app_gender_women))
                            .replace("\ufffdr", App.getStringRessource(R.string.app_years));
                }
                results.add(categoryTitle);
            }
        }

        return results;
    }

    /**
     * Index 0 is the current-standings label and index n is split n - 1, the layout getResultsUrl
     * relies on when it reads splitIndex.
     */
    public List<String> getSplitNames(int distanceIndex) {
        List<String> results = new ArrayList<String>();

        results.add(App.getStringRessource(R.string.results_current_standings_label));

        if (distanceIndex < distances.size()) {
            for (EventSplit split : distances.get(distanceIndex).getSplits()) {
                results.add(split.getTitle());
            }
        }

        return results;
    }

    /**
     * Collects segments with a positive segment distance across all distances, in distance order
     * and then segment order.
     */
    public List<EventSegment> getActiveSegments() {
        List<EventSegment> results = new ArrayList<EventSegment>();

        for (EventDistance distance : distances) {
            for (EventSegment segment : distance.getSegments()) {
                if (segment.getSegmentDistance() > 0) {
                    results.add(segment);
                }
            }
        }

        return results;
    }

    /**
     * True when the favorites file for this event has any content.
     */
    public boolean isFavorites() {
        return FileUtils.readTextFile(App.getContext(), getFavoritesFileName()).length() > 0;
    }

    /**
     * Builds a results query for one request type. The settings argument, not the field, supplies
     * the pre-results flag, the record count and the base URL. An out-of-range distanceIndex
     * returns "" before anything else.
     */
    public String getResultsUrl(int requestType, EventSettings settings, int distanceIndex, int categoryIndex, int splitIndex, int records) {
        if (distanceIndex >= getDistances().size()) {
            return "";
        }

        EventDistance distance = getDistances().get(distanceIndex);

        String query = String.format("&eventid=%d", getEventId());

        // The favorites file content is inserted as-is as the entry-id search value; an empty file
        // yields "" and no request.
        if (requestType == 13) { // search for favorite athletes
            String entryIds = FileUtils.readTextFile(App.getContext(), getFavoritesFileName());
            if (entryIds.length() == 0) {
                return "";
            }

            query = query + "&method=search&search_entryid=" + entryIds;
        } else {
            // Enables start list if distance start has not been started yet
            if ((DateUtils.getTimeIntervalSinceNow(distance.getDistanceStartDate()) > 0) && (settings.isEnablePreResults())) {
                // A positive interval means the distance has not started yet. With pre-results
                // enabled, the query searches every bib with the URL-encoded '%' wildcard, sorted
                // by e.Pid ascending, instead of standings.
                query = query + "&method=search&search_bib=%25&sortby=e.Pid%20ASC";
            } else {
                // A split selected in the getSplitNames layout asks for timing-point standings;
                // split 0 asks for the latest standings.
                if (splitIndex > 0) {
                    query = query + "&method=timingpointstandings";
                } else {
                    query = query + "&method=lateststandings";
                }
            }

            // Category slots follow getCategoryNames: 0 is overall with no filter, 1 to
            // genders.size() are genders, and later slots are categories. With genders [M, W],
            // categoryIndex 2 gives sex=W and 3 gives cat 0, the first category.
            if (requestType == 10) {
                query = query + "&distance=" + distance.getDistanceId();

                if (categoryIndex > 0) {
                    if ((categoryIndex - 1) < getGenders().size()) {
                        query = query + "&sex=" + getGenders().get(categoryIndex - 1);
                    } else {
                        int cat = (categoryIndex - getGenders().size()) - 1;
                        // An index past the categories adds no filter, so the query falls back to
                        // the whole distance.
                        if (cat < distance.getCategories().size()) {
                            query = query + "&category=" + distance.getCategories().get(cat).getCategoryId();
                        }
                    }
                }

                // splitIndex n maps to split n - 1 because getSplitNames puts current standings at
                // 0.
                if (splitIndex > 0) {
                    query = query + "&time=" + distance.getSplits().get(splitIndex - 1).getSplitTimeId();
                }
            } else if (requestType == 14) {
                // Zero-based slots as in getNCCategoryNames: genders first, then non-championship
                // categories, for example genders [M, W] and categoryIndex 2 select the first one.
                // ncall=1 is always added for this type.
                query = query + "&distance=" + distance.getDistanceId();

                if (categoryIndex >= 0) {
                    if (categoryIndex < getGenders().size()) {
                        query = query + "&sex=" + getGenders().get(categoryIndex);
                    } else {
                        int cat = (categoryIndex - getGenders().size());
                        if (cat < distance.getNCCategories().size()) {
                            query = query + "&nccategory=" + distance.getNCCategories().get(cat).getCategoryId();
                        }
                    }
                }

                if (splitIndex > 0) {
                    query = query + "&time=" + distance.getSplits().get(splitIndex - 1).getSplitTimeId();
                }

                query = query + "&ncall=1";
            } else if (requestType == 11) {
                query = query + "&sex=M";
            } else if (requestType == 12) {
                query = query + "&sex=W";
            }
        }

        // A positive records argument wins; 0 or a negative value uses
        // settings.getTopResultsCount().
        query = query + String.format("&records=%d", records > 0 ? records : settings.getTopResultsCount());

        // The query starts with '&', so it is appended after whatever parameters the base URL
        // already carries.
        return settings.getBaseUrl() + query;
    }

    /**
     * Returns true at the first segment whose map data exists and has at least one track point;
     * false when no segment qualifies.
     */
    public boolean isSegmentMapData() {
        for (EventDistance distance : distances) {
            for (EventSegment segment : distance.getSegments()) {
                if ((segment.getMapData() != null) && (segment.getMapData().getTrackPoints().size() > 0)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * An interval is positive for a time still in the future, and clockSkew shifts both intervals.
     * A distance is live when its start is at or before now and its end at or after now; for
     * example start -600, end 1200 and skew 0 is live. An empty id checks every distance and
     * returns true on the first live one.
     */
    public boolean isLive(String distanceId) {
        if (distanceId.length() > 0) {
            EventDistance distance = getDistanceForId(distanceId);

            // The id must belong to one of this event's distances, because the result of
            // getDistanceForId is used without a null check.
            long startTimeInterval = DateUtils.getTimeIntervalSinceNow(distance.getDistanceStartDate()) + clockSkew;
            long endTimeInterval = DateUtils.getTimeIntervalSinceNow(distance.getDistanceEndDate()) + clockSkew;

            // check if distance has started and not yet ended
            return ((startTimeInterval <= 0) && (endTimeInterval >= 0));
        } else { // check all distances
            for (EventDistance distance : distances) {
                long startTimeInterval = DateUtils.getTimeIntervalSinceNow(distance.getDistanceStartDate()) + clockSkew;
                long endTimeInterval = DateUtils.getTimeIntervalSinceNow(distance.getDistanceEndDate()) + clockSkew;

                // check if distance has started and not yet ended
                if ((startTimeInterval <= 0) && (endTimeInterval >= 0)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Uses the live auto-search setting while any distance is live and the general one otherwise;
     * reads the settings field, so it must be set.
     */
    public boolean isAutoSearchEnabled() {
        if (isLive("")) {
            return (settings.isEnableLiveAutoSearch());
        } else {
            return (settings.isEnableAutoSearch());
        }
    }

    /**
     * Returns the same field as isCerticicate.
     */
    public boolean isCertificate() {
        return enableCerticicate;
    }
}
