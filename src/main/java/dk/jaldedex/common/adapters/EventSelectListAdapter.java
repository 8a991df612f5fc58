/*
 * Turns the event list held by a ConfigData into one title bar per event, in list order. The row
 * whose event id equals App.getSelectedEventId() gets the selected bar colour, and every other row
 * gets the plain bar colour. Rows are recycled through a ViewHolder stored as the view's tag.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ConfigData;
import dk.jaldedex.common.data.ConfigEvent;
import dk.jaldedex.lib.R;

public class EventSelectListAdapter extends BaseAdapter {
	private Context mContext;
	private final LayoutInflater mInflater;
	private ConfigData mConfigData;
	
	public EventSelectListAdapter(Context context, ConfigData configData) {
		this.mContext = context;
		this.mConfigData = configData;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mConfigData.getEvents().size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null instead of throwing. getView casts and reads the
		// result, so it expects only positions below getCount.
		if (position < mConfigData.getEvents().size()) return mConfigData.getEvents().get(position);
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

		ConfigEvent event = (ConfigEvent) getItem(position);
		
		holder.title.setText(event.getTitle());
		
		// A colour is set on both branches because a recycled view may still carry the selected
		// colour from another row.
		if (event.getEventId() == App.getSelectedEventId()) {
			holder.title.setBackgroundColor(mContext.getResources().getColor(R.color.bar_button_selected));
		} else {
			holder.title.setBackgroundColor(mContext.getResources().getColor(R.color.bar_button));
		}
		
		return convertView;
	}
  
	class ViewHolder {
		TextView title;
	}
}
