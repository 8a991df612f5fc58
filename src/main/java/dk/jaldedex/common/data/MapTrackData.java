/*
 * Stores one point of a route track: a coordinate and a length value. It is built from a split
 * text record or from a Parcel, and the parcel form always writes two doubles, so a missing
 * coordinate comes back as 0,0 instead of null.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class MapTrackData implements Parcelable
{
    private int distanceLength = 0; // Length of track
    private LatLng coordinate = null;

    protected MapTrackData() {
    }

    /**
     * Uses index 0 and 1 for latitude and longitude and index 3 for the length, and records with
     * fewer than 4 fields leave everything at defaults. The length is parsed first, so a bad
     * coordinate still leaves it set.
     */
    public MapTrackData(String[] values) {
        if (values.length >= 4){
            try {
                distanceLength = Integer.parseInt(values[3]);
                coordinate = new LatLng(Double.parseDouble(values[0]), Double.parseDouble(values[1]));
            }
            catch (NumberFormatException ex) {ex.printStackTrace();}
        }
    }

    public MapTrackData(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(distanceLength);
        // Both doubles are written even without a coordinate, so readFromParcel can always read a
        // fixed layout of int, double, double.
        if (coordinate!=null) {
            dest.writeDouble(coordinate.latitude);
            dest.writeDouble(coordinate.longitude);
        }
        else {
            dest.writeDouble(0.0d);
            dest.writeDouble(0.0d);
        }
    }

    private void readFromParcel(Parcel in) {
        distanceLength  = in.readInt();
        double latitude = in.readDouble();
        double longitude = in.readDouble();

        // Always creates a LatLng, so an object written with a null coordinate reads back at 0,0.
        coordinate = new LatLng(latitude, longitude);
    }

    public static final Parcelable.Creator<MapTrackData> CREATOR = new Parcelable.Creator<MapTrackData>() {
        @Override
        public MapTrackData createFromParcel(Parcel source) {
            return new MapTrackData(source);
        }
        @Override
        public MapTrackData[] newArray(int size) {
            return new MapTrackData[size];
        }
    };

    public int getDistanceLength() {
        return distanceLength;
    }

    public void setDistanceLength(int distanceLength) {
        this.distanceLength = distanceLength;
    }

    /**
     * Unparsable text keeps the previous length.
     */
    public void setDistanceLength(String distanceLength) {
        try {
            this.distanceLength = Integer.parseInt(distanceLength);
        }
        catch (NumberFormatException ex) {
            // Ignore in case of format errors, will keep the current value
        }
    }

    public LatLng getLatLng() {
        return coordinate;
    }

    public void setCoordinate(LatLng coordinate) {
        this.coordinate = coordinate;
    }
}
