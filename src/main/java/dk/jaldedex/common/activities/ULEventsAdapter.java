/*
 * Feeds a sticky-header list with events, grouping consecutive rows into sections keyed by year,
 * or by year plus month when mMonthInHeader is set. getHeaderId and createSectionItemIds compute
 * the same section key, so headers and per-section row counters stay in step. The counters drive
 * the alternating row colours in getView. reload replaces the list and must rebuild the counters,
 * because getView indexes them by the same positions as mData.
 */
package dk.jaldedex.common.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.helpers.DateUtils;
import dk.jaldedex.lib.R;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ULEventsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private Context mContext;
    private final LayoutInflater mInflater;
    private List<EventData> mData;
    /**
     * Chosen once at construction; it decides both the section key and the header text.
     */
    private boolean mMonthInHeader;
    /**
     * Holds each row's index within its section, parallel to mData; it is empty when mData is
     * null.
     */
    private List<Integer> mSectionItemIds;

    public ULEventsAdapter(Context context, List<EventData> data, boolean monthInHeader) {
        mContext = context;
        mData = data;
        mMonthInHeader = monthInHeader;
        mSectionItemIds = createSectionItemIds(mData);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void reload(List<EventData> data) {
        mData = data;
        mSectionItemIds = createSectionItemIds(mData);
        // getCount treats a null list as zero rows, so the list is invalidated rather than just
        // refreshed.
        if (mData != null) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount() {
        if (mData == null) {
            return 0;
        }
        return mData.size();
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
     * Walks the events in order and restarts the counter whenever the section key differs from the
     * previous event's, so it assumes events of one section are adjacent. Example: keys A, A, B,
     * B, B give 0, 1, 0, 1, 2.
     */
    public List<Integer> createSectionItemIds(List<EventData> data) {
        List<Integer> result = new ArrayList<Integer>();
        if (data == null) {
            return result;
        }
        int itemId = 0;
        int lastSectionId = 0;
        for (EventData event : data) {
            int sectionId = DateUtils.getYear(event.getDate());
            if (mMonthInHeader) {
                // The key is the month value times 1000 plus the year value, so month value 3 with
                // year value Y gives Y + 3000, and different months of one year get different
                // keys.
                sectionId += DateUtils.getMonth(event.getDate()) * 1000;
            }
            if (sectionId != lastSectionId) {
                lastSectionId = sectionId;
                itemId = 0;
            } else {
                itemId++;
            }
            result.add(itemId);
        }
        return result;
    }

    public long getSectionItemId(int position) {
        return mSectionItemIds.get(position);
    }

    @Override
    public long getHeaderId(int position) {
        EventData data = (EventData) getItem(position);
        // Must match the key built in createSectionItemIds; changing one formula without the other
        // puts headers and row colours out of step.
        long sectionId = DateUtils.getYear(data.getDate());
        if (mMonthInHeader) {
            sectionId += DateUtils.getMonth(data.getDate()) * 1000;
        }
        return sectionId;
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

        // header shows the year, or month and year
        EventData data = (EventData) getItem(position);
        if (mMonthInHeader) {
            holder.header.setText(DateUtils.getMonthYearString(data.getDate()));
        } else {
            holder.header.setText(DateUtils.getYearString(data.getDate()));
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.event_item, parent, false);
            holder.date = (TextView) convertView.findViewById(R.id.eventDate);
            holder.title = (TextView) convertView.findViewById(R.id.eventTitle);
            holder.description = (TextView) convertView.findViewById(R.id.eventDescription);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // An even index within the section gets cellBack1, so each section starts with the same
        // colour whatever the previous section's length.
        if (getSectionItemId(position) % 2 == 0) {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
        } else {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
        }

        EventData data = (EventData) getItem(position);

        holder.date.setText(data.getDateRange());
        holder.title.setText(data.getTitle());
        holder.description.setText(data.getSportLocation());

        return convertView;
    }

    /**
     * Cached in the view's tag, so recycled views skip findViewById.
     */
    class HeaderViewHolder {
        TextView header;
    }

    class ViewHolder {
        TextView date;
        TextView title;
        TextView description;
    }

}
