/*
 * Describes one split point of an event, holding its ids, title and length. It travels between
 * Android components as a Parcelable, and its write and read sides use the same four-field order.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

public class EventSplit implements Parcelable {

    private String splitId = "";
    private String segmentId = "";
    private String title = "";
    private int splitLength;

    /**
     * Protected, so only subclasses and same-package code can create empty instances; their fields
     * start as empty strings and a length of zero.
     */
    protected EventSplit() {
    }

    public EventSplit(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(splitId);
        dest.writeString(segmentId);
        dest.writeString(title);
        dest.writeInt(splitLength);
    }

    private void readFromParcel(Parcel in) {
        splitId = in.readString();
        segmentId = in.readString();
        title = in.readString();
        splitLength = in.readInt();
    }

    /**
     * Maps a numeric split id from 1 to 30 to a column name, for example "Time5" for "5"; zero, 31
     * and above, negatives, non-numeric text and null all yield "Finish".
     */
    public String getSplitTimeId() {
        int id = 0;

        try {
            id = Integer.parseInt(splitId);
        } catch (NumberFormatException ignored) {
        }

        if (id > 0 && id < 31)
            return String.format("Time%d", id);
        else
            return "Finish";
    }

    public String getSplitId() {
        return splitId;
    }

    public void setSplitId(String splitId) {
        this.splitId = splitId;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(String segmentId) {
        this.segmentId = segmentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSplitLength() {
        return splitLength;
    }

    public void setSplitLength(String splitLength) {
        // Input that fails to parse keeps the previous length, which is zero for a new instance.
        try {
            this.splitLength = Integer.parseInt(splitLength);
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EventSplit> CREATOR = new Creator<EventSplit>() {
        public EventSplit createFromParcel(Parcel in) {
            return new EventSplit(in);
        }

        public EventSplit[] newArray(int size) {
            return new EventSplit[size];
        }
    };
}
