/*
 * Shows the rows of every ContentGroup section as one flat list with sticky headers, pinning each
 * section's header above its rows. Flat positions map to a section and a row by walking the
 * sections in order and subtracting row counts. getHeaderId returns the section index, and
 * getHeaderView shows that section's header text. Rows alternate between two background colours by
 * their index within the section.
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

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class InfoListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	private Context mContext;
	private final LayoutInflater mInflater;
	private ContentGroup mData;
	
	public InfoListAdapter(Context context, ContentGroup data) {
		this.mContext = context;
		this.mData = data;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		int count = 0;
		
		for (final ContentSection section : mData.getSections()) {
			count += section.getRows().size();
		}
		
		return count;
	}

	/**
	 * With section sizes 2 and 4, position 5 gives 5-2=3, which is below 4, so the result is
	 * section 1. Positions past the end give 0.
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
	 * Uses the same walk as getSectionId but returns the remainder, so position 5 above is row 3
	 * of section 1.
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
	public long getHeaderId(int position) {
		return getSectionId(position);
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
        
		holder.header.setText(getSection(position).getHeader());
		
        return convertView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.info_list_item, parent, false);
			
		    holder.title = (TextView) convertView.findViewById(R.id.info_title);
		    
		    convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Striping uses the row's index within its section, not the flat position, so each section
		// starts on cellBack2. Row 3 in the example above is odd and gets cellBack1.
		if (getSectionItemId(position) % 2 > 0) {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
		} else {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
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
