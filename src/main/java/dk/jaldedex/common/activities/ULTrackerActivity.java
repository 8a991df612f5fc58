/*
 * Shows live tracking for one runner. A loader fetches result data for the runner passed in the
 * intent and the event selected in App, and each finished load fills the summary holder and the
 * sticky-header list. While the runner's results are live, a CountDownTimer refreshes tracking
 * from the cached results on each tick and restarts the loader when it runs out, so onLoadFinished
 * and checkReloadTimer keep re-arming each other. A Runnable posted on a Handler blinks a
 * heart-rate icon in step with the heart rate held in App; Holder.update starts the blinking and
 * onPause stops it.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dk.jaldedex.common.adapters.ULTrackerListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.ResultData;
import dk.jaldedex.common.data.Results;
import dk.jaldedex.common.data.Runner;
import dk.jaldedex.common.data.ULTrackerDataLoader;
import dk.jaldedex.common.helpers.DateUtils;
import dk.jaldedex.lib.R;

import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ULTrackerActivity extends BaseDrawerActivity implements LoaderManager.LoaderCallbacks<ResultData> {

    private StickyListHeadersListView mStickyList;
    private ULTrackerListAdapter mAdapter;
    private ResultData mResults;
    private EventData mEvent;
    private Runner mRunner;
    private Holder mHolder = null;
    private CountDownTimer mReloadTimer = null;
    /**
     * Becomes true after the first non-null load; from then on onCreateLoader skips the progress
     * dialog, so timed reloads run without one.
     */
    private boolean isDetailedResults = false;
    private boolean isHeartRateOn = false;
    /**
     * Guards against posting timerRunnable twice: set while the Runnable keeps reposting itself,
     * cleared when it stops or is removed in onPause or Holder.update.
     */
    private boolean isHeartRateTaskRunning = false;

    private Handler timerHandler = new Handler();
    // Blinks the heart rate indicator in time with the current heart rate
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if(App.getheartRate()>0)
            {
                // Two toggles per beat, so one on/off cycle lasts ONE_MIN divided by the rate; at
                // 120 beats the delay is ONE_MIN/240. The check above keeps a zero rate from
                // reaching this division.
                long delay = DateUtils.ONE_MIN/(2 * App.getheartRate());
                isHeartRateOn = !isHeartRateOn;
                if(isHeartRateOn)
                {
                    mHolder.heartRateOn.setVisibility(View.VISIBLE);
                    mHolder.heartRateOff.setVisibility(View.GONE);
                }
                else
                {
                    mHolder.heartRateOff.setVisibility(View.VISIBLE);
                    mHolder.heartRateOn.setVisibility(View.GONE);
                }
                // The loop reposts itself only while a rate is known; once the rate drops to zero
                // the else branch shows the off icon and lets the chain end.
                timerHandler.postDelayed(this, delay);
                isHeartRateTaskRunning = true;
            }
            else
            {
                mHolder.heartRateOff.setVisibility(View.VISIBLE);
                mHolder.heartRateOn.setVisibility(View.GONE);
                isHeartRateTaskRunning = false;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracker_activity);
        setDefaultTitle(R.string.ultimatelive_tracker_title);

        // read intent data
        try
        {
            final Intent intent = getIntent();
            // The caller puts the participant under this key and sets the selected event in App
            // beforehand, as ULTrackerConnectActivity.onTrackerButtonClick does.
            mRunner = (Runner)intent.getParcelableExtra("dk.jaldedex.extra_participant_data");
            mEvent = App.getSelectedEvent();
            // create loader
            LoaderManager loaderManager = getSupportLoaderManager();
            // initLoader reuses an existing loader with id 0, for example after a configuration
            // change, instead of starting a new fetch.
            loaderManager.initLoader(0, getIntent().getExtras(), this);

        }catch (Exception e)
        {
            e.printStackTrace();
        }

        mHolder = new Holder(findViewById(R.id.tracker_holder));
        mHolder.clear();

        mStickyList = (StickyListHeadersListView) findViewById(R.id.list);
        mStickyList.setEmptyView(findViewById(R.id.empty));
        // mResults is still null at this point; the adapter receives data through reload once the
        // loader finishes.
        mAdapter = new ULTrackerListAdapter(this, mResults);
        mStickyList.setAdapter(mAdapter);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.hold, R.anim.fade_out);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // No reloads while the activity is not visible; onRestart either reloads or sets the timer
        // up again.
        clearReloadTimer();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Without a connection only the timer is re-armed, so another reload is tried when it
        // finishes.
        if (isConnected()) reload();
        else checkReloadTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the blinking and resets the flag so the next Holder.update posts the Runnable
        // again.
        timerHandler.removeCallbacks(timerRunnable);
        isHeartRateTaskRunning = false;
    }

    @Override
    public Loader<ResultData> onCreateLoader(int id, Bundle args) {
        if (!isDetailedResults) showProgressDialog(getString(R.string.results_loading_message));

        // Built from the event id, the runner's identity id and the event's base URL; each
        // restartLoader call creates a fresh loader through here.
        return new ULTrackerDataLoader(this,
                mEvent.getEventId(),
                mRunner.getIdentityId(false),
                mEvent.getEventSettings().getBaseUrl());
    }

    @Override
    public void onLoadFinished(Loader<ResultData> loader, ResultData results) {
        if (results != null)
        {
            isDetailedResults = true;
            mResults = results;
            // The detailed result replaces the runner from the intent, so timer ticks and
            // checkReloadTimer read the fresh live state.
            mRunner = mResults.getDetailedResult();
            mHolder.update(mRunner.getResults());
            mAdapter.reload(mResults);
        }
        //finish refresh state
        setRefreshIndeterminate(false);
        // Runs after every load, successful or not, which is what keeps reloads going while the
        // race is live.
        checkReloadTimer();
    }

    @Override
    public void onLoaderReset(Loader<ResultData> loader) {
        mAdapter.reload(null);
        setRefreshIndeterminate(false);
    }

    protected ULTrackerListAdapter getParticipantListAdapter() {
        return new ULTrackerListAdapter(this, mResults);
    }
    private void reload() {
        if (isConnected()) {
            LoaderManager loaderManager = getSupportLoaderManager();
            // restartLoader drops the old loader and calls onCreateLoader again, unlike the
            // initLoader call in onCreate.
            loaderManager.restartLoader(0, getIntent().getExtras(), this);
            setRefreshIndeterminate(true);
        } else {
            showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
            checkReloadTimer();
        }
    }

    private void setRefreshIndeterminate(boolean indeterminate) {
        // Only false has an effect: it dismisses the progress dialog after DEFAULT_PROGRESS_DELAY;
        // true does nothing.
        if (!indeterminate) dismissProgressDialog(DEFAULT_PROGRESS_DELAY);
    }

    private void clearReloadTimer() {
        if (mReloadTimer != null) mReloadTimer.cancel();
        mReloadTimer = null;
    }

    private void checkReloadTimer() {
        // Cancels any running timer first so at most one timer is active.
        clearReloadTimer();
        int interval = mEvent.getEventSettings().getReloadInterval();
        int tick = mEvent.getEventSettings().getRefreshInterval();

        // No timer when the event has no reload interval or the runner's results are not live, so
        // reloading stops once the race is over.
        if (interval > 0 && mRunner.getResults().isLive()) {
            // The extra 500 ms makes the first tick, which fires at once, skip the refresh below.
            // With an interval of 30000 and a tick of 1000, the tick at about 30500 is skipped,
            // the one at about 29500 refreshes, and onFinish reloads after about 30.5 s.
            mReloadTimer = new CountDownTimer(interval+500, tick) {
                @Override
                public void onTick(long msUntilFinished) {
                    // Refreshes from the already-loaded results without a network request;
                    // mResults is null until the first successful load.
                    if (msUntilFinished < mEvent.getEventSettings().getReloadInterval() && mResults != null)
                    {
                        // Refresh tracking data and update list
                        mResults.refreshTracking(false);
                        mRunner = mResults.getDetailedResult();
                        mAdapter.reload(mResults);
                        mHolder.update(mRunner.getResults());
                    }
                }

                @Override
                public void onFinish() {
                    // Restarts the loader; its onLoadFinished calls checkReloadTimer, which starts
                    // the next cycle.
                    reload();
                }
            }.start();
        }
    }

    /**
     * Caches the summary views; clear sets placeholders and update fills them from a Results
     * object.
     */
    private class Holder {

        private TextView time;
        private TextView distance;
        private TextView pace;
        private TextView pace2;
        private TextView heartRate;
        private ImageView heartRateOn;
        private ImageView heartRateOff;

        public Holder(View v) {
            time = (TextView) v.findViewById(R.id.time_value);
            distance = (TextView) v.findViewById(R.id.distance_value);
            pace = (TextView) v.findViewById(R.id.pace_value);
            pace2 = (TextView) v.findViewById(R.id.pace_kmh_value);
            heartRate = (TextView) v.findViewById(R.id.hr_value);
            heartRateOn = (ImageView) findViewById(R.id.hr_on_image);
            heartRateOff = (ImageView) findViewById(R.id.hr_off_image);
        }

        public void clear() {
            time.setText("0:00");
            distance.setText("0.00");
            pace.setText("0.00");
            pace2.setText("0.00");
            heartRate.setText("-");
            heartRateOff.setVisibility(View.VISIBLE);
            heartRateOn.setVisibility(View.GONE);
        }

        public void update(Results results) {
            // A race in progress shows estimated values and the live heart rate; any other status
            // shows the finish time and last distance with the heart-rate icon off.
            if (results.getRaceStatus() == Results.RACE_STATUS_IN_PROGRESS){
                time.setText(results.getEstimatedRaceTimeName());
                distance.setText(results.getEstimatedDistanceName(false, false));
                pace.setText(results.getEstimatedSpeedName(false));
                pace2.setText(results.getEstimatedSpeedNameKmh());
                if(App.getheartRate() > 0)
                {
                    heartRate.setText(String.format(Locale.US, "%d", App.getheartRate()));
                    // Starts the blink loop only when it is not already running, so repeated
                    // updates do not start a second chain.
                    if(!isHeartRateTaskRunning)
                        timerHandler.postDelayed(timerRunnable, 0);
                }
                else
                {
                    heartRate.setText("-");
                    // Stops a running blink loop as soon as the rate is gone, without waiting for
                    // the Runnable to notice.
                    if(isHeartRateTaskRunning)
                    {
                        timerHandler.removeCallbacks(timerRunnable);
                        isHeartRateTaskRunning = false;
                        heartRateOff.setVisibility(View.VISIBLE);
                        heartRateOn.setVisibility(View.GONE);
                    }
                }



            } else {
                time.setText(results.getFinishTime());
                // A zero or negative distance is shown as zero with two decimals in the default
                // locale.
                if (results.getLastDistance() > 0) distance.setText(results.getLastDistanceName(false));
                else distance.setText(String.format("%.02f", 0f));
                pace.setText(results.getEstimatedSpeedName(false));
                pace2.setText(results.getEstimatedSpeedNameKmh());
                heartRate.setText("-");
                heartRateOff.setVisibility(View.VISIBLE);
                heartRateOn.setVisibility(View.GONE);
            }
        }
    }
}
