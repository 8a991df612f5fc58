/*
 * One content entry: a start date and an end date, nine text fields and two ints. The date setters
 * parse text in the pattern yyyy-MM-dd'T'HH:mm:ss, using the zone from DateUtils.getDkTimeZone,
 * and the other setters store values as given. writeToParcel and readFromParcel handle the fields
 * in the same order. The id accessors share their storage with the extra field.
 */
package dk.jaldedex.common.data;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.common.helpers.DateUtils;
import dk.jaldedex.common.helpers.FIRConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ContentRow implements Parcelable
{
    /**
     * Both dates stay null until a setter parses text, and ContentGroup treats a null date as an
     * interval of zero.
     */
    private Date mDate;
    private Date mEndDate;

    private String mTitle;
    private String mDetails;
    private String mEncoding;
    private String mExtra;
    private String mType;
    private String mUser;
    private String mUrl;
    private String mThumb;
    private String mBlocked;

    private int mTimeInterval;
    private int mOffset;

    /**
     * The strings start empty instead of null, so getters return usable text before any setter
     * runs.
     */
    public ContentRow()
    {
        mDate = null;
        mEndDate = null;

        mTitle = "";
        mDetails = "";
        mEncoding = "";
        mExtra = "";
        mType = "";
        mUser = "";
        mUrl = "";
        mThumb = "";
        mBlocked = "";

        mTimeInterval = 0;
        mOffset = 0;
    }

    public ContentRow(Parcel p)
    {
        readFromParcel(p);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order is date, end date, nine strings, then two ints. readFromParcel reads the same
     * sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // writeValue records a null marker, so an unset date reads back as null instead of
        // failing.
        dest.writeValue(mDate);
        dest.writeValue(mEndDate);

        dest.writeString(mTitle);
        dest.writeString(mDetails);
        dest.writeString(mEncoding);
        dest.writeString(mExtra);
        dest.writeString(mType);
        dest.writeString(mUser);
        dest.writeString(mUrl);
        dest.writeString(mThumb);
        dest.writeString(mBlocked);

        dest.writeInt(mTimeInterval);
        dest.writeInt(mOffset);
    }

    private void readFromParcel(Parcel in)
    {
        // The dates are read with the Date class loader to match the writeValue calls in
        // writeToParcel.
        mDate = (Date) in.readValue(Date.class.getClassLoader());
        mEndDate = (Date) in.readValue(Date.class.getClassLoader());

        mTitle = in.readString();
        mDetails = in.readString();
        mEncoding = in.readString();
        mExtra = in.readString();
        mType = in.readString();
        mUser = in.readString();
        mUrl = in.readString();
        mThumb = in.readString();
        mBlocked = in.readString();

        mTimeInterval = in.readInt();
        mOffset = in.readInt();
    }

    public static final Parcelable.Creator<ContentRow> CREATOR
            = new Parcelable.Creator<ContentRow>()
    {
        @Override
        public ContentRow createFromParcel(Parcel p)
        {
            return new ContentRow(p);
        }

        @Override
        public ContentRow[] newArray(int size)
        {
            return new ContentRow[size];
        }
     };

    public Date getDate()
    {
        return mDate;
    }

    @SuppressLint("SimpleDateFormat")
    public void setDate(String value)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try
        {
            // Setting the zone before parsing makes the same text give the same instant on any
            // device, whatever its default zone. A ParseException leaves the earlier date
            // untouched.
            simpleDateFormat.setTimeZone(DateUtils.getDkTimeZone());
            mDate = simpleDateFormat.parse(value);
        }
        catch (ParseException e)
        {
            // Ignore
        }
    }

    public Date getEndDate()
    {
        return mEndDate;
    }

    @SuppressLint("SimpleDateFormat")
    public void setEndDate(String value)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try
        {
            // Parses the same way as setDate, and a failed parse keeps the previous end date.
            simpleDateFormat.setTimeZone(DateUtils.getDkTimeZone());
            mEndDate = simpleDateFormat.parse(value);
        }
        catch (ParseException e)
        {
            // Ignore
        }
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String value)
    {
        mTitle = value;
    }

    public String getDetails()
    {
        return mDetails;
    }

    public void setDetails(String mDetails)
    {
        this.mDetails = mDetails;
    }

    public String getEncoding()
    {
        return mEncoding;
    }

    public void setEncoding(String value)
    {
        mEncoding = value;
    }

    public String getExtra()
    {
        return mExtra;
    }

    public void setExtra(String value)
    {
        mExtra = value;
    }

    /**
     * Reads mExtra, so getId and getExtra always return the same value.
     */
    public String getId()
    {
        return mExtra;
    }

    /**
     * Also writes mExtra, so calling setId after setExtra replaces the extra value, and calling
     * them in the other order does the same.
     */
    public void setId(String value)
    {
        mExtra = value;
    }

    public void setType(String value)
    {
        mType = value;
    }

    public String getType()
    {
        return mType;
    }

    public void setUser(String value)
    {
        mUser = value;
    }

    public String getUser()
    {
        return mUser;
    }

    /**
     * Ignores the row's fields and passes value straight to FIRConfig.getKeyValue.
     */
    public String getKey(String value)
    {
        return FIRConfig.getKeyValue(value);
    }

    public String getUrl()
    {
        return mUrl;
    }

    public void setUrl(String value)
    {
        mUrl = value;
    }

    public String getThumb()
    {
        return mThumb;
    }

    public void setThumb(String value)
    {
        mThumb = value;
    }

    public String getBlocked()
    {
        return mBlocked;
    }

    public void setBlocked(String value)
    {
        mBlocked = value;
    }

    public int getTimeInterval()
    {
        return mTimeInterval;
    }

    public void setTimeInterval(int value)
    {
        mTimeInterval = value;
    }

    public int getOffset()
    {
        return mOffset;
    }

    public void setOffset(int value)
    {
        mOffset = value;
    }
}
