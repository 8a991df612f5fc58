/*
 * Lists the given EventData objects as title bars, one row per event in list order. It uses the
 * same bar layout as the event selector but highlights no selected row. The adapter keeps the list
 * it was given, not a copy, so changes to that list show once the owner notifies the adapter.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.jaldedex.common.data.EventData;
import dk.jaldedex.lib.R;

import java.util.List;

public class MapBarListAdapter extends BaseAdapter {
	private Context mContext;
	private final LayoutInflater mInflater;
	private List<EventData> mEvents;
	
	public MapBarListAdapter(Context context, List<EventData> events) {
		this.mContext = context;
		this.mEvents = events;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mEvents.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of an exception.
		if (position < mEvents.size()) return mEvents.get(position);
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

		EventData event = (EventData) getItem(position);
		
		holder.title.setText(event.getTitle());

		return convertView;
	}
 
	class HeaderViewHolder {
		TextView header;
	}

	class ViewHolder {
		TextView title;
	}
}
