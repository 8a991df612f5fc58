/*
 * Shows one runner's details and split results as a sectioned list whose layout changes with
 * orientation. In portrait, position 0 is a participant info row, split rows follow, and one note
 * row comes after the last split. Landscape drops the info row, so every position maps straight to
 * a split index. getCount, getItemViewType, getSplitIndex, getSegmentIndex and getSplitResult all
 * walk the same layout: segments in order when the results carry segments, otherwise the flat
 * split list. getHeaderId groups rows by segment, and getHeaderView and getView fill recycled
 * rows, inflating new ones when the cached holder's orientation differs from mOrientation.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dk.jaldedex.athletetracker.R;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventDistance;
import dk.jaldedex.common.data.EventSegment;
import dk.jaldedex.common.data.Results;
import dk.jaldedex.common.data.Runner;
import dk.jaldedex.common.data.SplitResult;

import java.util.List;

public class ParticipantListAdapterExt extends ParticipantListAdapter {
	/**
	 * View type values; getHeaderId also falls back to returning them, so the info row's header id
	 * is 0 and rows with no split to read get 1 or 2.
	 */
	protected static final int TYPE_PARTICIPANT_INFO = 0;
	protected static final int TYPE_SPLIT_RESULTS = 1;
	protected static final int TYPE_SPLIT_NOTE = 2;

	public ParticipantListAdapterExt(Context context, Runner data, EventData event) {
		super(context, data, event);
	}

	@Override
	public int getCount() {
		// Portrait reserves one extra position for the participant info row, while landscape
		// starts directly with splits; with null data only that info row is counted.
		int count = (mOrientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1);
		if (mData != null) {
			// get number of split counts
			if (mData.getResults().getSegments().size() > 0) {
				// Segmented results count each split in every segment, then one note row. Example:
				// portrait with segments of 3 and 2 splits gives 1 + 5 + 1 = 7 rows, with the note
				// at position 6.
				for (List<SplitResult> segment: mData.getResults().getSegments())
					count = count + segment.size();
				count = count + 1;
			} else if (mData.getResults().getSplitCount() > 0) {
				// Unsegmented results count every split plus the note row.
				count = count + mData.getResults().getSplitCount() + 1;
			} else {
				// With no splits at all there is a single row, which getItemViewType reports as a
				// split results row and getView fills with blank text because getSplitResult
				// returns null.
				count = count + 1;
			}
		}
		return count;
	}

	@Override
	public int getViewTypeCount() {
		// Landscape has no participant info row, but split and note rows keep their type values,
		// so the count must cover all three types.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Only portrait has the info row, and only at position 0.
		if ((mOrientation != Configuration.ORIENTATION_LANDSCAPE) && (position == 0)) {
			return TYPE_PARTICIPANT_INFO;
		} else {
			// check if requesting a split note
			if (mData.getResults().getSegments().size() > 0) {
				// Walk the segments, subtracting each size: an index that falls inside one is a
				// split, and one that runs past them all is the note row. Example with segments of
				// 3 and 2 in portrait: position 6 gives index 5, which drops to 2 and then 0, so
				// the loop ends and the note type is returned.
				int splitIndex = getSplitIndex(position);

				for (List<SplitResult> segment: mData.getResults().getSegments()) {
					if (splitIndex < segment.size())
						return TYPE_SPLIT_RESULTS;
					else
						splitIndex -= segment.size();
				}
				return TYPE_SPLIT_NOTE;
			} else if (mData.getResults().getSplitCount() > 0) {
				// With flat splits, indexes 0 to splitCount - 1 are splits and the next one is the
				// note.
				if (getSplitIndex(position) < mData.getResults().getSplitCount())
					return TYPE_SPLIT_RESULTS;
				else
					return TYPE_SPLIT_NOTE;
			} else {
				// With no splits, the one remaining row is treated as a split row.
				return TYPE_SPLIT_RESULTS;
			}
		}
	}

	/**
	 * Returns the position of a split within its own segment, which getView uses to alternate row
	 * colours per segment. Example with segments of 3 and 2 in portrait: position 5 gives split
	 * index 4, minus 3 leaves 1, the second split of the second segment. Without segments the flat
	 * split index is returned, and past the last segment the method returns whatever remains after
	 * all subtractions.
	 */
	public int getSegmentIndex(int position) {
		int splitIndex = getSplitIndex(position);
		// index of the split within its segment
		if (mData.getResults().getSegments().size() > 0) {

			for (List<SplitResult> segment: mData.getResults().getSegments()) {
				if (splitIndex < segment.size())
					return splitIndex;
				else
					splitIndex -= segment.size();
			}
		}
		return splitIndex;
	}

	@Override
	public int getSplitIndex(int position) {
		// Converts a list position to a split index by removing the portrait info row; portrait
		// position 0 gives -1, which getSplitResult turns into null.
		return (mOrientation == Configuration.ORIENTATION_LANDSCAPE ? position : position - 1);
	}

	@Override
	public SplitResult getSplitResult(int index) {
		// Returns null for missing data or a negative index, such as the -1 from portrait position
		// 0.
		if ((mData == null) || (index < 0))
			return null;

		if (mData.getResults().getSegments().size() > 0) {
			// Same walk as in getItemViewType: index is a flat split number across segments,
			// reduced by each earlier segment's size, and an index past the last segment falls
			// through to null.
			for (List<SplitResult> segment: mData.getResults().getSegments()) {
				if (index < segment.size())
					return segment.get(index);
				else
					index -= segment.size();
			}
		} else if (index < mData.getResults().getSplitCount()) {
			// Without segments the split comes from the flat list; an index at or beyond
			// splitCount, as for the note row, yields null.
			return (SplitResult) mData.getResults().getSplits().get(index);
		}
		return null;
	}

	@Override
	public long getHeaderId(int position) {
		// Split rows take their split's segment id plus 1 as header id, so rows of one segment
		// share a header; adding 1 keeps segment id value 0 apart from the info row's id 0.
		if (getItemViewType(position) == TYPE_SPLIT_RESULTS) {
			SplitResult split = getSplitResult(getSplitIndex(position));
			if (split != null)
				return (split.getSegmentIdValue() + 1);
		} else if (getItemViewType(position) == TYPE_SPLIT_NOTE) {
			// The note row uses the split just before it, so it stays under the last segment's
			// header.
			SplitResult split = getSplitResult(getSplitIndex(position) - 1);
			if (split != null)
				return split.getSegmentIdValue() + 1;
		}
		// Info rows, and rows whose split is null, fall back to their view type.
		return getItemViewType(position);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Only info and split rows get header views; for a note row no case matches and the given
		// convertView is returned as it came.
		switch (getItemViewType(position)) {
		case TYPE_PARTICIPANT_INFO:
			ParticipantHeaderViewHolder phextHolder;
			// Reuse the recycled header only if it was built for the info header, since a recycled
			// header may have been built for split rows.
			if (row != null && row.getTag().getClass() == ParticipantHeaderViewHolder.class) {
				phextHolder = (ParticipantHeaderViewHolder) row.getTag();
			} else {
				row = mInflater.inflate(R.layout.list_header, parent, false);

				phextHolder = new ParticipantHeaderViewHolder();
				phextHolder.header = (TextView) row.findViewById(R.id.listHeader);

				row.setTag(phextHolder);
			}

			phextHolder.header.setText(mContext.getString(R.string.participant_info_title));
			break;
		case TYPE_SPLIT_RESULTS:
			SplitHeaderViewHolder shextHolder;
			// Split headers use different layouts per orientation, so a cached holder is reused
			// only when its recorded orientation matches the current one.
			if ((row != null) && (row.getTag().getClass() == SplitHeaderViewHolder.class)
					&& (((SplitHeaderViewHolder) row.getTag()).orientation == mOrientation)) {
				shextHolder = (SplitHeaderViewHolder) row.getTag();
			} else {
				if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
					row = mInflater.inflate(R.layout.participant_split_header_land_ext, parent, false);
				else
					row = mInflater.inflate(R.layout.participant_split_header_ext, parent, false);

				shextHolder = new SplitHeaderViewHolder();
				shextHolder.orientation = mOrientation;

				shextHolder.location = (TextView) row.findViewById(R.id.split_header_location);
				shextHolder.split = (TextView) row.findViewById(R.id.split_header_time_split);
				shextHolder.pace = (TextView) row.findViewById(R.id.split_header_pace);

				row.setTag(shextHolder);
			}
			// Labels come from the runner returned by getItem and from its flat split list, read
			// at this position's split index.
			Runner participant = (Runner) getItem(position);
			int index = getSplitIndex(position);
			if (participant != null) {
				if (index < participant.getResults().getSplitCount()) {
					SplitResult split = (SplitResult) participant.getResults().getSplits().get(index);

					// The split's segment is found through the runner's event distance; either
					// lookup may give null, which leads to the generic labels.
					EventDistance distance = mEvent.getDistanceForId(participant.getDistanceId());
					EventSegment segment = null;
					if (distance != null)
						segment = distance.getSegmentForId(split.getSegmentId());
					
					// Segment-specific labels appear only when there is more than one segment; the
					// pace label is set only in this branch, so other headers keep what the layout
					// or recycled view already holds.
					if ((segment != null) && (mData.getResults().getSegments().size() > 1)) {
						shextHolder.location.setText(segment.getTitle());
						shextHolder.split.setText(mContext.getString(dk.jaldedex.lib.R.string.participant_split_segment_label));
						shextHolder.pace.setText(segment.getAvgType());
					} else {
						shextHolder.location.setText(mContext.getString(R.string.participant_split_location_label));
						shextHolder.split.setText(mContext.getString(dk.jaldedex.lib.R.string.participant_split_label));
					}
				}
			}
			break;
		}
		return row;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ParticipantViewHolder phextHolder;
		SplitViewHolder shextHolder;
		Runner runner = (Runner) getItem(position);
		// Returns the recycled view unchanged, or an empty placeholder view, when there is no runner.
		if (runner == null)
			return row != null ? row : new View(mContext);

		switch (getItemViewType(position)) {
		case TYPE_PARTICIPANT_INFO:
			// The list hands back convert views of the same view type, since getViewTypeCount
			// covers all three, so a tagged row here already holds a ParticipantViewHolder.
			if (row == null || row.getTag() == null) {
				row = mInflater.inflate(R.layout.participant_info_ext, parent, false);

				phextHolder = new ParticipantViewHolder();
				phextHolder.name = (TextView) row.findViewById(R.id.name_value);
				phextHolder.bib = (TextView) row.findViewById(R.id.bib_value);
				phextHolder.time = (TextView) row.findViewById(R.id.time_value);
				phextHolder.nation = (TextView) row.findViewById(R.id.nation_value);
				phextHolder.team = (TextView) row.findViewById(R.id.team_value);
				phextHolder.distance = (TextView) row.findViewById(R.id.distance_value);
				phextHolder.category = (TextView) row.findViewById(R.id.category_value);
				phextHolder.startgroup = (TextView) row.findViewById(R.id.startgroup_value);
				phextHolder.rankTotal = (TextView) row.findViewById(R.id.rank_total_value);
				phextHolder.rankGender = (TextView) row.findViewById(R.id.participant_rank_gender_label_value);
				phextHolder.rankCategory = (TextView) row.findViewById(R.id.participant_rank_category_label_value);
				phextHolder.heartRate = (TextView) row.findViewById(R.id.heart_rate_value);
				phextHolder.avgHeartRate = (TextView) row.findViewById(R.id.avg_heart_rate_value);
				phextHolder.favoriteButton = (Button) row.findViewById(R.id.favorite_button);
				phextHolder.notificationButton = (Button) row.findViewById(R.id.notification_button);
				phextHolder.heartRateInfoContainer = row.findViewById(R.id.heart_rate_info_container);
				phextHolder.heartRateContainer = row.findViewById(R.id.heart_rate_container);
				phextHolder.avgHeartRateContainer = row.findViewById(R.id.avg_heart_rate_container);
				phextHolder.info1Container = row.findViewById(R.id.info1_container);
				phextHolder.info2Container = row.findViewById(R.id.info2_container);
				phextHolder.info3Container = row.findViewById(R.id.info3_container);
				phextHolder.info4Container = row.findViewById(R.id.info4_container);
				phextHolder.info5Container = row.findViewById(R.id.info5_container);

				row.setTag(phextHolder);
			} else {
				phextHolder = (ParticipantViewHolder) row.getTag();
			}

			phextHolder.name.setText(runner.getName());
			phextHolder.bib.setText(runner.getHashRaceNo());
			// Runners still racing show an estimated race time; all others show the finish time.
			if (runner.getResults().getRaceStatus() == Results.RACE_STATUS_IN_PROGRESS)
				phextHolder.time.setText(runner.getResults().getEstimatedRaceTimeName());
			else
				phextHolder.time.setText(runner.getResults().getFinishTime());
			phextHolder.nation.setText(runner.getNation());
			phextHolder.team.setText(runner.getTeam());
			phextHolder.distance.setText(runner.getLapsOrDistanceTitle());
			phextHolder.category.setText(runner.getUntaggedCategoryTitle());
			phextHolder.startgroup.setText(runner.getStartGroupTitle());

			// Each optional info line is hidden through getVisibility when its value is empty or
			// "-".
			phextHolder.info1Container.setVisibility(getVisibility(runner.getNation()));
			phextHolder.info2Container.setVisibility(getVisibility(runner.getTeam()));
			phextHolder.info3Container.setVisibility(getVisibility(runner.getLapsOrDistanceTitle()));
			phextHolder.info4Container.setVisibility(getVisibility(runner.getUntaggedCategoryTitle()));
			phextHolder.info5Container.setVisibility(getVisibility(runner.getStartGroupTitle()));

			phextHolder.rankTotal.setText(runner.getResults().getLastRankOverallName());
			phextHolder.rankGender.setText(runner.getResults().getLastRankGenderName());
			phextHolder.rankCategory.setText(runner.getResults().getLastRankCategoryName());

			// The notification button is visible only for favourite runners.
			if (runner.isFavorite()) {
				phextHolder.favoriteButton.setBackgroundResource(R.drawable.btn_star_selected);
				phextHolder.notificationButton.setVisibility(View.VISIBLE);
			} else {
				phextHolder.favoriteButton.setBackgroundResource(R.drawable.btn_star);
				phextHolder.notificationButton.setVisibility(View.GONE);
			}
			// The bell icon is set in both cases so a recycled row never keeps the previous
			// runner's state.
			if (runner.enableNotifications())
				phextHolder.notificationButton.setBackgroundResource(R.drawable.btn_bell_selected);
			else
				phextHolder.notificationButton.setBackgroundResource(R.drawable.btn_bell);

			// Three cases: the current heart rate is shown, with the average if present; only the
			// average is shown; or neither, which hides the whole heart rate block.
			if (runner.getHeartRate() > 0) {
				phextHolder.heartRateInfoContainer.setVisibility(View.VISIBLE);
				phextHolder.heartRateContainer.setVisibility(View.VISIBLE);
				phextHolder.heartRate.setText(runner.getHeartRateName());
				if (runner.getAvgHeartRate() > 0) {
					phextHolder.avgHeartRateContainer.setVisibility(View.VISIBLE);
					phextHolder.avgHeartRate.setText(runner.getAvgHeartRateName());
				} else {
					phextHolder.avgHeartRateContainer.setVisibility(View.GONE);
				}
			} else if (runner.getAvgHeartRate() > 0) {
				phextHolder.heartRateInfoContainer.setVisibility(View.VISIBLE);
				phextHolder.heartRateContainer.setVisibility(View.GONE);
				phextHolder.avgHeartRateContainer.setVisibility(View.VISIBLE);
				phextHolder.avgHeartRate.setText(runner.getAvgHeartRateName());
			} else {
				phextHolder.heartRateInfoContainer.setVisibility(View.GONE);
			}
			break;
		case TYPE_SPLIT_RESULTS:
			// Recycled rows here are of the same view type, so the tag is a SplitViewHolder; it is
			// reused only if built for the current orientation, since landscape and portrait use
			// different layouts.
			if ((row != null) && (((SplitViewHolder) row.getTag()).orientation == mOrientation)) {
				shextHolder = (SplitViewHolder) row.getTag();
			} else {
				if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
					row = mInflater.inflate(R.layout.participant_splits_land_ext, parent, false);
				else
					row = mInflater.inflate(R.layout.participant_splits_ext, parent, false);

				shextHolder = new SplitViewHolder();
				shextHolder.orientation = mOrientation;

				shextHolder.distance = (TextView) row.findViewById(R.id.split_distance);
				shextHolder.timeRace = (TextView) row.findViewById(R.id.split_race_time);
				shextHolder.timeSplit = (TextView) row.findViewById(R.id.split_split_time);
				shextHolder.pace = (TextView) row.findViewById(R.id.split_pace);
				shextHolder.rankGender = (TextView) row.findViewById(R.id.split_rank_gender);
				shextHolder.rankCategory = (TextView) row.findViewById(R.id.split_rank_category);
				shextHolder.timeOfDay = (TextView) row.findViewById(R.id.split_time_of_day);

				row.setTag(shextHolder);
			}

			// The background alternates by split position within its segment, so each segment
			// starts on cellBack1.
			int segmentIndex = getSegmentIndex(position);
			SplitResult splitData = getSplitResult(getSplitIndex(position));

			if ((segmentIndex % 2) == 0)
				row.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
			else
				row.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));

			if (splitData != null) {
				shextHolder.distance.setText(splitData.getDistanceTitle());
				shextHolder.timeRace.setText(splitData.getTimeRaceName());
				// With more than one segment, the split time column shows segment time instead of
				// split time.
				if (mData.getResults().getSegments().size() > 1)
					shextHolder.timeSplit.setText(splitData.getTimeSegmentName());
				else
					shextHolder.timeSplit.setText(splitData.getTimeSplitName());
				shextHolder.pace.setText(splitData.getAvgSplitNameUL());
				shextHolder.rankGender.setText(splitData.getRankGenderName(""));
				shextHolder.rankCategory.setText(splitData.getRankCategoryName());
				shextHolder.timeOfDay.setText(splitData.getTimeOfDayName());

				// Both branches set every colour and typeface, so a recycled row does not carry
				// over the previous split's estimate styling.
				if (splitData.isEstimated()) {
					shextHolder.distance.setTextColor(mContext.getResources().getColor(R.color.listEstimate));
					shextHolder.timeRace.setTextColor(mContext.getResources().getColor(R.color.listEstimate));
					shextHolder.timeSplit.setTextColor(mContext.getResources().getColor(R.color.listEstimate));
					shextHolder.pace.setTextColor(mContext.getResources().getColor(R.color.listEstimate));
					shextHolder.rankGender.setTextColor(mContext.getResources().getColor(R.color.listEstimate));
					shextHolder.rankCategory.setTextColor(mContext.getResources().getColor(R.color.listEstimate));
					shextHolder.timeOfDay.setTextColor(mContext.getResources().getColor(R.color.listEstimate));
					shextHolder.distance.setTypeface(shextHolder.distance.getTypeface(), Typeface.ITALIC);
					shextHolder.timeRace.setTypeface(shextHolder.timeRace.getTypeface(), Typeface.ITALIC);
					shextHolder.timeSplit.setTypeface(shextHolder.timeSplit.getTypeface(), Typeface.ITALIC);
					shextHolder.pace.setTypeface(shextHolder.pace.getTypeface(), Typeface.ITALIC);
					shextHolder.rankGender.setTypeface(shextHolder.pace.getTypeface(), Typeface.ITALIC);
					shextHolder.rankCategory.setTypeface(shextHolder.pace.getTypeface(), Typeface.ITALIC);
					shextHolder.timeOfDay.setTypeface(shextHolder.pace.getTypeface(), Typeface.ITALIC);
				} else {
					shextHolder.distance.setTextColor(mContext.getResources().getColor(R.color.listValue));
					shextHolder.timeRace.setTextColor(mContext.getResources().getColor(R.color.listValue));
					shextHolder.timeSplit.setTextColor(mContext.getResources().getColor(R.color.listValue));
					shextHolder.pace.setTextColor(mContext.getResources().getColor(R.color.listValue));
					shextHolder.rankGender.setTextColor(mContext.getResources().getColor(R.color.listValue));
					shextHolder.rankCategory.setTextColor(mContext.getResources().getColor(R.color.listValue));
					shextHolder.timeOfDay.setTextColor(mContext.getResources().getColor(R.color.listValue));
					shextHolder.distance.setTypeface(shextHolder.distance.getTypeface(), Typeface.BOLD);
					shextHolder.timeRace.setTypeface(shextHolder.timeRace.getTypeface(), Typeface.BOLD);
					shextHolder.timeSplit.setTypeface(shextHolder.timeSplit.getTypeface(), Typeface.BOLD);
					shextHolder.pace.setTypeface(shextHolder.pace.getTypeface(), Typeface.BOLD);
					shextHolder.rankGender.setTypeface(shextHolder.pace.getTypeface(), Typeface.BOLD);
					shextHolder.rankCategory.setTypeface(shextHolder.pace.getTypeface(), Typeface.BOLD);
					shextHolder.timeOfDay.setTypeface(shextHolder.pace.getTypeface(), Typeface.BOLD);
				}
			} else {
				// With no split for this position, as when the runner has no splits, every column
				// is cleared so recycled text does not linger.
				shextHolder.distance.setText("");
				shextHolder.timeRace.setText("");
				shextHolder.timeSplit.setText("");
				shextHolder.pace.setText("");
				shextHolder.rankGender.setText("");
				shextHolder.rankCategory.setText("");
				shextHolder.timeOfDay.setText("");
			}

			break;
		case TYPE_SPLIT_NOTE:
			// Note rows use one layout in both orientations, so any recycled view is reused as is.
			if (row == null)
				row = mInflater.inflate(R.layout.participant_split_note, parent, false);
			// Reads the split of the row above, which is the last split, to decide whether the
			// note refers to estimated values. Example in portrait with 5 splits: the note is at
			// position 6, and position 5 gives split index 4.
			splitData = getSplitResult(getSplitIndex(position - 1));

			TextView splitFooter = (TextView) row.findViewById(dk.jaldedex.lib.R.id.split_footer);
			if (splitData != null) {
				if (splitData.isEstimated()) {
					// The text depends on orientation and the colour is the estimate colour in
					// both branches; non-estimated notes reset the typeface to normal so a
					// recycled italic footer is cleared.
					if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
						splitFooter.setText(mContext.getString(dk.jaldedex.lib.R.string.participant_splits_esitmated_rotate_back_note));
					else
						splitFooter.setText(mContext.getString(dk.jaldedex.lib.R.string.participant_splits_esitmated_rotate_note));
					splitFooter.setTextColor(mContext.getResources().getColor(R.color.listEstimate));
					splitFooter.setTypeface(splitFooter.getTypeface(), Typeface.ITALIC);
				} else {
					if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
						splitFooter.setText(mContext.getString(dk.jaldedex.lib.R.string.participant_splits_rotate_back_note));
					else
						splitFooter.setText(mContext.getString(dk.jaldedex.lib.R.string.participant_splits_rotate_note));
					splitFooter.setTextColor(mContext.getResources().getColor(R.color.listEstimate));
					splitFooter.setTypeface(splitFooter.getTypeface(), Typeface.NORMAL);
				}
			} else {
				splitFooter.setText("");
			}

			break;
		}

		return row;
	}

	/**
	 * Hides a value that is empty or a single "-"; val must not be null because length() is called
	 * on it.
	 */
	private int getVisibility(String val) {
		return ((val.length() == 0) || val.equals("-") ? View.GONE : View.VISIBLE);
	}

	/**
	 * orientation records which layout the holder's views belong to and is checked before reuse.
	 */
	static class SplitHeaderViewHolder {
		int orientation;
		TextView location;
		TextView split;
		TextView pace;
	}

	/**
	 * Cached views of the participant info row; each container is shown or hidden as a unit around
	 * its value text.
	 */
	static class ParticipantViewHolder {
		TextView name;
		TextView bib;
		TextView time;
		TextView nation;
		TextView team;
		TextView category;
		TextView distance;
		TextView startgroup;
		TextView rankTotal;
		TextView rankGender;
		TextView rankCategory;
		TextView heartRate;
		TextView avgHeartRate;
		Button favoriteButton;
		Button notificationButton;

		View heartRateInfoContainer;
		View heartRateContainer;
		View avgHeartRateContainer;

		View info1Container;
		View info2Container;
		View info3Container;
		View info4Container;
		View info5Container;
	}

	/**
	 * orientation records which orientation's layout these views came from, so getView rebuilds
	 * the row after a rotation.
	 */
	static class SplitViewHolder {
		int orientation;
		TextView distance;
		TextView timeRace;
		TextView timeSplit;
		TextView pace;
		TextView rankGender;
		TextView rankCategory;
		TextView timeOfDay;
	}

	static class ParticipantHeaderViewHolder {
		TextView header;
	}
}
