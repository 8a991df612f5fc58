/*
 * Feeds a sticky-header list that shows one runner. Outside landscape a participant-info row comes
 * first, then an optional start-time row, then every split flattened across the runner's result
 * segments, and finally a note row when estimated splits exist or landscape splits are configured.
 * getCount, getItemViewType and getSplitResult must agree on this row layout, because getView
 * turns a list position back into a split index through getSplitIndex and the start-row shift. The
 * runner and the orientation are shared state, set by the constructor and by reload, and each
 * reload tells the list to rebuild. Header ids come from the view type, so the note row is grouped
 * under the split header.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventDistance;
import dk.jaldedex.common.data.Results;
import dk.jaldedex.common.data.Runner;
import dk.jaldedex.common.data.SplitResult;
import dk.jaldedex.lib.R;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ParticipantListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    
    
    /**
     * View-type ids returned by getItemViewType. They also serve as header ids, and getHeaderId
     * folds the note type into the split header id.
     */
    protected static final int TYPE_PARTICIPANT_INFO = 0;
    protected static final int TYPE_SPLIT_RESULTS = 1;
    protected static final int TYPE_SPLIT_NOTE = 2;
    
    
    protected Context mContext;
    protected final LayoutInflater mInflater;
    
    /**
     * Runner whose details and splits are shown. When it is null, getCount adds no split rows, so
     * only the info row is counted outside landscape, and getView returns placeholder views.
     */
    protected Runner mData = null;
    protected EventData mEvent = null;
    
    /**
     * Starts as undefined, which every check treats like portrait. The info row therefore stays in
     * the list until reload passes landscape.
     */
    protected int mOrientation = Configuration.ORIENTATION_UNDEFINED;

    
    public ParticipantListAdapter(Context ctx, Runner runnerData, EventData eventData) {
        super();
        
        mContext = ctx;
        mData = runnerData;
        mEvent = eventData;
        
        // Inflater used by both getView and getHeaderView, fetched once from the context given at
        // construction.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    
    /**
     * Keeps the last orientation, so only the runner changes.
     */
    public void reload(Runner runnerData) {
        reload(runnerData, mOrientation);
    }


    public void reload(Runner runnerData, int orientation) {
        mData = runnerData;
        mOrientation = orientation;
        
        // A null runner invalidates the list instead of only refreshing it, since there is no
        // runner left to show.
        if (mData != null) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }       
    }

    
    /**
     * Maps a flat split index onto the runner's segments by walking each segment list and
     * subtracting its size until the index fits. With segments of sizes 3 and 2, index 4 becomes 1
     * and is read from the second list. When there are no segments the plain split list is used
     * instead. Returns null for a null runner, a negative index or an index past the end, and
     * getView shows that as a blank row.
     */
    public SplitResult getSplitResult(int index) {
        
        if (mData != null && index >= 0) {
            
            if (mData.getResults().getSegments().size() > 0) {
                for (List<SplitResult> list : mData.getResults().getSegments()) {
                    if (index < list.size()) {
                        return list.get(index);
                    }
                    index -= list.size();
                }

            } else {
                if (index < mData.getResults().getSplitCount()) {
                    return mData.getResults().getSplits().get(index);
                }                
            }
        }
        
        return null;
    }
    
    
    // Outside landscape the first row holds the participant info, so splits start one row later
    public int getSplitIndex(int position) {
        if (mOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            position--;
        }
        
        return position;
    }
    
    
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    
    @Override
    public int getViewTypeCount() {
        // In landscape with landscape splits enabled there is no info row, but the note row still
        // reports type 2, so all three types are declared.
        if (!App.getBooleanRessource(R.bool.config_enableLandscapeSplits) || mOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            return 3;
        } else {
            return 3;
        }
    }
    

    @Override
    public int getCount() {
        // Counting starts with the info row outside landscape. Example: portrait, start-time split
        // on, segments of sizes 3 and 2, last split estimated gives 1 + 1 + 3 + 2 + 1 = 8 rows.
        // Position 0 is info, 1 is start, 2 to 6 are splits and 7 is the note.
        int count = mOrientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1;
        
        if (mData != null) {
            if (App.getBooleanRessource(R.bool.config_enableStartTimeSplit)) {
                ++count;
            }
            
            // The note row is counted whenever landscape splits are configured, even if no split
            // is estimated.
            boolean hasEstimates = App.getBooleanRessource(R.bool.config_enableLandscapeSplits);
            
            if (mData.getResults().getSegments().size() > 0) {
                for (List<SplitResult> list : mData.getResults().getSegments()) {
                    count += list.size();

                    // Only the last split of each segment is checked for an estimate, so this read
                    // needs every segment list to hold at least one entry.
                    SplitResult splitResult = list.get(list.size()-1);
                    if (splitResult.isEstimated()) {
                        hasEstimates = true;
                    }
                }
                
            } else {
                // Without segments a single split row is counted, whatever the flat split list
                // holds.
                count += 1;
            }
            

            if (hasEstimates) {
                count += 1;
            }
        }
        
        return count;
    }

    
    @Override
    public Object getItem(int position) {
        // Every position yields the same runner, so rows are told apart by view type, not by item.
        return mData;
    }

    
    @Override
    public int getItemViewType(int position) {
        
        // The info row sits at index 0. This check runs before mData is read, and with mData null
        // getCount yields at most this one row, so the reads below are not reached.
        if (position == 0 && mOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            return TYPE_PARTICIPANT_INFO;
        }
        
        // Follows the same layout as getCount. In the 8-row example, position 7 gives index 6,
        // then 5 after the start row, then 2 and 0 after subtracting the segments of 3 and 2. It
        // falls past all splits and so is the note row.
        if (mData.getResults().getSegments().size() > 0) {
            int index = getSplitIndex(position);
            
            if (App.getBooleanRessource(R.bool.config_enableStartTimeSplit)) {
                if (index == 0) {
                    return TYPE_SPLIT_RESULTS;
                }
                index--;
            }
            
            for (List<SplitResult> list : mData.getResults().getSegments()) {
                if (index < list.size()) {
                    return TYPE_SPLIT_RESULTS;
                }
                index -= list.size();
            }
            
            return TYPE_SPLIT_NOTE;
            
        } else {
            // Without segments every row after the info row is a split row, the start row
            // included.
            return TYPE_SPLIT_RESULTS;
        }
    }

    
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since rows have no identity of their own.
        return position;
    }

    
    @Override
    public long getHeaderId(int position) {
        // The note row reports the split header id, so it stays in the split section instead of
        // starting a section of its own.
        int type = getItemViewType(position);
        
        return type == TYPE_SPLIT_NOTE ? TYPE_SPLIT_RESULTS : type;
    }

    
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        // A new header is inflated on every call for the info and split types, and convertView is
        // not reused for them. For the note type the view passed in is returned unchanged.
        switch (getItemViewType(position)) {
        case TYPE_PARTICIPANT_INFO:
            convertView = mInflater.inflate(R.layout.list_header, parent, false);

            TextView text = (TextView) convertView.findViewById(R.id.listHeader);
            text.setText(mContext.getString(R.string.participant_info_title));

            break;
        case TYPE_SPLIT_RESULTS:
            convertView = mInflater.inflate(R.layout.participant_split_header, parent, false);

            break;

        case TYPE_SPLIT_NOTE:

            break;
            
        }
        
        return convertView;
    }

    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Runner participant = (Runner) getItem(position);  
        // getItem returns the runner for every position, so a null runner keeps the row view
        // handed in, or an empty placeholder view when none was handed in.
        if (participant == null) {
            return convertView != null ? convertView : new View(mContext);
        }
        
        switch (getItemViewType(position)) {
        case TYPE_PARTICIPANT_INFO:
            
            ParticipantViewHolder vh;
            // A recycled view without a holder tag is inflated again, so the tag read in the else
            // branch only meets holders built here.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.participant_info, parent, false);
              
                vh = new ParticipantViewHolder();

                vh.name = (TextView) convertView.findViewById(R.id.name_value);
                vh.bib = (TextView) convertView.findViewById(R.id.bib_value);
                vh.nation = (TextView) convertView.findViewById(R.id.nation_value);
                vh.team = (TextView) convertView.findViewById(R.id.team_value);
                vh.category = (TextView) convertView.findViewById(R.id.category_value);
                
                vh.timeSubtitle = (TextView) convertView.findViewById(R.id.time_label);
                vh.distanceSubtitle = (TextView) convertView.findViewById(R.id.dist_label);
                vh.paceSubtitle = (TextView) convertView.findViewById(R.id.pace_label);
                vh.time = (TextView) convertView.findViewById(R.id.time_value);
                vh.distance = (TextView) convertView.findViewById(R.id.dist_value);
                vh.pace = (TextView) convertView.findViewById(R.id.pace_value);
                vh.rankTotal = (TextView) convertView.findViewById(R.id.rank_total_value);
                vh.rankGender = (TextView) convertView.findViewById(R.id.rank_gender_value);
                vh.rankCategory = (TextView) convertView.findViewById(R.id.rank_category_value);
                
                vh.liveNote = (TextView) convertView.findViewById(R.id.live_note_value);
                
                vh.favoriteButton = (Button) convertView.findViewById(R.id.favorite_button);
                vh.notificationButton = (Button) convertView.findViewById(R.id.notification_button);
                
                convertView.setTag(vh);
                
            } else {
                vh = (ParticipantViewHolder) convertView.getTag();
            }
            
            vh.name.setText(participant.getName());
            vh.bib.setText(participant.getHashRaceNo());
            vh.nation.setText(participant.getNationAndCode());
            vh.team.setText(participant.getTeam());
            vh.category.setText(participant.getCategoryTitleTranslated());
            
            // In-progress runners show estimated time, distance and speed under live labels, with
            // the live note visible. All other statuses show finish values. Both branches set
            // every label, colour and typeface, because a recycled row keeps whatever the previous
            // bind left on it.
            if (participant.getResults().getRaceStatus() == Results.RACE_STATUS_IN_PROGRESS) {
                
                vh.time.setText(participant.getResults().getEstimatedRaceTimeName());
                vh.distance.setText(participant.getResults().getEstimatedDistanceName(false, false));
                vh.pace.setText(participant.getResults().getEstimatedSpeedName(false));
                
                vh.timeSubtitle.setText(mContext.getString(R.string.participant_time_label));
                vh.paceSubtitle.setText(mContext.getString(R.string.participant_pace_live_label));
                // A slow-down warning replaces the distance label and draws it bold in black. The
                // else branch restores the normal colour and weight.
                if (participant.getResults().getTracking().isSlowDownWarning()) {
                    vh.distanceSubtitle.setText(mContext.getString(R.string.participant_slow_warning_label));
                    vh.distanceSubtitle.setTextColor(mContext.getResources().getColor(R.color.black));
                    vh.distanceSubtitle.setTypeface(vh.distanceSubtitle.getTypeface(), Typeface.BOLD);
                } else {
                    vh.distanceSubtitle.setText(mContext.getString(R.string.participant_distance_live_label));
                    vh.distanceSubtitle.setTextColor(mContext.getResources().getColor(R.color.listDescription));
                    vh.distanceSubtitle.setTypeface(vh.distanceSubtitle.getTypeface(), Typeface.NORMAL);                    
                }

                vh.liveNote.setVisibility(View.VISIBLE);
                
            } else {
                
                vh.time.setText(participant.getResults().getFinishTime());
                vh.pace.setText(participant.getResults().getLastAvgRaceName(false));
                // Without a recorded distance, the value is zero formatted with two decimals in
                // the default locale.
                if (participant.getResults().getLastDistance() > 0) {
                    vh.distance.setText(participant.getResults().getLastDistanceName(false));
                } else {
                    vh.distance.setText(String.format("%.02f", 0f));
                }               

                vh.timeSubtitle.setText(mContext.getString(R.string.participant_time_label));
                vh.paceSubtitle.setText(mContext.getString(R.string.participant_pace_label));
                vh.distanceSubtitle.setText(mContext.getString(R.string.participant_distance_label));
                vh.distanceSubtitle.setTextColor(mContext.getResources().getColor(R.color.listDescription));
                vh.distanceSubtitle.setTypeface(vh.distanceSubtitle.getTypeface(), Typeface.NORMAL);
                
                vh.liveNote.setVisibility(View.GONE);
            }
            
            vh.rankTotal.setText(participant.getResults().getLastRankOverallName());
            vh.rankGender.setText(participant.getResults().getLastRankGenderName());
            vh.rankCategory.setText(participant.getResults().getLastRankCategoryName());
            
            // Non-favourites always hide the notification button. Favourites show it only when
            // participant notifications are configured. The bell image follows the runner's
            // notification setting whether the button is visible or not.
            if (participant.isFavorite()) {
                vh.favoriteButton.setBackgroundResource(R.drawable.btn_star_selected);
                
                if (App.getBooleanRessource(R.bool.config_enableParticipantNotifications)) {
                    vh.notificationButton.setVisibility(View.VISIBLE);                    
                }
            } else {
                vh.favoriteButton.setBackgroundResource(R.drawable.btn_star);
                
                vh.notificationButton.setVisibility(View.GONE);                
            }           

            if (participant.enableNotifications()) {
                vh.notificationButton.setBackgroundResource(R.drawable.btn_bell_selected);
            } else {
                vh.notificationButton.setBackgroundResource(R.drawable.btn_bell);               
            }

            
            break;

        case TYPE_SPLIT_RESULTS:
            
            SplitViewHolder svh;
            // Only a null convertView is inflated here. The list hands back views of the same view
            // type, so a reused view already carries a SplitViewHolder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.participant_splits, parent, false);
                
                svh = new SplitViewHolder();
                
                svh.distance = (TextView) convertView.findViewById(R.id.split_dist);
                svh.timeRace = (TextView) convertView.findViewById(R.id.split_time);
                svh.timeSplit = (TextView) convertView.findViewById(R.id.split_diff);
                svh.speed = (TextView) convertView.findViewById(R.id.split_speed);
                svh.timeOfDay = (TextView) convertView.findViewById(R.id.split_tod);
                
                convertView.setTag(svh);
                
            } else {
                svh = (SplitViewHolder) convertView.getTag();
            }
            
            // Steps past the participant-info row, when there is one, so the first split row
            // becomes 0. In portrait with the start-time split on, position 1 gives 0, the start
            // row, and position 2 gives 1, which drops to 0 below and shows the first split. The
            // shifted value also drives the striping, so position 1 is drawn in cellBack1.
            position = getSplitIndex(position);

            // Rows are striped by the shifted index, with even indexes in cellBack1 and odd ones
            // in cellBack2.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
            } else {
                convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
            }
            
            // When the runner has start ticks, the start row shows zero race time and the start
            // time of day. Otherwise it is blanked and made transparent, which overrides the
            // stripe set above.
            if (App.getBooleanRessource(R.bool.config_enableStartTimeSplit) && position == 0) {
                
                if (mData.getResults().getStartTicks() > 0) {
                
                    svh.distance.setText("Start");
                    svh.timeRace.setText("0:00");
                    svh.timeSplit.setText("-");
                    svh.speed.setText("-");
                    svh.timeOfDay.setText(mData.getResults().getStartTimeName());
                    
                } else {
                    
                    svh.distance.setText("");
                    svh.timeRace.setText("");
                    svh.timeSplit.setText("");
                    svh.speed.setText("");
                    svh.timeOfDay.setText("");
                    
                    convertView.setBackgroundColor(mContext.getResources().getColor(R.color.clear));
                }
                
            } else {
            
                // Steps past the start row so the index lines up with getSplitResult, which has no
                // start row in its numbering.
                if (App.getBooleanRessource(R.bool.config_enableStartTimeSplit)) {
                    position--;
                }

                SplitResult split = getSplitResult(position);

                if (split != null) {
                    
                    EventDistance distance = mEvent.getDistanceForId(participant.getDistanceId());
                    // A split whose length equals the runner's event distance in meters is
                    // labelled as the finish instead of with its own distance name.
                    if (distance != null && distance.getDistanceMeters() == split.getDistanceLenght()) {
                        svh.distance.setText(mContext.getResources().getString(R.string.results_finish_label));
                    } else {
                        svh.distance.setText(split.getDistanceName());
                    }

                    svh.timeRace.setText(split.getTimeRaceName());
                    svh.timeSplit.setText(split.getTimeSplitName());
                    svh.speed.setText(split.getAvgSplitName());

                    // Only filled when the layout has a time-of-day view. The value is the
                    // runner's start ticks plus the split's race time, formatted by
                    // Results.timeName.
                    if (svh.timeOfDay != null) {
                        int timeOfDay = participant.getResults().getStartTicks() + split.getTimeRace();
                        svh.timeOfDay.setText(Results.timeName(timeOfDay));                        
                    }
                    
                    // Estimated splits are drawn in italics in the estimate colour, and measured
                    // ones in bold in the value colour. Both branches restyle every field, since
                    // recycled rows keep the previous style.
                    if (split.isEstimated()) {

                        svh.distance.setTextColor(mContext.getResources().getColor(R.color.listEstimate));
                        svh.timeRace.setTextColor(mContext.getResources().getColor(R.color.listEstimate));
                        svh.timeSplit.setTextColor(mContext.getResources().getColor(R.color.listEstimate));
                        svh.speed.setTextColor(mContext.getResources().getColor(R.color.listEstimate));
                        svh.timeOfDay.setTextColor(mContext.getResources().getColor(R.color.listEstimate));

                        svh.distance.setTypeface(svh.distance.getTypeface(), Typeface.ITALIC);
                        svh.timeRace.setTypeface(svh.timeRace.getTypeface(), Typeface.ITALIC);
                        svh.timeSplit.setTypeface(svh.timeSplit.getTypeface(), Typeface.ITALIC);
                        svh.speed.setTypeface(svh.speed.getTypeface(), Typeface.ITALIC);
                        svh.timeOfDay.setTypeface(svh.speed.getTypeface(), Typeface.ITALIC);

                    } else {
                        
                        svh.distance.setTextColor(mContext.getResources().getColor(R.color.listValue));
                        svh.timeRace.setTextColor(mContext.getResources().getColor(R.color.listValue));
                        svh.timeSplit.setTextColor(mContext.getResources().getColor(R.color.listValue));
                        svh.speed.setTextColor(mContext.getResources().getColor(R.color.listValue));
                        svh.timeOfDay.setTextColor(mContext.getResources().getColor(R.color.listValue));

                        svh.distance.setTypeface(svh.distance.getTypeface(), Typeface.BOLD);
                        svh.timeRace.setTypeface(svh.timeRace.getTypeface(), Typeface.BOLD);
                        svh.timeSplit.setTypeface(svh.timeSplit.getTypeface(), Typeface.BOLD);                        
                        svh.speed.setTypeface(svh.speed.getTypeface(), Typeface.BOLD);
                        svh.timeOfDay.setTypeface(svh.speed.getTypeface(), Typeface.BOLD);
                    }
                    
                } else {
                    
                    // When no split exists at this index, for example past the last split, the row
                    // is blanked and made transparent.
                    svh.distance.setText("");
                    svh.timeRace.setText("");
                    svh.timeSplit.setText("");
                    svh.speed.setText("");
                    svh.timeOfDay.setText("");
                    
                    convertView.setBackgroundColor(mContext.getResources().getColor(R.color.clear));
                }
            }
            
            break;

        case TYPE_SPLIT_NOTE:
            
            // The note layout is inflated once and binds no data, so a reused view is returned as
            // it is.
            if (convertView == null) {
                
                convertView = mInflater.inflate(R.layout.participant_split_note, parent, false);
            }
            
            break;
        }

        return convertView;
    }

    
    /**
     * Caches the info row's views in the row's tag, so rebinding a recycled row skips the
     * findViewById lookups.
     */
    static class ParticipantViewHolder {
        TextView name;
        TextView bib;
        TextView nation;
        TextView team;
        TextView category;
        
        TextView timeSubtitle;
        TextView distanceSubtitle;
        TextView paceSubtitle;
        TextView time;
        TextView distance;
        TextView pace;
        TextView rankTotal;
        TextView rankGender;
        TextView rankCategory;
        
        TextView liveNote;
        
        Button favoriteButton;
        Button notificationButton;
    }
    
    /**
     * Caches the five split columns of a split row and is stored as that row's tag.
     */
    static class SplitViewHolder {
        TextView distance;
        TextView timeRace;
        TextView timeSplit;
        TextView speed;
        TextView timeOfDay;
    }
}
