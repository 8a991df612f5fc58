/*
 * Named group of ContentSection entries with an integer layout code, parcelled as name, layout,
 * then sections. getRowForTimeIntervalSinceNow walks every row of every section in order. It picks
 * a row by comparing that row's interval from now, computed by DateUtils, against a threshold.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.common.helpers.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class ContentGroup implements Parcelable
{
    private String mName;
    private int mLayout;
    private List<ContentSection> mSections;

    public ContentGroup()
    {
        mName = "";
        mLayout = 0;

        mSections = new ArrayList<ContentSection>();
    }

    public ContentGroup(Parcel p)
    {
        mName = p.readString();
        mLayout = p.readInt();

        mSections = new ArrayList<ContentSection>();

        p.readList(mSections, ContentSection.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mName);
        dest.writeInt(mLayout);

        dest.writeList(mSections);
    }

    public static final Parcelable.Creator<ContentGroup> CREATOR
            = new Parcelable.Creator<ContentGroup>()
    {
        @Override
        public ContentGroup createFromParcel(Parcel p)
        {
            return new ContentGroup(p);
        }

        @Override
        public ContentGroup[] newArray(int size)
        {
            return new ContentGroup[size];
        }
     };

    public String getName()
    {
        return mName;
    }

    public void setName(String mName)
    {
        this.mName = mName;
    }

    public int getLayout()
    {
        return mLayout;
    }

    /**
     * The layout arrives as text: "3" sets 3, while text that is not a whole number is swallowed
     * and keeps the old layout, 0 by default.
     */
    public void setLayout(String value)
    {
        try
        {
            mLayout = Integer.parseInt(value);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns the live list, so changes made through it alter this group.
     */
    public List<ContentSection> getSections()
    {
        return mSections;
    }

    /**
     * The index is zero-based and goes straight to List.get, so an index outside the list throws.
     */
    public ContentSection getSection(int section)
    {
        return mSections.get(section);
    }

    public void addSection(ContentSection contentSection)
    {
        mSections.add(contentSection);
    }

    /**
     * Returns the first row whose interval is greater than minus. A row with no date counts as 0,
     * so it is picked only when minus is negative. If no row qualifies, the last row visited is
     * returned, and the result is null only when there are no rows at all.
     */
    public ContentRow getRowForTimeIntervalSinceNow(int minus)
    {
        ContentRow r = null;

        for (ContentSection contentSection : mSections)
        {
            for (ContentRow contentRow : contentSection.getRows())
            {
                r = contentRow;

                long ti = 0;

                if (r.getDate() != null)
                {
                    ti = DateUtils.getTimeIntervalSinceNow(r.getDate());
                }

                if (ti > minus)
                {
                    return r;
                }
            }
        }

        return r;
    }
}
