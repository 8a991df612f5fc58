/*
 * Shows the tracked runners of the live tracker, one row per runner under a single favorites
 * header. Each row looks up the runner's event distance from the selected event to size a progress
 * bar, and shows a race time chosen by race status. A second bar compares the runner's race time
 * with the race record when the runner is ahead of it. reload swaps the ResultData and notifies
 * the list, and a null ResultData counts as empty.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.jaldedex.common.activities.LiveTrackerActivity;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.EventDistance;
import dk.jaldedex.common.data.ResultData;
import dk.jaldedex.common.data.Results;
import dk.jaldedex.common.data.Runner;
import dk.jaldedex.common.helpers.BLUtils;
import dk.jaldedex.lib.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adapter for {@link ListView} or {@link GridView} which use
 * {@link StickyListHeadersListView} in the view.
 * 
 */
public class TrackerListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	private final LayoutInflater mInflater;
	private ResultData mData;
	private LiveTrackerActivity mContext;

	public TrackerListAdapter(LiveTrackerActivity c, ResultData data) {
		mContext = c;
		mData = data;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replace the list data and refresh the list.
	 */
	public void reload(ResultData data) {
		mData = data;
		// update info
		if (data != null) {
			// update adapter
			notifyDataSetChanged();
		} else
			notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		if (mData == null)
			return 0;
		else
			return mData.getResults().size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end return null; getView casts and dereferences the item, so it must
		// only be called for positions below getCount.
		if (position < mData.getResults().size())
			return mData.getResults().get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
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

		// Every header shows the same favorites label.
		holder.header.setText(R.string.tracker_favorites_label);

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		Runner item = ((Runner) getItem(position));
		// Stays null when no event is selected; totalDistance then stays 0.
		EventDistance standardDistance = null;
		if (App.getSelectedEvent() != null)
			standardDistance = App.getSelectedEvent().getDistanceForId(item.getDistanceId());

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.map_list_item, parent, false);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.lastSplit = (TextView) convertView.findViewById(R.id.lastSplit);
			holder.distance = (TextView) convertView.findViewById(R.id.distance);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			holder.raceRecordName = (TextView) convertView.findViewById(R.id.raceRecordName);
			holder.raceRecordDescription = (LinearLayout) convertView.findViewById(R.id.raceRecordDescription);
			holder.raceRecordProgress = (LinearLayout) convertView.findViewById(R.id.raceRecordProgress);
			holder.raceRecordLeftSpacer = (FrameLayout) convertView.findViewById(R.id.raceRecordLeftSpacer);
			holder.raceRecordRightSpacer = (FrameLayout) convertView.findViewById(R.id.raceRecordRightSpacer);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// set background color
		if (position % 2 == 0) {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
		} else {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
		}

		holder.name.setText(item.gethashNoName());

		// race status 2: started, 3: finished
		if (item.getResults().getRaceStatus() == Results.RACE_STATUS_IN_PROGRESS)
			holder.time.setText(item.getResults().getEstimatedRaceTimeName());
		else if (item.getResults().getRaceStatus() == Results.RACE_STATUS_COMPLETED)
			holder.time.setText(item.getResults().getFinishTime());
		else
			holder.time.setText("");

		// The progress label string is joined directly to the last distance name, with no
		// separator added here.
		holder.lastSplit.setText(App.getStringRessource(R.string.tracker_progress1_label)
				+ item.getResults().getLastDistanceName(true));

		int totalDistance = 0;
		if (standardDistance != null)
			totalDistance = standardDistance.getDistanceMeters();
		int progressDistance = item.getResults().getEstimatedDistance();

		// The bar runs from 0 to the event distance; primary progress is the last distance passed
		// and secondary progress is the estimated distance.
		holder.progressBar.setMax(totalDistance);
		holder.progressBar.setProgress(item.getResults().getLastDistance());
		holder.progressBar.setSecondaryProgress(progressDistance);

		// An estimate strictly between 0 and the total prints with two decimals, e.g. 12340 gives
		// 12.34 km; at 0, or at or past the total, both values go through BLUtils.toKm. The
		// decimal separator follows the default locale.
		if (progressDistance > 0 && progressDistance < totalDistance)
			holder.distance.setText(String.format("%.2f km / %s km", (float) progressDistance / 1000,
					BLUtils.toKm(totalDistance)));
		else
			holder.distance.setText(String.format("%s km / %s km", BLUtils.toKm(progressDistance),
					BLUtils.toKm(totalDistance)));

		// setup record info
		long raceTime = 0;
		// Netto ticks take priority when positive; otherwise the tracking race time is used.
		if (item.getResults().getNettoTicks() > 0)
			raceTime = item.getResults().getNettoTicks();
		else
			raceTime = item.getResults().getTracking().getRaceTime();

		// The record bar is shown only when the runner has a record to compare against and a race
		// time below it.
		if (item.getResults().getRaceRecord() != null && raceTime < item.getResults().getRaceRecord().getRaceTime()) {
			holder.raceRecordDescription.setVisibility(View.VISIBLE);
			holder.raceRecordName.setText(item.getResults().getRaceRecord().getRaceTimeName());
			holder.raceRecordProgress.setVisibility(View.VISIBLE);
			long delta = (item.getResults().getRaceRecord().getRaceTime() - raceTime);
			// Since delta is record minus raceTime, percent reduces to raceTime / record: with a
			// record of 7200 and a race time of 1800, delta is 5400 and percent is 0.25.
			float percent = (float) (item.getResults().getRaceRecord().getRaceTime() - delta)
					/ item.getResults().getRaceRecord().getRaceTime();
			// The spacers share the row by weight, left 1 - percent and right percent, so 0.25
			// gives weights 0.75 and 0.25.
			holder.raceRecordLeftSpacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1 - percent));
			holder.raceRecordRightSpacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT, percent));

		} else {
			// INVISIBLE rather than GONE keeps the space, so rows keep the same height with or
			// without a record.
			holder.raceRecordDescription.setVisibility(View.INVISIBLE);
			holder.raceRecordProgress.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		return 1234;
	}

	class TriViewHolder {
		TextView name;
		TextView time;
		TextView distance1;
		TextView segment1;
		ProgressBar progressBar1;
		TextView distance2;
		TextView segment2;
		ProgressBar progressBar2;
		TextView distance3;
		TextView segment3;
		ProgressBar progressBar3;
	}

	/**
	 * Caches the row's views so a recycled row skips the findViewById lookups.
	 */
	class ViewHolder {
		TextView name;
		TextView time;
		TextView lastSplit;
		ProgressBar progressBar;
		TextView distance;
		TextView raceRecordName;
		LinearLayout raceRecordDescription;
		LinearLayout raceRecordProgress;
		FrameLayout raceRecordLeftSpacer;
		FrameLayout raceRecordRightSpacer;

	}

	class HeaderViewHolder {
		TextView header;
	}

}
