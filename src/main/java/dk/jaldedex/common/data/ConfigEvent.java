/*
 * Holds one event read from the config: an id, a title, a thumbnail, location text, a parsed date
 * and an optional map coordinate. setDate and setCoordinate turn XML text into Date and LatLng
 * values, and each keeps the old value when the text can't be parsed. Instances pass between
 * Android components as Parcelables: writeToParcel writes the fields and the Parcel constructor
 * rebuilds them in the same order. getConfigFile is a separate static helper that opens a file in
 * the app's private storage.
 */
package dk.jaldedex.common.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConfigEvent implements Parcelable
{
    private int eventId = 0;
    private Date date = null;

    private String title = "";
    private String thumb = "";
    private String location = "";
    /**
     * Stays null until setCoordinate gets parseable text, and getDistanceToLocation treats null as
     * having no position.
     */
    private LatLng coordinate = null;

    public ConfigEvent()
    {
    }

    public ConfigEvent(Parcel p)
    {
        this.readFromParcel(p);
    }

    /**
     * Opens a file from the app's private files directory and wraps it in a buffer. It returns
     * null instead of throwing when the file does not exist, so callers must check for null and
     * close any stream they get.
     */
    public static BufferedInputStream getConfigFile(Context context, String filename)
    {
        try
        {
            FileInputStream fin = context.openFileInput(filename);
            return new BufferedInputStream(fin);
        }
        catch (FileNotFoundException e)
        {
            // Ignore
            Log.d("DEBUG", e.toString());
        }
        return null;
    }

    public int getEventId()
    {
        return eventId;
    }

    public void setEventId(int eventId)
    {
        this.eventId = eventId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getThumb()
    {
        return thumb;
    }

    public void setThumb(String thumb)
    {
        this.thumb = thumb;
    }

    public String getLocation()
    {
        return location;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public LatLng getCoordinate()
    {
        return coordinate;
    }

    /**
     * Expects "lat,lng", so "55.5,12.25" gives LatLng(55.5, 12.25). Parts after the second are
     * ignored, and fewer than two parts or a non-numeric part leave the previous coordinate in
     * place.
     */
    public void setCoordinate(String value)
    {
        try
        {
            String[] latLng = value.split(",");

            if (latLng.length >= 2)
            {
                coordinate = new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
            }
        }
        catch (NumberFormatException e)
        {
            // Ignore
        }
    }

    public float getDistanceToLocation(Location location)
    {
        float[] results = new float[3];
        // Preset so that an event without a coordinate returns Integer.MAX_VALUE as a float, about
        // 2.147e9 metres, which is farther than any real distance.
        results[0] = Integer.MAX_VALUE;
        results[1] = 0.0f;
        results[2] = 0.0f;

        if (getCoordinate() != null)
        {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    getCoordinate().latitude, getCoordinate().longitude, results);
        }

        return results[0];
    }

    public Date getDate()
    {
        return date;
    }

    @SuppressLint("SimpleDateFormat")
    public void setDate(String value)
    {
        // No time zone is set, so the text is read in the device's default zone, and a failed
        // parse keeps the earlier date.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try
        {
            date = simpleDateFormat.parse(value);
        }
        catch (ParseException e)
        {
            // Ignore
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(eventId);

        dest.writeString(title);
        dest.writeString(thumb);
        dest.writeString(location);

        // writeValue tags each value with its type, so a null date or coordinate comes back as
        // null.
        dest.writeValue(date);
        dest.writeValue(coordinate);
    }

    private void readFromParcel(Parcel in)
    {
        // Must read in exactly the order writeToParcel writes: the id, three strings, the date,
        // then the coordinate.
        eventId = in.readInt();

        title = in.readString();
        thumb = in.readString();
        location = in.readString();

        date = (Date) in.readValue(Date.class.getClassLoader());
        coordinate = (LatLng) in.readValue(LatLng.class.getClassLoader());
    }

    public static final Parcelable.Creator<ConfigEvent> CREATOR
            = new Parcelable.Creator<ConfigEvent>()
    {
        @Override
        public ConfigEvent createFromParcel(Parcel p)
        {
            return new ConfigEvent(p);
        }

        @Override
        public ConfigEvent[] newArray(int size)
        {
            return new ConfigEvent[size];
        }
     };
}
