/*
 * Root of the content tree, holding a list of ContentLanguage entries keyed by code plus a
 * ContentConfig. Lookups scan the list in insertion order and return the first language whose code
 * matches, or null when none does.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ContentData implements Parcelable
{
    private List<ContentLanguage> mLanguages;
    private ContentConfig mConfig;

    public ContentData()
    {
        mLanguages = new ArrayList<ContentLanguage>();
        mConfig = new ContentConfig();
    }

    public ContentData(Parcel p)
    {
        mLanguages = new ArrayList<ContentLanguage>();
        mConfig = new ContentConfig();

        // Languages are read back with the ContentLanguage class loader, so readList can rebuild
        // them from the list written by writeToParcel.
        p.readList(mLanguages, ContentLanguage.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeList(mLanguages);
    }

    public static final Parcelable.Creator<ContentData> CREATOR
            = new Parcelable.Creator<ContentData>()
    {
        @Override
        public ContentData createFromParcel(Parcel p)
        {
            return new ContentData(p);
        }

        @Override
        public ContentData[] newArray(int size)
        {
            return new ContentData[size];
        }
     };

    /**
     * Compares the code exactly and with case sensitivity, and when codes repeat the first one
     * added wins.
     */
    public ContentLanguage getLanguage(String code)
    {
        for (ContentLanguage contentLanguage : mLanguages)
        {
            if (code.equals(contentLanguage.getCode()))
            {
                return contentLanguage;
            }
        }
        return null;
    }

    /**
     * Tries a versioned code first: code "da" with version 2 looks for "da-2". If that is missing,
     * or the version is zero or negative, it falls back to plain "da".
     */
    public ContentLanguage getLanguage(String code, int version)
    {
        if (version > 0)
        {
            String subCode = String.format("%s-%d", code, version);

            for (ContentLanguage contentLanguage : mLanguages)
            {
                if (subCode.equals(contentLanguage.getCode()))
                {
                    return contentLanguage;
                }
            }
        }
        return getLanguage(code);
    }

    public void addLanguage(ContentLanguage contentLanguage)
    {
        mLanguages.add(contentLanguage);
    }

    public ContentConfig getConfig()
    {
        return mConfig;
    }

    public void setConfig(ContentConfig mConfig)
    {
        this.mConfig = mConfig;
    }
}
