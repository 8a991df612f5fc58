/*
 * Models one beacon: its texts and links, active dates, uuid/major/minor identity, action settings
 * and inside/audio flags, passed between components as a Parcelable and also marked Serializable.
 * writeToParcel and readFromParcel must stay in step field by field, because a Parcel stores no
 * field names. getRegion turns the identity into an AltBeacon Region, and isLiveOrPending checks
 * the start and end dates against now.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.common.helpers.DateUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

public class Beacon implements Parcelable, Serializable {
    /**
     * Fixed so serialized beacons stay readable; changing it makes earlier serialized instances
     * fail to deserialize.
     */
    private static final long serialVersionUID = 240687630563297230L;

    /**
     * Named values for actionType; setActionType stores any int without checking it against these.
     */
    public static final int BEACON_ACTION_UNKNOWN = 0;
    public static final int BEACON_ACTION_CONTENT = 1;
    public static final int BEACON_ACTION_GPS = 2;
    public static final int BEACON_ACTION_EVENT = 5;

    /**
     * Strings start empty, not null, so a beacon from the no-arg constructor can be parcelled
     * before any setter runs.
     */
    private String beaconId = "";
    private String title = "";
    private String teaser = "";
    private String url = "";
    private String trackingUrl = "";
    private String regionId = "";

    /**
     * Dates and uuid start null; writeValue and readValue carry null as well as real values.
     */
    private Date startDate;
    private Date endDate;
    private Date triggerTime;

    private UUID uuid;
    private int majorValue = 0;
    private int minorValue = 0;
    private int state = 0;
    private int priority = 0;
    private int actionEventId = 0;
    private int actionType = BEACON_ACTION_UNKNOWN;
    private int recurringInterval = 0;
    private int repeatInterval = 0;
    private boolean isAudio = false;
    private boolean isInside = false;

    /**
     * geoRegion is never written to or read from the Parcel, so an unparcelled copy has it null.
     */
    private BeaconRegion geoRegion = null;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire layout: six strings, four values, eight ints, then a two-element
        // boolean array.
        dest.writeString(this.beaconId);
        dest.writeString(this.title);
        dest.writeString(this.teaser);
        dest.writeString(this.url);
        dest.writeString(this.trackingUrl);
        dest.writeString(this.regionId);

        dest.writeValue(this.startDate);
        dest.writeValue(this.endDate);
        dest.writeValue(this.triggerTime);
        dest.writeValue(this.uuid);

        dest.writeInt(this.majorValue);
        dest.writeInt(this.minorValue);
        dest.writeInt(this.state);
        dest.writeInt(this.priority);
        dest.writeInt(this.actionEventId);
        dest.writeInt(this.actionType);
        dest.writeInt(this.recurringInterval);
        dest.writeInt(this.repeatInterval);

        dest.writeBooleanArray(new boolean[]{this.isAudio, this.isInside});
    }

    private void readFromParcel(Parcel in) {
        this.beaconId = in.readString();
        this.title = in.readString();
        this.teaser = in.readString();
        this.url = in.readString();
        this.trackingUrl = in.readString();
        this.regionId = in.readString();

        // Each readValue is cast back to what writeValue stored; Date and UUID both travel as
        // Serializable values.
        this.startDate = (Date) in.readValue(Date.class.getClassLoader());
        this.endDate = (Date) in.readValue(Date.class.getClassLoader());
        this.triggerTime = (Date) in.readValue(Date.class.getClassLoader());
        this.uuid = (UUID) in.readValue(UUID.class.getClassLoader());

        this.majorValue = in.readInt();
        this.minorValue = in.readInt();
        this.state = in.readInt();
        this.priority = in.readInt();
        this.actionEventId = in.readInt();
        this.actionType = in.readInt();
        this.recurringInterval = in.readInt();
        this.repeatInterval = in.readInt();

        // The array length must be 2 to match what writeToParcel wrote, as readBooleanArray fills
        // the given array and fails on a length mismatch.
        boolean[] flags = {false, false};
        in.readBooleanArray(flags);
        this.isAudio = flags[0];
        this.isInside = flags[1];
    }

    public Beacon() {
    }

    /**
     * Restores every parcelled field in write order; fields not parcelled keep their defaults.
     */
    public Beacon(Parcel in) {
        this.readFromParcel(in);
    }

    public boolean isAudio() {
        return isAudio;
    }

    public void setAudio(boolean audio) {
        isAudio = audio;
    }

    public boolean isInside() {
        return isInside;
    }

    public void setInside(boolean inside) {
        isInside = inside;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public int getBeaconIdValue() {
        // Non-numeric or empty ids log a stack trace and give 0, so 0 also means "not a number".
        try {
            return Integer.parseInt(beaconId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTeaser() {
        return teaser;
    }

    public void setTeaser(String teaser) {
        this.teaser = teaser;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public void setTrackingUrl(String trackingUrl) {
        this.trackingUrl = trackingUrl;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getTriggerTime() {
        return triggerTime;
    }

    public void setTriggerTime(Date triggerTime) {
        this.triggerTime = triggerTime;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        // UUID.fromString throws IllegalArgumentException for text not in UUID form, leaving the
        // old uuid in place.
        this.uuid = UUID.fromString(uuid);
    }

    public int getMajorValue() {
        return majorValue;
    }

    public void setMajorValue(int major_value) {
        this.majorValue = major_value;
    }

    public int getMinorValue() {
        return minorValue;
    }

    public void setMinorValue(int minor_value) {
        this.minorValue = minor_value;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getActionEventId() {
        return actionEventId;
    }

    public void setActionEventId(int actionEventId) {
        this.actionEventId = actionEventId;
    }

    public int getRecurringInterval() {
        return recurringInterval;
    }

    public void setRecurringInterval(int recurringInterval) {
        this.recurringInterval = recurringInterval;
    }

    public int getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(int repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public BeaconRegion getGeoRegion() {
        return geoRegion;
    }

    public void setGeoRegion(BeaconRegion geoRegion) {
        this.geoRegion = geoRegion;
    }

    public String getIdentifier() {
        // Built from major and minor only, e.g. major 3 and minor 7 give
        // "dk.jaldedex.beacon.3.7". Beacons differing only by uuid share an identifier.
        return String.format("dk.jaldedex.beacon.%d.%d", this.majorValue, this.minorValue);
    }

    public Region getRegion() {
        // The region matches on uuid, major and minor, while its identifier string uses only major
        // and minor.
        return new Region(this.getIdentifier(), Identifier.fromUuid(this.uuid), Identifier.fromInt(this.majorValue), Identifier.fromInt(this.minorValue));
    }

    public boolean isLiveOrPending(long futureMS) {
        // futureMS is cut to whole seconds by integer division, so 60500 compares as 60; the start
        // interval must be below that and the end interval above zero.
        return (DateUtils.getTimeIntervalSinceNow(this.startDate) < futureMS / 1000)
                && (DateUtils.getTimeIntervalSinceNow(this.endDate) > 0);
    }

    /**
     * Android's Parcel machinery uses this creator to rebuild single Beacons and Beacon arrays.
     */
    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };
}
