/*
 * Lists runners found by a search, one row per runner showing the name and the combined
 * number/team/nation text. All rows sit under a single sticky header because every position
 * reports the same header id. reload swaps the list and notifies the view, and a null list shows
 * as empty.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.Runner;
import dk.jaldedex.lib.R;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adapter for {@link ListView} or {@link GridView} which use
 * {@link StickyListHeadersListView} in the view.
 * 
 */
public class SearchParticipantListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	protected final LayoutInflater mInflater;
	/**
	 * Null until reload supplies data; getCount then reports 0.
	 */
	protected List<Runner> mData = null;
	protected EventData mEvent;
	protected Context mContext;

	public SearchParticipantListAdapter(Context c) {
		mContext = c;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replace the list data and refresh the list.
	 */
	public void reload(List<Runner> data, EventData event) {
		mData = data;
		mEvent = event;

		// update info
		if (mData != null) {
			// update adapter
			notifyDataSetChanged();
		} else
			notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		int count = 0;

		if (mData != null) {
			count = mData.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Expects non-null data and a position below getCount.
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_result_item, parent, false);
		}

		// set background color
		if (position % 2 > 0) {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
		} else {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
		}

		Runner data = (Runner) getItem(position);
		// Views are looked up on each bind, since no holder is cached on the row.
		TextView tv = (TextView) convertView.findViewById(R.id.name);
		tv.setText(data.getName());

		tv = (TextView) convertView.findViewById(R.id.team);
		tv.setText(data.getNumberTeamNation());

		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		// The header layout is static; no text is set on it.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_header, parent, false);
		}

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// A constant id places every row under one header.
		return 1;
	}
}
