/*
 * Feeds a sticky-header list of race results. It can show an optional front-runner summary row
 * first, then one row per runner, then an optional load-more row. reload installs the runners,
 * event, optional split label, more-data flag and front runner together, and the positional
 * methods shift by one when a front runner is present. Headers group runners by split label or by
 * last passed distance. Binding the load-more row asks the owning ResultActivity for more results,
 * so scrolling to the end pages in data. The front-runner row computes race time, gap to the
 * record and progress bars from the runner's Results.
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

import dk.jaldedex.common.activities.ResultActivity;
import dk.jaldedex.common.activities.ResultFragment;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventDistance;
import dk.jaldedex.common.data.Results;
import dk.jaldedex.common.data.Runner;
import dk.jaldedex.common.helpers.BLUtils;
import dk.jaldedex.lib.R;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ResultListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    /**
     * Null until the first reload with results; getCount then reports 0, so no other method is
     * reached.
     */
    protected List<Runner> mResults;
    /**
     * When set, it occupies position 0 and every later position is shifted down by one before
     * indexing mResults.
     */
    protected Runner mFrontRunner;
    /**
     * The constructor casts the given context, so the adapter can only be built from a
     * ResultActivity; loadMoreResults is called on it.
     */
    protected ResultActivity mContext;
    protected final LayoutInflater mInflater;
    protected EventData mEvent;
    /**
     * When non-null, every runner row shares one header with this text instead of per-distance
     * headers.
     */
    protected String mSplitDistance;
    /**
     * Adds a trailing load-more position after the last runner.
     */
    protected boolean isMoreData;
    /**
     * Compared with ResultFragment.RESULT_FRAGMENT_TYPE_FAVORITES to choose between the runner's
     * own overall rank and the list position.
     */
    protected int mResultType;

    public static final int TYPE_FRONT_RUNNER = 0;
    public static final int TYPE_RESULTS      = 1;
    public static final int TYPE_LOAD_MORE    = 2;

    public ResultListAdapter(Context context, int resultType) {
        mContext = (ResultActivity)context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResultType = resultType;
    }

    /**
     * All fields change together, then observers are told to redraw. A null list leaves every
     * earlier field as it was and only invalidates the data set.
     */
    public void reload(List<Runner> results, EventData event, String splitDistance,
            boolean moreData, Runner frontRunner) {
        if (results != null) {
            mResults = results;
            mEvent = event;
            mSplitDistance = splitDistance;
            isMoreData = moreData;
            mFrontRunner = frontRunner;
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount() {
        // Example: 20 runners, a front runner and more data give 22 rows. Position 0 is the front
        // runner, 1 to 20 are runners, and 21 is load-more.
        if (mResults == null) {
            return 0;
        }

        int n = mResults.size();
        if (mFrontRunner != null) {
            n = n + 1;
        }
        if (isMoreData) {
            return n + 1;
        } else {
            return n;
        }
    }

    @Override
    public Object getItem(int position) {
        if (mFrontRunner != null) {
            if (position == 0) {
                return mFrontRunner;
            } else {
                position--;
            }
        }

        // After shifting, an index equal to the list size is the load-more row; it returns the
        // last runner so the header code still has a runner to read.
        if (position == mResults.size()) {
            return mResults.get(position - 1);
        } else {
            return mResults.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Front runner, result row and load-more row each get their own recycling pool, so
        // convertView always matches the type being bound.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (mFrontRunner != null) {
            if (position == 0) {
                return TYPE_FRONT_RUNNER;
            } else {
                position--;
            }
        }

        // Uses the same shift as getItem, so in the 22-row example position 21 maps to index 20,
        // equal to the size, and becomes TYPE_LOAD_MORE.
        if (position == mResults.size()) {
            return TYPE_LOAD_MORE;
        } else {
            return TYPE_RESULTS;
        }
    }

    @Override
    public long getHeaderId(int position) {
        // The front runner and split-label cases return fixed ids, so each forms one header group
        // of its own. Otherwise runners are grouped by their last passed distance, and load-more
        // joins the last runner's group.
        if (mFrontRunner != null && position == 0) {
            return 222;
        } else if (mSplitDistance != null) {
            return 111;
        } else {
            Runner r = (Runner)getItem(position);
            return r.getResults().getLastDistance();
        }
    }

    static class HeaderViewHolder {
        TextView dist;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;

        // Builds a new header on every call and ignores convertView; the front runner gets an
        // empty header layout.
        int type = getItemViewType(position);

        switch (type) {
        case TYPE_FRONT_RUNNER:
            convertView = mInflater.inflate(R.layout.empty_header, parent, false);
            break;

        case TYPE_RESULTS:
        case TYPE_LOAD_MORE:
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.result_header, parent, false);
            holder.dist = (TextView) convertView.findViewById(R.id.result_header_dist);
            convertView.setTag(holder);

            if (mSplitDistance != null) {
                holder.dist.setText(mSplitDistance);
            } else {
                Runner r = (Runner)getItem(position);
                // The config flag decides whether the label may name the finish; that path needs
                // the runner's distance in the event, otherwise it falls back to the plain
                // distance name.
                if (mContext.getResources().getBoolean(R.bool.config_allowFinishInResultHeader)) {
                    EventDistance d = mEvent.getDistanceForId(r.getDistanceId());
                    if (d != null) {
                        holder.dist.setText(r.getResults().getLastDistanceOrFinishName(d.getDistanceMeters()));
                    } else {
                        holder.dist.setText(r.getResults().getLastDistanceName(true));
                    }
                } else {
                    holder.dist.setText(r.getResults().getLastDistanceName(true));
                }
            }

        default:
            break;
        }

        return convertView;
    }

    static class ViewHolderFG {
        TextView name;
        TextView time;
        TextView timeDiff;
        TextView recordDescription;
        TextView distance;
        ProgressBar progressBar;
        LinearLayout recordProgress;
        FrameLayout recordLeftSpacer;
        FrameLayout recordRightSpacer;
    }

    static class ViewHolder {
        TextView pos;
        TextView name;
        TextView team;
        TextView netto;
        TextView diff;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;
        ViewHolderFG holderFG;

        int type = getItemViewType(position);

        switch (type) {
        case TYPE_FRONT_RUNNER:
            // Can be null when the event has no entry for this distance id; total is then 0 below.
            EventDistance dist = mEvent.getDistanceForId(mFrontRunner.getDistanceId());

            if (convertView == null) {
                holderFG = new ViewHolderFG();
                convertView = mInflater.inflate(R.layout.results_frontrunner, parent, false);
                holderFG.name = (TextView) convertView.findViewById(R.id.group_name);
                holderFG.time = (TextView) convertView.findViewById(R.id.group_time);
                holderFG.timeDiff = (TextView) convertView.findViewById(R.id.record_time_diff);
                holderFG.recordDescription = (TextView) convertView.findViewById(R.id.record_description);
                holderFG.distance = (TextView) convertView.findViewById(R.id.distance);
                holderFG.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holderFG.recordProgress = (LinearLayout) convertView.findViewById(R.id.record_progress);
                holderFG.recordLeftSpacer = (FrameLayout) convertView.findViewById(R.id.record_left_spacer);
                holderFG.recordRightSpacer = (FrameLayout) convertView.findViewById(R.id.record_right_spacer);

                convertView.setTag(holderFG);
            } else {
                holderFG = (ViewHolderFG) convertView.getTag();
            }

            // A gender code beginning with W selects the women's label; anything else gets the
            // men's label.
            if (mFrontRunner.getGenderCode().startsWith("W")) {
                holderFG.name.setText(R.string.tracker_womens_front_label);
            } else {
                holderFG.name.setText(R.string.tracker_mens_front_label);
            }
            // The description text is only set when a record exists; its visibility is decided
            // further down.
            if (mFrontRunner.getResults().getRaceRecord() != null) {
                holderFG.recordDescription.setText(mFrontRunner.getResults().getRaceRecord().getLongTitle());
            }

            int nettoDiff = 0;
            if (mFrontRunner.getResults().getRaceRecord() != null) {
                // Positive when the estimated net time is slower than the record. For an estimate
                // of 3700 and a record of 3600 the gap is 100, shown as +.
                nettoDiff = mFrontRunner.getResults().getEstimatedNettoTime() - mFrontRunner.getResults().getRaceRecord().getRaceTime();
            }

            // race status 2: running, 3: finished
            if (mFrontRunner.getResults().getRaceStatus() == Results.RACE_STATUS_IN_PROGRESS) {
                holderFG.time.setText(mFrontRunner.getResults().getEstimatedRaceTimeName());
            } else if (mFrontRunner.getResults().getRaceStatus() == Results.RACE_STATUS_COMPLETED) {
                holderFG.time.setText(mFrontRunner.getResults().getFinishTime());
            } else {
                // Before the race runs or finishes the time reads 0:00 and the gap is forced to 0,
                // which prints with a plus sign.
                holderFG.time.setText("0:00");
                nettoDiff = 0;
            }

            if (nettoDiff >= 0) {
                holderFG.timeDiff.setText(String.format("+%s", Results.shortTimeName(nettoDiff)));
            } else {
                // A negative gap is negated so shortTimeName gets a non-negative value and the
                // sign is written in front.
                holderFG.timeDiff.setText(String.format("-%s", Results.shortTimeName(-nettoDiff)));
            }

            int total;
            if (dist != null) {
                total = dist.getDistanceMeters();
            } else {
                total = 0;
            }
            int current = mFrontRunner.getResults().getEstimatedDistance();
            // Keeps the estimate below the end: with total 42195 and an estimate of 43000, current
            // becomes 42190; with total 0 it stays 0.
            if (current > total) {
                current = Math.max(total - 5, 0);
            }
            holderFG.progressBar.setMax(total);
            // The primary bar shows the last measured distance, and the secondary bar shows the
            // estimate clamped above.
            holderFG.progressBar.setProgress(mFrontRunner.getResults().getLastDistance());
            holderFG.progressBar.setSecondaryProgress(current);
            // Only a distance strictly between start and end is printed from the raw meters with
            // two decimals; otherwise both values go through BLUtils.toKm.
            if (current > 0 && current < total) {
                holderFG.distance.setText(String.format("%.2f km / %s km", current / 1000.0f, BLUtils.toKm(total)));
            } else {
                holderFG.distance.setText(String.format("%s km / %s km", BLUtils.toKm(current), BLUtils.toKm(total)));
            }

            long ticks;
            // Uses the recorded net ticks once there are any, otherwise the tracking race time.
            if (mFrontRunner.getResults().getNettoTicks() > 0) {
                ticks = mFrontRunner.getResults().getNettoTicks();
            } else {
                ticks = mFrontRunner.getResults().getTracking().getRaceTime();
            }

            // The record bar appears only while the elapsed ticks are below the record time.
            if (mFrontRunner.getResults().getRaceRecord() != null && ticks < mFrontRunner.getResults().getRaceRecord().getRaceTime()) {
                holderFG.recordProgress.setVisibility(View.VISIBLE);
                holderFG.recordDescription.setVisibility(View.VISIBLE);

                ticks = mFrontRunner.getResults().getRaceRecord().getRaceTime() - ticks;
                // ticks now holds the time left, so w equals elapsed divided by record. With a
                // record of 1000 and 400 elapsed, ticks is 600, w is 0.4, the left spacer weight
                // is 0.6 and the right one 0.4.
                float w = (float)(mFrontRunner.getResults().getRaceRecord().getRaceTime() - ticks) / (float)mFrontRunner.getResults().getRaceRecord().getRaceTime();

                holderFG.recordLeftSpacer.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT, (1 - w)));
                holderFG.recordRightSpacer.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT, w));
            } else {
                holderFG.recordProgress.setVisibility(View.GONE);
                holderFG.recordDescription.setVisibility(View.GONE);
            }

            break;

        case TYPE_RESULTS:

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.result_item, parent, false);
                holder.pos = (TextView) convertView.findViewById(R.id.position);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.team = (TextView) convertView.findViewById(R.id.team);
                holder.netto = (TextView) convertView.findViewById(R.id.netto_time);
                holder.diff = (TextView) convertView.findViewById(R.id.diff_time);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Parity is counted from the first runner, so striping is the same with or without a
            // front-runner row.
            if ((mFrontRunner != null ? position - 1 : position) % 2 == 0) {
                convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
            } else {
                convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
            }

            Runner item = (Runner)getItem(position);
            if (mResultType == ResultFragment.RESULT_FRAGMENT_TYPE_FAVORITES) {
                holder.pos.setText(item.getResults().getLastRankOverallName());
            } else {
                if (mFrontRunner != null) {
                    // With a front runner the position is already one ahead of the runner index,
                    // so it equals the 1-based place; without one, 1 is added.
                    holder.pos.setText(String.format("%d", position));
                } else {
                    holder.pos.setText(String.format("%d", position + 1));
                }
            }
            holder.name.setText(item.getName());
            holder.team.setText(item.getNumberTeamNation());
            holder.netto.setText(item.getResults().getLastTimeRace());
            holder.diff.setText(item.getResults().getLastTimeDiff());
            break;

        case TYPE_LOAD_MORE:
            // Binding this row is the trigger for paging, so each time it is drawn the activity is
            // asked for more results.
            mContext.loadMoreResults();
            convertView = mInflater.inflate(R.layout.load_more_item, parent, false);
            // Uses the same striping rule as runner rows so the load-more row continues the
            // pattern.
            if ((mFrontRunner != null ? position - 1 : position) % 2 == 0) {
                convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
            } else {
                convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
            }

            break;

        default:
            break;
        }


        return convertView;
    }
}
