/*
 * Flattens a ContentGroup's sections into one list of video rows with one sticky header per
 * section. getItem, getSectionId and getSectionItemId each walk the sections and subtract each
 * section's row count until the position falls inside one. From that walk they get the row, the
 * section index used as header id, and the index within the section used for striping. Thumbnails
 * are loaded through an ImageLoader built once per adapter. Only rows with a non-empty URL are
 * enabled.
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
import dk.jaldedex.common.data.ImageLoader;
import dk.jaldedex.lib.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class VideoListAdapter extends BaseAdapter implements
		StickyListHeadersAdapter {
	private final LayoutInflater mInflater;
	private Context mContext;
	private ContentGroup mData;
	private ImageLoader mImageLoader; 
	public VideoListAdapter(Context context, ContentGroup data) {
    	mContext=context;
    	mData=data;
    	mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Built with the application context rather than the given context.
    	mImageLoader=new ImageLoader(context.getApplicationContext(),true,false);
    }

	@Override
	public int getCount() 
	{
        int countAll = 0;
        for (ContentSection section : mData.getSections()) 
        {
            countAll += section.getRows().size();
        }
        return countAll;
	}

	/**
	 * With section sizes 2 and 3, item 3 becomes 3-2=1 and returns row 1 of the second section.
	 * Past the end it returns null.
	 */
	@Override
	public Object getItem(int item) {
		int position=item;
        for (ContentSection section : mData.getSections()) 
        {
            int size = section.getRows().size();
            if (position < size) 
            {
                return section.getRows().get(position);
            }
            position -= size;
        }
        return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the section index, or 0 when the position is past every section.
	 */
	public int getSectionId(int item)
	{
		int position=item;
		int i=0;
        for (i=0;i<mData.getSections().size();i++) 
        {
        	ContentSection section=mData.getSection(i);
            int size = section.getRows().size();
            if (position < size) 
            {
            	return i;
            }
            position -= size;
        }
        return 0;
	}
	
	// position of the row within its section
	public long getSectionItemId(int item)
	{
		int position=item;
        for (ContentSection section : mData.getSections()) 
        {
            int size = section.getRows().size();
            if (position < size) 
            {
            	return position;
            }
            position -= size;
        }
        return 0;
	}
	
    public ContentSection getSection(int item)
    {
        return mData.getSection(getSectionId(item));
    }
    
    /**
     * Rows in the same section share this id, so the sticky list draws one header per section.
     */
    @Override
    public long getHeaderId(int position) {
        return getSectionId(position);
    }
    

    /**
     * Rows whose URL is empty are not clickable.
     */
    @Override
    public boolean isEnabled(int position) {
    	ContentRow current=(ContentRow)getItem(position);
    	return (current.getUrl().length()>0);
    }

    class HeaderViewHolder {
        TextView header;
    }
	class ViewHolder {
		TextView title;
		TextView details;
		ImageView thumb;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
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
        // The header text comes from the section that holds the first row of the group.
        holder.header.setText(getSection(position).getHeader());
        return convertView;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.video_list_item, parent, false);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.details = (TextView) convertView.findViewById(R.id.details);
			holder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Striping uses the index within the section, so the colours restart at each section. Odd
		// rows get cellBack1, even rows cellBack2.
		if (getSectionItemId(position)%2 >0)
        {
        	convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
        }
        else
        {
        	convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
        }
		ContentRow current=(ContentRow)getItem(position);

        holder.title.setText(current.getTitle());
        holder.details.setText(current.getDetails());
        // Called on every bind so a recycled row's ImageView is pointed at this row's thumbnail.
        mImageLoader.DisplayImage(current.getThumb(), holder.thumb);
		
		return convertView;
	}
	
}
