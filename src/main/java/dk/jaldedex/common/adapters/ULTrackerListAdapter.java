/*
 * Shows one participant's split times, taken from the first runner in ResultData and grouped by
 * segment under sticky headers. List positions flatten the runner's segment lists in order. If the
 * last split of the last segment is an estimate, a note row follows them. getCount,
 * getItemViewType and getSplitResult each walk the same segment lists the same way, so they must
 * stay in step. A runner without segment lists falls back to the flat split list with no note row.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventDistance;
import dk.jaldedex.common.data.EventSegment;
import dk.jaldedex.common.data.ResultData;
import dk.jaldedex.common.data.Runner;
import dk.jaldedex.common.data.SplitResult;
import dk.jaldedex.lib.R;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ULTrackerListAdapter extends BaseAdapter implements
		StickyListHeadersAdapter {
    protected final LayoutInflater mInflater;
    protected Context mContext;
	protected ResultData mData=null;
	public ULTrackerListAdapter(Context context, ResultData data) {
    	mContext=context;
    	mData=data;
    	mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	public void reload(ResultData data) 
	{
		mData=data;
    	if (mData!=null)
    		notifyDataSetChanged();
    	else
    		notifyDataSetInvalidated();
    }
	
	/**
	 * Only the first runner is shown. Null when there is no data or no runners, which makes the
	 * adapter report zero rows.
	 */
	public Runner getParticipant()
	{
		if (mData!=null && mData.getResults().size()>0)
			return mData.getResults().get(0);
		return null;
	}
	
	public EventData getEventData()
	{
		if (mData!=null)
			return mData.getEventData();
		else
			return null;
	}
	
	
	/**
	 * Counts every split across the segment lists. Only the last segment's last split decides the
	 * note row, because the flag is overwritten on each pass. For example, segments of 3 and 2
	 * splits with the final one estimated give 6 rows. This assumes every segment list holds at
	 * least one split.
	 */
	@Override
	public int getCount() 
	{
		Runner r=getParticipant();
		if (r != null)
		{
			if (r.getResults().getSegments().size()>0)
			{
				int count=0;
				boolean estimated=false;
				for (List<SplitResult> segment:r.getResults().getSegments())
				{
					count+=segment.size();
					SplitResult res=segment.get(segment.size()-1);
					estimated=res.isEstimated();
				}
				// one extra row for the note when the last split is an estimate
				if (estimated)
					return count+1;
				else
					return count;				
			}
			else if (r.getResults().getSplitCount()>0)
			{
				// Without segment lists the plain split count is used and no note row is added.
				return r.getResults().getSplitCount();
			}
		}
		return 0;
	}

	@Override
	public Object getItem(int position) 
	{
		// Every position returns the whole ResultData; row content is read through getSplitResult
		// instead.
		return mData;
	}

	/**
	 * The two type values must stay within 0..getViewTypeCount()-1 for ListView recycling.
	 */
	protected final static int TYPE_SPLIT_RESULTS=0;
	protected final static int TYPE_SPLIT_NOTE=1;
	
	/**
	 * For segment sizes 3 and 2: position 4 becomes 4-3=1, which is below 2, so it is a split row.
	 * Position 5 runs past every segment, so it is the note row.
	 */
	@Override
	public int getItemViewType(int position) 
	{
		Runner r=getParticipant();
		if (r != null)
		{
			if (r.getResults().getSegments().size()>0)
			{
				int index=position;
				for (List<SplitResult> segment:r.getResults().getSegments())
				{
					if (index<segment.size())
						return TYPE_SPLIT_RESULTS;
					else 
						index-=segment.size();
				}
				return TYPE_SPLIT_NOTE;
			}
		}
		return TYPE_SPLIT_RESULTS;
	}
	
	/**
	 * Uses the same walk as getItemViewType and returns null past the last split. The note row's
	 * own position therefore yields null.
	 */
	public SplitResult getSplitResult(int position)
	{
		Runner r=getParticipant();
		if (r != null && position>=0)
		{
			if (r.getResults().getSegments().size()>0)
			{
				for (List<SplitResult> segment:r.getResults().getSegments())
				{
					if (position<segment.size())
						return segment.get(position);
					else
						position-=segment.size();
				}
			}
			else
			{
				if (position<r.getResults().getSplitCount())
					return r.getResults().getSplits().get(position);
			}
		}
		return null;
	}
	
	
	/**
	 * Split rows are grouped by their segment id value. The note row borrows the previous
	 * position's split so it stays under the last segment's header. If no split is found, the view
	 * type number is used as the id.
	 */
	@Override
	public long getHeaderId(int position) 
	{
		if (getItemViewType(position)==TYPE_SPLIT_RESULTS)
		{
			SplitResult res=getSplitResult(position);
			if(res!=null)
			return res.getSegmentIdValue();
		}
		else if (getItemViewType(position)==TYPE_SPLIT_NOTE)
		{
			SplitResult res=getSplitResult(position-1);
			if(res!=null)
				return res.getSegmentIdValue();
		}
		return getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() { return 2; }

	static class SplitViewHolder 
	{
	    TextView distance;
	    TextView timeRace;
	}
	
    static class SplitHeaderViewHolder
    {
        TextView location;
    }
    
    /**
     * Only split rows get a header view; for the note type the given convertView is returned
     * untouched. A recycled view is reused only if its tag is exactly a SplitHeaderViewHolder.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) 
    {
    	if (getItemViewType(position)==TYPE_SPLIT_RESULTS)
    	{
	    	SplitHeaderViewHolder holder;
	    	if (convertView != null && convertView.getTag().getClass() == SplitHeaderViewHolder.class) 
	    	{
	            holder = (SplitHeaderViewHolder) convertView.getTag();
	    	}
	    	else
	    	{
	            convertView = mInflater.inflate(R.layout.tracker_split_header, parent, false);
	            holder = new SplitHeaderViewHolder();
	            holder.location = (TextView) convertView.findViewById(R.id.split_header_location);
	            convertView.setTag(holder);
	        }
	        Runner r=getParticipant();
	        EventData evt=getEventData();
	        int index=position;
	        if(r!=null && evt!=null )
	        {
	        	// The position indexes the flat getSplits() list here, not the segment walk. The
	        	// segment title is shown only when there is more than one segment list; otherwise
	        	// a generic location label is shown.
	        	if (index<r.getResults().getSplitCount())
	        	{
	        		SplitResult splitRes=r.getResults().getSplits().get(index);
	        		EventDistance dist=evt.getDistanceForId(r.getDistanceId());
	        		EventSegment seg=dist.getSegmentForId(splitRes.getSegmentId());
	        		if(r.getResults().getSegments().size()>1)
	        			holder.location.setText(seg.getTitle());
	        		else
	        			holder.location.setText(mContext.getString(R.string.participant_split_location_label));
	        	}
	        }
    	}
        return convertView;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
    	Runner r=getParticipant();
    	if (r==null)
    		return convertView;
		
		switch(getItemViewType(position))
		{
		// With two declared view types, the list only passes back views of this same type, so the
		// tag is a SplitViewHolder.
		case TYPE_SPLIT_RESULTS:
			SplitViewHolder holder;
	        if (convertView == null)
	        {
	            convertView = mInflater.inflate(R.layout.tracker_splits, parent, false);
	            holder = new SplitViewHolder();
	            holder.distance = (TextView) convertView.findViewById(R.id.split_dist);
	            holder.timeRace = (TextView) convertView.findViewById(R.id.split_time);
	            convertView.setTag(holder);
	        }
	        else
	        {
	            holder = (SplitViewHolder) convertView.getTag();
	        }
	        int offset=position;
	        SplitResult res=getSplitResult(offset);
	        
	        // index of this split within its segment, used for alternating row colours
	        int count=-1;
        	// Scans from the top, counting splits with the same segment id (case-insensitive), and
        	// stops at the first different segment after a match. With segments A(3) and B(2),
        	// position 4 skips A, counts 0 at k=3 and 1 at k=4, which is odd, so cellBack2.
        	// Shading therefore restarts at each segment.
        	for (int k=0;k<=offset;k++)
        	{
        		SplitResult s2=getSplitResult(k);
        		if (s2.getSegmentId().equalsIgnoreCase(res.getSegmentId()))
        			count++;
        		else if (count>=0)
        			break;
        	}
        	if ((count%2)==0)
	        {
	        	convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
	        }
	        else
	        {
	        	convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
	        }
	        
	        if (getEventData()!=null && res!=null)
	        {
	        	holder.distance.setText(res.getDistanceTitle());
		        holder.timeRace.setText(res.getTimeRaceName());
		        // Estimated splits use the listEstimate colour in italic; recorded splits use
		        // listValue in bold. Both branches set colour and style so recycled rows never
		        // keep the other look.
		        if(res.isEstimated())
		        {
		        	holder.distance.setTextColor(mContext.getResources().getColor(R.color.listEstimate));
		        	holder.timeRace.setTextColor(mContext.getResources().getColor(R.color.listEstimate));
		        	holder.distance.setTypeface(holder.distance.getTypeface(),Typeface.ITALIC);
		        	holder.timeRace.setTypeface(holder.timeRace.getTypeface(),Typeface.ITALIC);
		        }
		        else
		        {
		        	holder.distance.setTextColor(mContext.getResources().getColor(R.color.listValue));
		        	holder.timeRace.setTextColor(mContext.getResources().getColor(R.color.listValue));
		        	holder.distance.setTypeface(holder.distance.getTypeface(),Typeface.BOLD);
		        	holder.timeRace.setTypeface(holder.timeRace.getTypeface(),Typeface.BOLD);
		        }
	        }
	        else
	        {
	        	// With no event data or no split, the row is blanked and made transparent.
	        	holder.distance.setText("");
		        holder.timeRace.setText("");
		        convertView.setBackgroundColor(mContext.getResources().getColor(R.color.clear));
	        }
			break;
		// The note layout has no dynamic content, so it is inflated once and reused as is.
		case TYPE_SPLIT_NOTE:
			// separator note row
			if (convertView == null)
	        {
				convertView = mInflater.inflate(R.layout.participant_split_note, parent, false);
	        }
			break;
		}

		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

	@Override
	public long getItemId(int position) {
		return position;
	}

}
