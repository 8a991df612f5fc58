/*
 * Describes a configurable marker by id, drawable name and title, and turns these into a type
 * value and a drawable resource id. getImageRef prefers the R.drawable field whose name equals the
 * marker name, found by reflection, and otherwise falls back to MapData's default drawable for the
 * marker type. Instances travel through Parcel with id, name and title in that order.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.common.helpers.StringUtils;
import dk.jaldedex.lib.R;

import java.lang.reflect.Field;

public class MarkerConfig implements Parcelable
{
    private int markerId;
    private String markerName = "";
    private String title = "";

    public MarkerConfig() {

    }

    public MarkerConfig(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(markerId);
        dest.writeString(markerName);
        dest.writeString(title);
    }

    private void readFromParcel(Parcel in) {
        markerId = in.readInt();
        markerName = in.readString();
        title = in.readString();
    }

    public static final Parcelable.Creator<MarkerConfig> CREATOR = new Parcelable.Creator<MarkerConfig>() {
        @Override
        public MarkerConfig createFromParcel(Parcel source) {
            return new MarkerConfig(source);
        }
        @Override
        public MarkerConfig[] newArray(int size) {
            return new MarkerConfig[size];
        }
    };

    public int getMarkerId() {
        return markerId;
    }

    public void setMarkerId(int markerId) {
        this.markerId = markerId;
    }

    /**
     * Id 0 gives 0, other ids below 31 are used as a shift count (id 4 gives 1 << 4 = 16), and ids
     * of 31 or more give -17.
     */
    public int getMarkerType() {
        if (markerId == 0)
            return 0;
        if (markerId < 31)
            return 1 << markerId;
        return -17;
    }

    public String getMarkerName() {
        return markerName;
    }

    public void setMarkerName(String markerName) {
        this.markerName = markerName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getImageRef(boolean large) {
        // A null or empty name goes straight to the default drawable.
        if (!StringUtils.isNullOrEmpty(markerName)) {
            try {
                // Look up the drawable resource named by markerName
                Field field = R.drawable.class.getDeclaredField(markerName);
                // R.drawable fields are static, so the object argument to getInt is ignored.
                return field.getInt(field);
            }
            catch (Exception ex) {
                // Reached on any exception, such as no drawable field with that name; the result
                // is then the same as for an empty name.
                return MapData.getDefaultMarkerDrawable(getMarkerType(), large);
            }
        }
        else {
            return MapData.getDefaultMarkerDrawable(getMarkerType(), large);
        }
    }

}
