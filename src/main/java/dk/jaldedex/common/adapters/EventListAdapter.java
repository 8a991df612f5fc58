/*
 * Shows a list of events under sticky headers that group consecutive entries by year, or by month
 * and year when monthInHeader is set. Header ids and per-row group indices use the same key, year
 * plus month times 1000. The group indices are computed ahead of time for alternating row
 * backgrounds and must be rebuilt whenever the data changes, which reload does before notifying.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.helpers.DateUtils;
import dk.jaldedex.lib.R;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EventListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final LayoutInflater mInflater;
    private Context mContext;
    private List<EventData> mData;
    private List<Integer> mSectionItemIds;
    private boolean mMonthInHeader;

    public EventListAdapter(Context context, List<EventData> data, boolean monthInHeader) {
        mContext = context;
        mData = data;
        mMonthInHeader = monthInHeader;
        // mMonthInHeader is assigned first because createSectionItemIds reads it to build the
        // group key.
        mSectionItemIds = createSectionItemIds(mData);
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void reload(List<EventData> data) {
        mData = data;
        mSectionItemIds = createSectionItemIds(mData);

        // Null data makes getCount return 0. Invalidating, instead of notifying a change, tells
        // the list the data is no longer available.
        if (mData != null)
            this.notifyDataSetChanged();
        else
            this.notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {

        if (mData != null)
            return mData.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each entry gets its index within a run of entries with the same key, where the key is the
     * year plus 1000 times the month value. Keys A, A, B, A give 0, 1, 0, 0, so a key that comes
     * back after a different one starts again at 0. With monthInHeader off the key is the year
     * alone.
     */
    public List<Integer> createSectionItemIds(List<EventData> listData) {
        int sectionId = 0;
        List<Integer> ids = new ArrayList<Integer>();

        if (listData != null) {
            for (EventData entry : listData) {
                int newSectionId = DateUtils.getYear(entry.getDate());
                if (mMonthInHeader)
                    newSectionId += DateUtils.getMonth(entry.getDate()) * 1000;

                // sectionId starts at 0, so the first entry always opens a run unless its key is
                // 0.
                if (newSectionId != sectionId) {
                    sectionId = newSectionId;
                    ids.add(0);
                } else {
                    ids.add(ids.get(ids.size() - 1) + 1);
                }
            }
        }

        return ids;
    }

    /**
     * Precondition: position is within the list the ids were built from. getView shades odd
     * indices with cellBack1 and even ones with cellBack2, so the striping restarts under each
     * header.
     */
    public long getSectionItemId(int position) {
        return mSectionItemIds.get(position);
    }

    @Override
    public long getHeaderId(int position) {
        EventData event = (EventData) getItem(position);
        // This is the same key as in createSectionItemIds, so header boundaries line up with where
        // the striping restarts. A month value of 3 gives the year plus 3000.
        long headerId = DateUtils.getYear(event.getDate());
        if (mMonthInHeader)
            headerId += DateUtils.getMonth(event.getDate()) * 1000;

        return headerId;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.list_header, parent, false);
            holder.header = (TextView) convertView.findViewById(R.id.listHeader);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        EventData event = (EventData) getItem(position);

        // The header text follows the same choice as the key, month and year or the year alone.
        if (mMonthInHeader)
            holder.header.setText(DateUtils.getMonthYearString(event.getDate()));
        else
            holder.header.setText(DateUtils.getYearString(event.getDate()));

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.event_list_item, parent, false);
            holder.date = (TextView) convertView.findViewById(R.id.eventDate);
            holder.title = (TextView) convertView.findViewById(R.id.eventTitle);
            holder.description = (TextView) convertView.findViewById(R.id.eventDescription);
            holder.caret = (ImageView) convertView.findViewById(R.id.caretView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Background color
        if (getSectionItemId(position) % 2 > 0)
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
        else
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));

        // Grab info from the event
        final EventData event = (EventData) getItem(position);

        // Add texts
        holder.date.setText(event.getDateRange());
        holder.title.setText(event.getTitle());
        holder.description.setText(event.getLocation());

        // The caret is shown only for events with a positive id.
        if (event.getEventId() > 0)
            holder.caret.setVisibility(View.VISIBLE);
        else
            holder.caret.setVisibility(View.GONE);

        return convertView;
    }

    class ViewHolder {
        TextView date;
        TextView title;
        TextView description;
        ImageView caret;
    }

    class HeaderViewHolder {
        TextView header;
    }

}
