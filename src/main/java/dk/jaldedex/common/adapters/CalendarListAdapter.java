/*
 * Flattens the sections of a ContentGroup into one list for a sticky-header list view, where each
 * section becomes a header and its rows follow. Every position lookup walks the sections in order
 * and subtracts each section's row count until the position falls inside one, so each lookup costs
 * time linear in the number of sections. The header id is the section index, so rows of one
 * section share a header. Rows without a URL are shown but cannot be selected.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;
import dk.jaldedex.common.helpers.DateUtils;
import dk.jaldedex.lib.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CalendarListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final LayoutInflater mInflater;
    Context mContext;
    ContentGroup mData;

    public CalendarListAdapter(Context context, ContentGroup data) {
        mContext = context;
        mData = data;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        // Total rows over all sections, with headers not counted as items.
        int count = 0;
        for (ContentSection section : mData.getSections()) {
            count += section.getRows().size();
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        // With sections of 3 and 2 rows, position 4 passes the first section (4 >= 3) and becomes
        // 1, giving row 1 of the second section. A position past the end returns null.
        int s = position;
        for (ContentSection section : mData.getSections()) {
            if (s < section.getRows().size())
                return section.getRows().get(s);

            s -= section.getRows().size();
        }
        return null;
    }

    /**
     * Index of the row within its own section, with 0 past the end. getView uses its parity to
     * stripe backgrounds, so the striping restarts at each section.
     */
    public long getSectionItemId(int position) {

        int s = position;
        for (ContentSection section : mData.getSections()) {
            if (s < section.getRows().size())
                return s;

            s -= section.getRows().size();
        }
        return 0;
    }

    /**
     * Same walk as getItem but returns the section index. A position past the end falls back to
     * section 0.
     */
    public int getSectionId(int position) {
        int s = position;
        for (int i = 0; i < mData.getSections().size(); i++) {
            if (s < mData.getSection(i).getRows().size())
                return i;

            s -= mData.getSection(i).getRows().size();
        }
        return 0;
    }

    public ContentSection getSection(int position) {
        int s = getSectionId(position);
        return mData.getSection(s);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows in one section report the same id, which tells the sticky list to draw a single
        // header above them.
        return getSectionId(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // Only rows with a non-empty URL can be clicked. This is why areAllItemsEnabled must
        // return false.
        ContentRow row = (ContentRow) getItem(position);
        return row.getUrl().length() > 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // A recycled header view already carries its holder in the tag, so inflation and view
        // lookups happen only once per view.
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.list_header, parent, false);
            holder.header = (TextView) convertView.findViewById(R.id.listHeader);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        ContentSection section = getSection(position);
        holder.header.setText(section.getHeader());

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.calendar_item, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.eventTitle);
            holder.subtitle = (TextView) convertView.findViewById(R.id.eventSubtitle);
            holder.details = (TextView) convertView.findViewById(R.id.eventDetails);
            holder.month = (TextView) convertView.findViewById(R.id.calendarMonth);
            holder.day = (TextView) convertView.findViewById(R.id.calendarDay);
            holder.caret = (ImageView) convertView.findViewById(R.id.caretView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Background color
        if (getSectionItemId(position) % 2 == 0)
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
        else
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));

        // Even indices within a section get cellBack2 and odd ones get cellBack1. The caret then
        // shows only for rows with a URL, matching isEnabled.
        final ContentRow row = (ContentRow) getItem(position);

        if(row.getUrl().length() > 0)
            holder.caret.setVisibility(View.VISIBLE);
        else
            holder.caret.setVisibility(View.GONE);

        // Date
        holder.month.setText(DateUtils.getShortMonthString(row.getDate(), mContext.getString(R.string.app_language)));
        // Month and day are both taken from the row's date, with the month name formatted for the
        // app language resource.
        holder.day.setText(DateUtils.getDayString(row.getDate()));

        // Title
        holder.title.setText(row.getTitle());
        // Each text line is hidden when empty, so the cell shrinks rather than keeping blank
        // space.
        if (row.getTitle().length() > 0)
            holder.title.setVisibility(View.VISIBLE);
        else
            holder.title.setVisibility(View.GONE);

        // Subtitle
        holder.subtitle.setText(row.getExtra());
        if (row.getExtra().length() > 0)
            holder.subtitle.setVisibility(View.VISIBLE);
        else
            holder.subtitle.setVisibility(View.GONE);

        // Details
        holder.details.setText(row.getDetails());
        if (row.getDetails().length() > 0)
            holder.details.setVisibility(View.VISIBLE);
        else
            holder.details.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Caches the cell's subviews. It is stored as the view's tag and read back when the view is
     * recycled.
     */
    class ViewHolder {
        TextView title;
        TextView subtitle;
        TextView details;
        TextView month;
        TextView day;
        ImageView caret;
    }

    class HeaderViewHolder {
        TextView header;
    }
}
