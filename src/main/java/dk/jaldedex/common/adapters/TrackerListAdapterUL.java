/*
 * Turns a ResultData's runner list into rows for a sticky-header list, all under one favorites
 * header. For each row, getView takes the Runner from getItem and looks up its EventDistance in
 * App.getSelectedEvent(), not in mData. It then fills either a one-bar layout or a three-segment
 * layout, and both feed ProgressBars with metres. reload swaps the data and notifies the list, so
 * every later getCount/getView reads the new ResultData. Rows are never enabled, so the list only
 * displays them.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.EventDistance;
import dk.jaldedex.common.data.EventSegment;
import dk.jaldedex.common.data.ResultData;
import dk.jaldedex.common.data.Results;
import dk.jaldedex.common.data.Runner;
import dk.jaldedex.common.data.SplitResult;
import dk.jaldedex.common.helpers.BLUtils;
import dk.jaldedex.lib.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Lists tracked runners under one sticky header. Each row shows one progress bar, or up to three
 * per-segment bars when the runner's distance has two or more active segments.
 */
public class TrackerListAdapterUL extends BaseAdapter implements
		StickyListHeadersAdapter {
	/**
	 * Resolved once in the constructor from the context passed there, then reused for every header
	 * and row inflation.
	 */
	private final LayoutInflater mInflater;
	private Context mContext=null;
	/**
	 * While null, getCount reports 0 rows, so the list draws nothing.
	 */
	private ResultData mData=null;
	/**
	 * A non-null value triggers notifyDataSetChanged so the list re-queries count and views. Null
	 * triggers notifyDataSetInvalidated, which tells the list the data is no longer usable.
	 */
	public void reload(ResultData data) {
		mData=data;
    	if (mData!=null)
    		notifyDataSetChanged();
    	else
    		notifyDataSetInvalidated();
    }
    /**
     * The constructor does not notify; data passed here is simply read on the first layout pass.
     */
    public TrackerListAdapterUL(Context context, ResultData data) {
    	mContext=context;
    	mData=data;
    	mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	@Override
	public int getCount() {
		if(mData!=null)
			return mData.getResults().size();
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end of the runner list yield null instead of throwing.
		if (position<mData.getResults().size())
			return mData.getResults().get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable when reload reorders runners.
		return position;
	}

    class HeaderViewHolder {
        TextView header;
    }
    /**
     * A recycled header keeps its holder in the view tag. The text is the same label for every
     * position because getHeaderId puts all rows in one group.
     */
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
        holder.header.setText(R.string.tracker_favorites_label);
        return convertView;
    }

    /**
     * Only equality between positions matters to the sticky list, so any constant shared by all
     * rows gives exactly one pinned header.
     */
    @Override
    public long getHeaderId(int position) {
        // all rows share a single header
        return 1234;
    }

	/**
	 * Views of map_list_item, used when the distance has fewer than two active segments.
	 */
	static class ViewHolder {
	    TextView name;
	    TextView time;
	    TextView distance;
	    ProgressBar progressBar;
	}
	
	/**
	 * Views of map_list_tri_item: one title, distance label and bar per segment slot.
	 */
	static class TriViewHolder {
	    TextView name;
	    TextView time;
	    TextView distance1;
	    ProgressBar progressBar1;
	    TextView distance2;
	    ProgressBar progressBar2;
	    TextView distance3;
	    ProgressBar progressBar3;
	    TextView segment1;
	    TextView segment2;
	    TextView segment3;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		TriViewHolder tholder;
		Runner runner = (Runner)getItem(position);
		
		// The distance comes from the globally selected event, so rows depend on that selection as
		// well as on mData.
		EventDistance dist = App.getSelectedEvent().getDistanceForId(runner.getDistanceId());

		// Zero or one active segment uses the single overall bar; two or more switch to
		// per-segment bars.
		if (dist.getActiveSegmentsCount()<2)
		{

			// Both layouts come back as convertView because no view-type count is declared. The
			// tag's class tells which layout a recycled view holds, and a mismatch forces a fresh
			// inflate.
			if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.map_list_item, parent, false);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.distance = (TextView) convertView.findViewById(R.id.distance);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Even positions get cellBack2 and odd ones cellBack1, giving alternating stripes.
			if (position%2==0)
			{
				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
			}
			else
			{
				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
			}

			holder.name.setText(runner.gethashNoName());
			// In progress shows the estimated race time, completed shows the finish time. Any
			// other status clears the text so a recycled row does not keep another runner's time.
			if(runner.getResults().getRaceStatus()==Results.RACE_STATUS_IN_PROGRESS)
			{
				holder.time.setText(runner.getResults().getEstimatedRaceTimeName());
			}
			else if(runner.getResults().getRaceStatus()==Results.RACE_STATUS_COMPLETED)
			{
				holder.time.setText(runner.getResults().getFinishTime());
			}
			else
			{
				holder.time.setText("");
			}

			int distanceMeters = 0;
			if(dist != null)
			{
				distanceMeters =dist.getDistanceMeters();
			}
			int distFromStart = runner.getResults().getEstimatedDistance();
			// Max is set before progress because ProgressBar clamps progress to the current max.
			holder.progressBar.setMax(distanceMeters);
			holder.progressBar.setProgress(distFromStart);


			// Only a partial distance is printed with two decimals. For example, 12345 m of 42195
			// m gives "12.35 km / " followed by BLUtils.toKm(42195). Zero or full distance uses
			// toKm for both values. String.format here uses the default locale, so the decimal
			// separator follows the device.
			if (distFromStart>0 && distFromStart<distanceMeters)
			{
				holder.distance.setText(String.format("%.2f km / %s km",(float)distFromStart/1000.0f,BLUtils.toKm(distanceMeters)));
			}
			else
			{
				holder.distance.setText(String.format("%s km / %s km",
						BLUtils.toKm(distFromStart), BLUtils.toKm(distanceMeters)));
			}
		}
		else
		{

			// Same recycling rule as the single layout: a view tagged with the other holder type
			// is not reused.
			if (convertView == null || !(convertView.getTag() instanceof TriViewHolder)) {
				tholder = new TriViewHolder();
				convertView = mInflater.inflate(R.layout.map_list_tri_item, parent, false);
				tholder.name = (TextView) convertView.findViewById(R.id.name);
				tholder.time = (TextView) convertView.findViewById(R.id.time);
				tholder.segment1 = (TextView) convertView.findViewById(R.id.segment1);
				tholder.distance1 = (TextView) convertView.findViewById(R.id.distance1);
				tholder.progressBar1 = (ProgressBar) convertView.findViewById(R.id.progressBar1);
				tholder.segment2 = (TextView) convertView.findViewById(R.id.segment2);
				tholder.distance2 = (TextView) convertView.findViewById(R.id.distance2);
				tholder.progressBar2 = (ProgressBar) convertView.findViewById(R.id.progressBar2);
				tholder.segment3 = (TextView) convertView.findViewById(R.id.segment3);
				tholder.distance3 = (TextView) convertView.findViewById(R.id.distance3);
				tholder.progressBar3 = (ProgressBar) convertView.findViewById(R.id.progressBar3);
				convertView.setTag(tholder);
			} else {
				tholder = (TriViewHolder) convertView.getTag();
			}
			if (position%2==0)
			{
				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
			}
			else
			{
				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
			}

			tholder.name.setText(runner.gethashNoName());
			if(runner.getResults().getRaceStatus()==Results.RACE_STATUS_IN_PROGRESS)
			{
				tholder.time.setText(runner.getResults().getEstimatedRaceTimeName());
			}
			else if(runner.getResults().getRaceStatus()==Results.RACE_STATUS_COMPLETED)
			{
				tholder.time.setText(runner.getResults().getFinishTime());
			}
			else
			{
				tholder.time.setText("");
			}
			// s1..s3 hold the runner's split for seg1..seg3; they only signal whether a split
			// exists for that slot.
			SplitResult s1 = null;
			SplitResult s2 = null;
			SplitResult s3 = null;
			EventSegment seg1=null;
			EventSegment seg2=null;
			EventSegment seg3=null;
			// the first three segments with a distance fill the three rows
			for (EventSegment seg:dist.getSegments())
			{
				// Segments with no distance are skipped, and segments beyond the third with a
				// distance are ignored. Each slot's title is set as soon as the segment is taken.
				if (seg.getSegmentDistance()>0)
				{
					if (seg1==null)
					{
						seg1=seg;
						tholder.segment1.setText(seg.getTitle());

					}
					else if (seg2==null)
					{
						seg2=seg;
						tholder.segment2.setText(seg.getTitle());

					}
					else if (seg3==null)
					{
						seg3=seg;
						tholder.segment3.setText(seg.getTitle());
					}
				}
			}



			// Each split is matched by segment id in slot order, so a split matching seg1 is never
			// tested against seg2. A later split with the same id replaces an earlier one.
			for(SplitResult split:runner.getResults().getSplits())
			{
				if(split.getSegmentId().equals(seg1.getSegmentId()))
				{
					s1=split;
				}
				else if(split.getSegmentId().equals(seg2.getSegmentId()))
				{
					s2=split;
				}
				else if(seg3!=null && split.getSegmentId().equals(seg3.getSegmentId()))
				{
					s3=split;
				}
			}

			// GONE collapses the third row's space when only two segments have a distance. It is
			// reset to VISIBLE each time because a recycled view may have been hidden.
			int thirdVisibility = seg3!=null ? View.VISIBLE : View.GONE;
			tholder.segment3.setVisibility(thirdVisibility);
			tholder.distance3.setVisibility(thirdVisibility);
			tholder.progressBar3.setVisibility(thirdVisibility);

			// Progress comes from the per-segment estimated distance, not from the split object.
			// The text check reads the bar after clamping: max 1500 with an estimate of 1600 gives
			// progress 1500, which is not below max, so the toKm format is used.
			if (s1!=null)
			{
				int distFromStart = runner.getResults().getEstimatedDistanceForSegment(seg1.getSegmentId());
				tholder.progressBar1.setMax(seg1.getSegmentDistance());
				tholder.progressBar1.setProgress(distFromStart);

				if (tholder.progressBar1.getProgress()<tholder.progressBar1.getMax())
				{
					tholder.distance1.setText(String.format("%.2f km / %s km",(float)distFromStart/1000.0f,BLUtils.toKm(seg1.getSegmentDistance())));
				}
				else
				{
					tholder.distance1.setText(String.format("%s km / %s km",
							BLUtils.toKm(distFromStart), BLUtils.toKm(seg1.getSegmentDistance())));
				}
			}
			else
			{
				// With no split for the segment, the bar is zeroed and the label reads "0 km" of
				// the segment length.
				tholder.progressBar1.setMax(seg1.getSegmentDistance());
				tholder.progressBar1.setProgress(0);
				tholder.distance1.setText(String.format("0 km / %s km"
						,BLUtils.toKm(seg1.getSegmentDistance())));
			}

			// Second slot, same rules as the first.
			if (s2!=null)
			{
				int distFromStart = runner.getResults().getEstimatedDistanceForSegment(seg2.getSegmentId());
				tholder.progressBar2.setMax(seg2.getSegmentDistance());
				tholder.progressBar2.setProgress(distFromStart);

				if (tholder.progressBar2.getProgress()<tholder.progressBar2.getMax())
				{
					tholder.distance2.setText(String.format("%.2f km / %s km",(float)distFromStart/1000.0f,BLUtils.toKm(seg2.getSegmentDistance())));
				}
				else
				{
					tholder.distance2.setText(String.format("%s km / %s km",
							BLUtils.toKm(distFromStart), BLUtils.toKm(seg2.getSegmentDistance())));
				}
			}
			else
			{
				tholder.progressBar2.setMax(seg2.getSegmentDistance());
				tholder.progressBar2.setProgress(0);
				tholder.distance2.setText(String.format("0 km / %s km"
						,BLUtils.toKm(seg2.getSegmentDistance())));
			}

			// Third slot, same rules. It is only filled when seg3 exists; otherwise its views stay
			// hidden from the step above.
			if (s3!=null)
			{
				int distFromStart = runner.getResults().getEstimatedDistanceForSegment(seg3.getSegmentId());
				tholder.progressBar3.setMax(seg3.getSegmentDistance());
				tholder.progressBar3.setProgress(distFromStart);

				if (tholder.progressBar3.getProgress()<tholder.progressBar3.getMax())
				{
					tholder.distance3.setText(String.format("%.2f km / %s km",(float)distFromStart/1000.0f,BLUtils.toKm(seg3.getSegmentDistance())));
				}
				else
				{
					tholder.distance3.setText(String.format("%s km / %s km",
							BLUtils.toKm(distFromStart), BLUtils.toKm(seg3.getSegmentDistance())));
				}
			}
			else if (seg3!=null)
			{
				tholder.progressBar3.setMax(seg3.getSegmentDistance());
				tholder.progressBar3.setProgress(0);
				tholder.distance3.setText(String.format("0 km / %s km"
						,BLUtils.toKm(seg3.getSegmentDistance())));
			}


			if(dist.getActiveSegmentsCount()==3)
			{}

		}

		return convertView;
	}

	/**
	 * Together with isEnabled returning false, rows cannot be clicked or selected.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

}
