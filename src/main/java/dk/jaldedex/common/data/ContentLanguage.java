/*
 * Language entry of the content tree, holding a code that ContentData.getLanguage matches and an
 * ordered list of ContentGroup entries. It is parcelled as the code, then the groups.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ContentLanguage implements Parcelable
{
    private String mCode;
    private List<ContentGroup> mGroups;

    public ContentLanguage()
    {
        mCode = "";

        mGroups = new ArrayList<ContentGroup>();
    }

    public ContentLanguage(Parcel p)
    {
        mCode = p.readString();

        mGroups = new ArrayList<ContentGroup>();

        // Must mirror writeToParcel: the code first, then the group list.
        p.readList(mGroups, ContentSection.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mCode);
        dest.writeList(mGroups);
    }

    public static final Parcelable.Creator<ContentLanguage> CREATOR
            = new Parcelable.Creator<ContentLanguage>()
    {
        @Override
        public ContentLanguage createFromParcel(Parcel p)
        {
            return new ContentLanguage(p);
        }

        @Override
        public ContentLanguage[] newArray(int size)
        {
            return new ContentLanguage[size];
        }
     };

    public String getCode()
    {
        return mCode;
    }

    public void setCode(String mCode)
    {
        this.mCode = mCode;
    }

    /**
     * Returns the live list, so changes made through it alter this language.
     */
    public List<ContentGroup> getGroups()
    {
        return mGroups;
    }

    /**
     * The index is zero-based and goes straight to List.get, so an index outside the list throws.
     */
    public ContentGroup getGroup(int group)
    {
        return mGroups.get(group);
    }

    public void addGroup(ContentGroup contentGroup)
    {
        mGroups.add(contentGroup);
    }
}
