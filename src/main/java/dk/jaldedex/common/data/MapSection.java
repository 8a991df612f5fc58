/*
 * Holds one section of a route: a start distance, an end distance, a section map number and a
 * title, with Parcel support for passing it between components. The numeric setters take text and
 * leave the old value in place when it does not parse, so values never set stay 0.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MapSection implements Parcelable
{
    private int startDistance;
    private int endDistance;
    private int sectionMap;
    private String sectionTitle = ""; // MapSection Title

    public MapSection() {
    }

    public MapSection(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order start, end, map, title is the wire format and must match readFromParcel.
        dest.writeInt(startDistance);
        dest.writeInt(endDistance);
        dest.writeInt(sectionMap);
        dest.writeString(sectionTitle);
     }

    private void readFromParcel(Parcel in) {
        startDistance  = in.readInt();
        endDistance = in.readInt();
        sectionMap = in.readInt();
        sectionTitle = in.readString();
    }

    public static final Parcelable.Creator<MapSection> CREATOR = new Parcelable.Creator<MapSection>() {
        @Override
        public MapSection createFromParcel(Parcel source) {
            return new MapSection(source);
        }
        @Override
        public MapSection[] newArray(int size) {
            return new MapSection[size];
        }
    };

    public int getStartDistance() {
        return startDistance;
    }

    /**
     * For example "1500" sets the start to 1500, while "abc" keeps the previous value; the end and
     * map setters behave the same way.
     */
    public void setStartDistance(String startDistance) {
        try {this.startDistance = Integer.parseInt(startDistance); } catch (NumberFormatException e) {
            // Do nothing
        }
    }

    public int getEndDistance() {
        return endDistance;
    }

    public void setEndDistance(String endDistance) {
        try {this.endDistance = Integer.parseInt(endDistance); } catch (NumberFormatException e) {
            // Do nothing
        }
    }

    public int getSectionMap() {
        return sectionMap;
    }

    public void setSectionMap(String sectionMap) {
        try {this.sectionMap = Integer.parseInt(sectionMap); } catch (NumberFormatException e) {
            // Do nothing
        }
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }
}
