/*
 * Ordered list of ContentRow entries under a header string, parcelled as the header, then the
 * rows, with index access through getRow.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ContentSection implements Parcelable
{
    private String mHeader;
    private List<ContentRow> mRows;

    public ContentSection()
    {
        // The header starts empty and the rows start as an empty list, so getRows never returns
        // null for a new section.
        mHeader = "";

        mRows = new ArrayList<ContentRow>();
    }

    public ContentSection(Parcel p)
    {
        mHeader = p.readString();

        mRows = new ArrayList<ContentRow>();

        // Rows are read back in the same order writeToParcel wrote them.
        p.readList(mRows, ContentSection.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mHeader);

        dest.writeList(mRows);
    }

    public static final Parcelable.Creator<ContentSection> CREATOR
            = new Parcelable.Creator<ContentSection>()
    {
        @Override
        public ContentSection createFromParcel(Parcel p)
        {
            return new ContentSection(p);
        }

        @Override
        public ContentSection[] newArray(int size)
        {
            return new ContentSection[size];
        }
     };

    public String getHeader()
    {
        return mHeader;
    }

    public void setHeader(String mHeader)
    {
        this.mHeader = mHeader;
    }

    /**
     * Returns the live list, so changes made through it alter this section, and ContentGroup
     * iterates it directly.
     */
    public List<ContentRow> getRows()
    {
        return mRows;
    }

    /**
     * The index is zero-based, and an index outside the list throws from List.get.
     */
    public ContentRow getRow(int row)
    {
        return mRows.get(row);
    }

    public void addRow(ContentRow contentRow)
    {
        mRows.add(contentRow);
    }
}
