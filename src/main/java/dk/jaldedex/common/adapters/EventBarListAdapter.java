/*
 * Lists the events of an EventInfo as plain title rows, one row per event in list order. Each row
 * reuses its recycled view and the holder cached in the view's tag.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventInfo;
import dk.jaldedex.lib.R;

public class EventBarListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private Context mContext;
    private EventInfo mData;

    public EventBarListAdapter(Context context, EventInfo data) {
        mContext = context;
        mData = data;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mData.getEvents().size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end of the event list returns null.
        if (position < mData.getEvents().size())
            return mData.getEvents().get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.event_bar_list_item, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.bar_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only the title is shown, and the holder saves a findViewById on each bind.
        final EventData event = (EventData) getItem(position);
        holder.title.setText(event.getTitle());

        return convertView;
    }

    class ViewHolder {
        TextView title;
    }

    class HeaderViewHolder {
        TextView header;
    }

}
