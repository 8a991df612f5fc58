/*
 * Connects the device to a tracker identified by a seven-character id. The id is split into its
 * first character and the rest and looked up through a loader; on success the result is shown in
 * the holder, the id is saved to shared preferences, and TrackerLocationService is started with
 * the tracker info. A saved seven-character id makes onCreate connect again at once. While the
 * screen is resumed, the service's upload broadcasts update the shown upload time and count.
 * Disconnect stops the service and clears the saved id; the tracker button opens ULTrackerActivity
 * for the linked participant.
 */
package dk.jaldedex.common.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.EventSettings;
import dk.jaldedex.common.data.TrackerInfo;
import dk.jaldedex.common.data.ULTrackerInfoLoader;
import dk.jaldedex.common.services.TrackerLocationService;
import dk.jaldedex.lib.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ULTrackerConnectActivity extends HrmBaseActivity implements LoaderManager.LoaderCallbacks<TrackerInfo> {

    /**
     * Key of the saved tracker id; an empty string means none is saved.
     */
    private final static String PREFS_TRACKER_ID = "tracker_id_pref";

    private EditText mEditTrackerId;
    private Button mConnectButton;
    private Button mDisconnectButton;
    private Button mTrackerButton;
    private TrackerInfo mTrackerInfo = null;
    /**
     * A new default EventSettings supplies the lookup URL for the loader and the GPS base URL
     * handed to the service.
     */
    private EventSettings mEventSettings = null;
    private Holder mHolder = null;
    private View mToContainerView;

    /**
     * Handles upload broadcasts from the location service; a broadcast without a location is
     * ignored, and a missing count reads as 0.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("dk.jaldedex.location_data");
            int uploadCount = intent.getIntExtra("dk.jaldedex.upload_count", 0);
            if(location != null)
            {
                mHolder.update(location, uploadCount);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracker_connect);
        setDefaultTitle(R.string.ultimatelive_tracker_title);

        mEventSettings = new EventSettings();

        mHolder = new Holder(findViewById(R.id.participant_holder));
        mHolder.clear();

        mToContainerView = findViewById(R.id.to_container);

        mConnectButton = (Button) findViewById(R.id.connectButton);
        mConnectButton.setEnabled(false);

        mDisconnectButton = (Button) findViewById(R.id.disconnectButton);

        mTrackerButton = (Button) findViewById(R.id.trackerButton);
        mTrackerButton.setEnabled(false);

        mEditTrackerId = (EditText) findViewById(R.id.editTrackerId);
        mEditTrackerId.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Connect is enabled only for exactly seven characters. The listener also fires
                // for the setText below, so a restored id of that length enables the button.
                mConnectButton.setEnabled(mEditTrackerId.getText().length() == 7);
            }
        });

        String tracker_id = App.getAppSharedPreferences().getString(PREFS_TRACKER_ID, "");

        if(tracker_id.length() > 0)
        {
            mEditTrackerId.setText(tracker_id);
            // Auto-connects only when the saved id has the valid length; the warning below is
            // shown either way.
            if (tracker_id.length() == 7)
            {
                LoaderManager loaderManager = getSupportLoaderManager();
                loaderManager.initLoader(0, null, this);
            }
            if(!isLocationEnabled())
                showNoticeDialog(NoticeDialogFragment.TRACKER_DIALOG_NO_SERVICE);
        }
        else
        {
            // No saved id means a first visit, so the info dialog is shown instead of connecting.
            showNoticeDialog(NoticeDialogFragment.TRACKER_DIALOG_INFO);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The heart-rate monitor menu is only offered on devices with Bluetooth LE.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            getMenuInflater().inflate(R.menu.tracker_connect_menu, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_hrm) {
            startActivity(new Intent(getApplicationContext(), ULHrmConnectActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.hold);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so the holder is never
        // updated while the screen is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,new IntentFilter("dk.jaldedex.tracker_data_uploaded_message"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    public void onConnectButtonClick(View v) {
        // The first connection creates the loader; later ones restart it so onCreateLoader runs
        // again and reads the id currently typed, since initLoader would reuse the old loader and
        // its data.
        if(getSupportLoaderManager().<TrackerInfo>getLoader(0) == null){
            getSupportLoaderManager().initLoader(0, null, this);
        } else{
            LoaderManager loaderManager = getSupportLoaderManager();
            loaderManager.restartLoader(0, getIntent().getExtras(), this);
        }
        if(!isLocationEnabled())
            showNoticeDialog(NoticeDialogFragment.TRACKER_DIALOG_NO_SERVICE);
    }

    public void onDisconnectButtonClick(View v) {
        mHolder.clear();
        mDisconnectButton.setVisibility(View.GONE);
        mConnectButton.setVisibility(View.VISIBLE);
        mTrackerButton.setEnabled(false);
        mEditTrackerId.setEnabled(true);
        Intent intent = new Intent(this, TrackerLocationService.class);
        // stopService reports whether a running service was actually stopped; either way only a
        // debug line is logged.
        if(stopService(intent))
            Log.d("DEBUG", "SERVICE STOPPED");
        else
            Log.d("DEBUG", "SERVICE NOT STOPPED");
        // clear saved tracker id
        SharedPreferences.Editor e = App.getAppSharedPreferences().edit();
        // An empty string is treated by onCreate as no saved id, so the next launch shows the info
        // dialog instead of connecting.
        e.putString(PREFS_TRACKER_ID, "");
        e.commit();

        String.format(Locale.US,"at_%d_%s", mTrackerInfo.getEventId(), mTrackerInfo.getTrackerId());
    }

    public void onTrackerButtonClick(View v) {
        Intent intent = new Intent(getApplicationContext(), ULTrackerActivity.class);
        // Uses the key ULTrackerActivity reads in onCreate, and sets the selected event in App
        // because that activity takes its event from App.getSelectedEvent.
        intent.putExtra("dk.jaldedex.extra_participant_data", mTrackerInfo.getParticipant());
        App.setSelectedEvent(mTrackerInfo.getConnectedEvent());
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }

    // Loader callbacks

    @Override
    public Loader<TrackerInfo> onCreateLoader(int id, Bundle args) {
        showProgressDialog(getString(R.string.ultimatelive_tracker_connecting));

        // Both parts are upper-cased: typed text ab12345 becomes A and B12345.
        return new ULTrackerInfoLoader(this,
                mEditTrackerId.getText().subSequence(0,1).toString().toUpperCase(),
                mEditTrackerId.getText().subSequence(1,mEditTrackerId.getText().length()).toString().toUpperCase(),
                mEventSettings.getGenUrl());
    }

    @Override
    public void onLoadFinished(Loader<TrackerInfo> loader, TrackerInfo data) {
        // A result with an empty tracker id counts as a failed lookup, like null.
        if (data != null && data.getTrackerId().length() > 0)
        {
            mTrackerInfo = data;
            mHolder.update(mTrackerInfo);
            mDisconnectButton.setVisibility(View.VISIBLE);
            mConnectButton.setVisibility(View.GONE);
            mTrackerButton.setEnabled(true);
            mEditTrackerId.clearFocus();
            mEditTrackerId.setEnabled(false);
            // Ids starting with TO get the extra container instead of the tracker button;
            // Holder.update uses the same prefix to pick the header.
            if(mTrackerInfo.getTrackerId().startsWith("TO")) {
                mToContainerView.setVisibility(View.VISIBLE);
                mTrackerButton.setVisibility(View.GONE);
            }else{
                mToContainerView.setVisibility(View.GONE);
                mTrackerButton.setVisibility(View.VISIBLE);
            }
            // hide keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditTrackerId.getWindowToken(), 0);

            // start location service
            Intent intent = new Intent(this, TrackerLocationService.class);
            // The service receives the whole tracker info plus the GPS base URL; its upload
            // broadcasts come back to mBroadcastReceiver.
            intent.putExtra("dk.jaldedex.tracker_info", mTrackerInfo);
            intent.putExtra("dk.jaldedex.base_url", mEventSettings.getGpsBaseUrl());
            startService(intent);
            // save tracker id
            SharedPreferences.Editor e = App.getAppSharedPreferences().edit();
            // Saved as typed, not upper-cased; onCreate restores it and connects again.
            e.putString(PREFS_TRACKER_ID, mEditTrackerId.getText().toString());
            e.commit();
        }
        else
        {
            // The auth error dialog is shown from a later handler message rather than directly
            // inside this loader callback.
            dialogHandler.sendEmptyMessage(70);
        }
        setRefreshIndeterminate(false);
    }

    /**
     * Handles only message 70, which shows the auth error dialog; any other message is passed on
     * by returning false.
     */
    Handler dialogHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 70) {
                showNoticeDialog(NoticeDialogFragment.TRACKER_DIALOG_AUTH_ERROR);
                return true;
            }
            return false;
        }
    });

    @Override
    public void onLoaderReset(Loader<TrackerInfo> loader) {
        setRefreshIndeterminate(false);
    }

    private void setRefreshIndeterminate(boolean indeterminate) {
        // Only false has an effect: it dismisses the connecting dialog after
        // DEFAULT_PROGRESS_DELAY.
        if (!indeterminate) dismissProgressDialog(DEFAULT_PROGRESS_DELAY);
    }

    /**
     * Caches the participant views; clear puts dashes in all fields except the header, and the two
     * update overloads fill lookup data and upload progress separately.
     */
    private class Holder {

        private TextView header;
        private TextView event;
        private TextView name;
        private TextView bib;
        private TextView category;
        private TextView distance;
        private TextView startTime;
        private TextView uploadTime;
        private TextView uploadInterval;
        private TextView uploadCount;

        public Holder(View v) {
            header = (TextView) v.findViewById(R.id.participant_label);
            event = (TextView) v.findViewById(R.id.event_value);
            name = (TextView) v.findViewById(R.id.name_value);
            bib = (TextView) v.findViewById(R.id.bib_value);
            category = (TextView) v.findViewById(R.id.category_value);
            distance = (TextView) v.findViewById(R.id.distance_value);
            startTime = (TextView) v.findViewById(R.id.start_time_value);
            uploadTime = (TextView) v.findViewById(R.id.upload_time_value);
            uploadInterval = (TextView) v.findViewById(R.id.upload_interval_value);
            uploadCount = (TextView) v.findViewById(R.id.upload_count_value);
        }

        public void clear() {
            event.setText("- - -");
            name.setText("- - -");
            bib.setText("- - -");
            category.setText("- - -");
            distance.setText("- - -");
            startTime.setText("- - -");
            uploadTime.setText("- - -");
            uploadInterval.setText("- - -");
            uploadCount.setText("- - -");
        }

        public void update(TrackerInfo info) {
            if( info.getTrackerId().startsWith("TO") ){
                header.setText(R.string.ultimatelive_tracker_tecnical_official_label);
            }else {
                header.setText(R.string.ultimatelive_tracker_participant_info_label);
            }
            event.setText(info.getEventTitle());
            name.setText(info.getParticipant().getName());
            bib.setText(info.getParticipant().getRaceNo());
            category.setText(info.getParticipant().getCategoryTitle());
            distance.setText(info.getParticipant().getDistanceTitle());
            startTime.setText(info.getTrackerStartTimeName());
            // The update interval is printed as the bare number returned by TrackerInfo, with no
            // unit added.
            uploadInterval.setText(String.format("%d", info.getUpdateInterval()));
        }

        /**
         * Called from upload broadcasts; shows the location fix time and the service's running
         * upload count.
         */
        public void update(Location l, int count){
            uploadTime.setText(getTimeName(l.getTime()));
            uploadCount.setText(String.format("%d", count));
        }
        @SuppressLint("SimpleDateFormat")
        private String getTimeName(long timeInMilliseconds) {
            Date d = new Date(timeInMilliseconds);
            return new SimpleDateFormat("HH:mm:ss").format(d);
        }
    }
}
