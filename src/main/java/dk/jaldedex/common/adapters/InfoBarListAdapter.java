/*
 * Flattens the sections of a ContentGroup into one continuous list of title bars, one per row,
 * with no section headers drawn. A flat position is mapped back to its section and row by walking
 * the sections in order. Each section's row count is subtracted until the remainder fits inside a
 * section.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;
import dk.jaldedex.lib.R;

public class InfoBarListAdapter extends BaseAdapter {
	private Context mContext;
	private final LayoutInflater mInflater;
	private ContentGroup mData;
	
	public InfoBarListAdapter(Context context, ContentGroup data) {
		this.mContext = context;
		this.mData = data;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The total is the sum of row counts over all sections, so empty sections take no positions.
	 */
	@Override
	public int getCount() {
		int count = 0;
		
		for (final ContentSection section : mData.getSections()) {
			count += section.getRows().size();
		}
		
		return count;
	}

	/**
	 * Returns the index of the section holding the position. With sections of 3 and 2 rows,
	 * position 4 gives 4-3=1, which is below 2, so the result is section 1. A position beyond the
	 * total falls back to section 0.
	 */
	public int getSectionId(int position) {
		int total = position;
		
		for (int i = 0; i < mData.getSections().size(); i++) {
			int count = mData.getSection(i).getRows().size();
			
			if (total < count) return i;
			
			total -= count;
		}
		
		return 0;
	}
	
	/**
	 * Returns the position's index within its own section. In the example above, position 4 is row
	 * 1 of its section.
	 */
	public long getSectionItemId(int position) {
		int total = position;
		
		for (final ContentSection section : mData.getSections()) {
			int count = section.getRows().size();
			
			if (total < count) return total;
			
			total -= count;
		}
		
		return 0;
	}
	
	public ContentSection getSection(int position) {
		return mData.getSection(getSectionId(position));
	}
	
	@Override
	public Object getItem(int position) {
		int total = position;
		
		for (final ContentSection section : mData.getSections()) {
			int count = section.getRows().size();
			
			if (total < count) return section.getRows().get(total);
			
			total -= count;
		}
		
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
			convertView = mInflater.inflate(R.layout.bar_list_item, parent, false);
			
		    holder.title = (TextView) convertView.findViewById(R.id.bar_title);
		    
		    convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        ContentRow contentRow = (ContentRow) getItem(position);

        holder.title.setText(contentRow.getTitle());

		return convertView;
	}
 
	class HeaderViewHolder {
		TextView header;
	}

	class ViewHolder {
		TextView title;
	}
}
