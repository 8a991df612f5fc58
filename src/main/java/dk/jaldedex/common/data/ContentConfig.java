/*
 * Small Parcelable that holds one string and two ints, mS1, mI1 and mI2, with plain getters and
 * setters. The string starts empty and the ints start at zero.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ContentConfig implements Parcelable
{
    private String mS1;
    private int mI1;
    private int mI2;

    public ContentConfig()
    {
        mS1 = "";
        mI1 = 0;
        mI2 = 0;
    }

    public ContentConfig(Parcel p)
    {
        // Reads in the order writeToParcel writes: the string, then mI1, then mI2. Changing one
        // side means changing the other the same way.
        mS1 = p.readString();
        mI1 = p.readInt();
        mI2 = p.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mS1);
        dest.writeInt(mI1);
        dest.writeInt(mI2);
    }

    public static final Parcelable.Creator<ContentConfig> CREATOR
            = new Parcelable.Creator<ContentConfig>()
    {
        @Override
        public ContentConfig createFromParcel(Parcel p)
        {
            return new ContentConfig(p);
        }

        @Override
        public ContentConfig[] newArray(int size)
        {
            return new ContentConfig[size];
        }
     };

    public String getS1()
    {
        return mS1;
    }

    public void setS1(String mS1)
    {
        this.mS1 = mS1;
    }

    public int getI1()
    {
        return mI1;
    }

    public void setI1(int mI1)
    {
        this.mI1 = mI1;
    }

    public int getI2()
    {
        return mI2;
    }

    public void setI2(int mI2)
    {
        this.mI2 = mI2;
    }
}
