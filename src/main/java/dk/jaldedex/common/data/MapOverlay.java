/*
 * Describes an image overlay for a map: a file name plus top-left and bottom-right coordinates,
 * set after construction and carried between components through Parcel. Corners start null and the
 * file name empty until set.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class MapOverlay implements Parcelable
{
    private String overlayFile = "";
    private LatLng topLeft = null;
    private LatLng bottomRight = null;

    public MapOverlay() {
    }

    public MapOverlay(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (file, top-left, bottom-right) must match readFromParcel; writeValue
        // lets either corner be null and still round-trip.
        dest.writeString(overlayFile);
        dest.writeValue(topLeft);
        dest.writeValue(bottomRight);
    }

    private void readFromParcel(Parcel in) {
        overlayFile = in.readString();
        topLeft = (LatLng)in.readValue(LatLng.class.getClassLoader());
        bottomRight = (LatLng)in.readValue(LatLng.class.getClassLoader());
    }

    public static final Parcelable.Creator<MapOverlay> CREATOR = new Parcelable.Creator<MapOverlay>() {
        @Override
        public MapOverlay createFromParcel(Parcel source) {
            return new MapOverlay(source);
        }
        @Override
        public MapOverlay[] newArray(int size) {
            return new MapOverlay[size];
        }
    };

    public String getOverlayFile() {
        return overlayFile;
    }

    public void setOverlayFile(String file) {
        overlayFile = file;
    }

    public LatLng getTopLeft() {
        return topLeft;
    }

    public void setTopLeft(LatLng topLeft) {
        this.topLeft = topLeft;
    }

    public LatLng getBottomRight() {
        return bottomRight;
    }

    public void setBottomRight(LatLng bottomRight) {
        this.bottomRight = bottomRight;
    }
}
