package dk.jaldedex.common.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import dk.jaldedex.common.data.BeaconApp;
import dk.jaldedex.common.data.TrackerInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Personal GPS tracker. Collects positions from the GPS and network providers every
 * TrackerInfo.getDataInterval() seconds and uploads the collected positions every
 * TrackerInfo.getUpdateInterval() seconds (or every fast track interval while a fast track beacon
 * is in range). Each successful upload is announced through LocalBroadcastManager.
 */
public class TrackerLocationService extends Service implements LocationListener {
    //region Constants
    public static final String EXTRA_TRACKER_INFO = "dk.jaldedex.tracker_info";
    public static final String EXTRA_BASE_URL = "dk.jaldedex.base_url";

    public static final String TRACKER_DATA_UPLOADED_MESSAGE = "dk.jaldedex.tracker_data_uploaded_message";
    public static final String EXTRA_LOCATION_DATA = "dk.jaldedex.location_data";
    public static final String EXTRA_UPLOAD_COUNT = "dk.jaldedex.upload_count";
    //endregion

    //region Properties

    private TrackerInfo mTrackerInfo = null;
    private String mBaseUrl = null;

    private LocationManager mLocationManager = null;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Positions received since the last successful upload. Only touched on the main thread.
     */
    private final List<Location> mLocations = new ArrayList<>();
    private boolean isUploading = false;
    private int mUploadCount = 0;

    /**
     * Milliseconds between uploads while a fast track beacon is in range; 0 means the tracker's own
     * update interval applies.
     */
    private int mFastTrackInterval = 0;

    private final Runnable mUploadRunnable = new Runnable() {
        @Override
        public void run() {
            uploadLocations();
            scheduleUpload();
        }
    };

    //endregion

    //region Service

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_REDELIVER_INTENT: a restarted service gets its intent again
        mTrackerInfo = intent.getParcelableExtra(EXTRA_TRACKER_INFO);
        mBaseUrl = intent.getStringExtra(EXTRA_BASE_URL);

        Log.d("DEBUG", String.format(Locale.US, "TrackerLocationService started for tracker %s (update %d s, data %d s)",
                mTrackerInfo.getTrackerId(), mTrackerInfo.getUpdateInterval(), mTrackerInfo.getDataInterval()));

        ((BeaconApp) getApplication()).setTrackerLocationService(this);

        startLocationUpdates();

        mHandler.removeCallbacks(mUploadRunnable);
        scheduleUpload();

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.d("DEBUG", "TrackerLocationService destroyed");

        mHandler.removeCallbacks(mUploadRunnable);
        mLocationManager.removeUpdates(this);

        ((BeaconApp) getApplication()).setTrackerLocationService(null);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //endregion

    //region Location

    private void startLocationUpdates() {
        long minTime = mTrackerInfo.getDataInterval() * 1000L;

        // A request with the same listener replaces an earlier one, so a new start is safe.
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                mLocationManager.requestLocationUpdates(provider, minTime, 0, this, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException ex) {
                Log.d("DEBUG", String.format("TrackerLocationService: no updates from %s: %s", provider, ex.getMessage()));
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("DEBUG", String.format(Locale.US, "TrackerLocationService: location %f,%f (%s)",
                location.getLatitude(), location.getLongitude(), location.getProvider()));
        mLocations.add(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    //endregion

    //region Upload

    /**
     * Called by BeaconApp on entering (the beacon's repeat interval, which BeaconInfoXMLHandler
     * stores in milliseconds) and leaving (0, null) a fast track beacon.
     * May be called off the main thread, so the change is made on it.
     */
    public void setFastTrackInterval(final int milliseconds, final String beaconId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("DEBUG", String.format(Locale.US, "TrackerLocationService: fast track interval %d ms (beacon %s)", milliseconds, beaconId));

                mFastTrackInterval = milliseconds;

                mHandler.removeCallbacks(mUploadRunnable);
                scheduleUpload();
            }
        });
    }

    /**
     * In milliseconds; the tracker's update interval is in seconds.
     */
    private long getUploadInterval() {
        return (mFastTrackInterval > 0) ? mFastTrackInterval : mTrackerInfo.getUpdateInterval() * 1000L;
    }

    private void scheduleUpload() {
        mHandler.postDelayed(mUploadRunnable, getUploadInterval());
    }

    private void uploadLocations() {
        if (isUploading || mLocations.isEmpty()) {
            Log.d("DEBUG", String.format(Locale.US, "TrackerLocationService: nothing to upload (uploading: %b, positions: %d)", isUploading, mLocations.size()));
            return;
        }

        StringBuilder positions = new StringBuilder();
        for (Location location : mLocations) {
            if (positions.length() > 0)
                positions.append(';');
            positions.append(String.format(Locale.US, "%.6f,%.6f,%d", location.getLatitude(), location.getLongitude(), location.getTime() / 1000));
        }

        isUploading = true;
        new UploadTask(new ArrayList<>(mLocations)).execute(positions.toString());
    }

    private class UploadTask extends AsyncTask<String, Void, Boolean> {
        private final List<Location> mUploadedLocations;

        UploadTask(List<Location> locations) {
            mUploadedLocations = locations;
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            try {
                String uploadUrl = String.format(Locale.US, "%s&method=gpsupload&eventid=%d&entryid=%d&trackerid=%s&positions=%s",
                        mBaseUrl, mTrackerInfo.getEventId(), mTrackerInfo.getEntryId(),
                        URLEncoder.encode(mTrackerInfo.getTrackerId(), "UTF-8"), params[0]);
                Log.d("DEBUG", "GPS upload Url: " + uploadUrl);

                URL url = new URL(uploadUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setUseCaches(false);

                int response;
                try {
                    conn.connect();
                    response = conn.getResponseCode();
                } finally {
                    conn.disconnect();
                }
                Log.d("DEBUG", "The response is: " + response);

                return (response == 200);
            }
            catch (final Exception ex) {
                ex.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            isUploading = false;

            if (result) {
                // Positions received during the upload stay for the next one; failed uploads are retried.
                mLocations.removeAll(mUploadedLocations);
                mUploadCount++;
                Log.d("DEBUG", String.format(Locale.US, "GPS upload success: %d positions, upload %d", mUploadedLocations.size(), mUploadCount));

                Intent intent = new Intent(TRACKER_DATA_UPLOADED_MESSAGE);
                intent.putExtra(EXTRA_LOCATION_DATA, mUploadedLocations.get(mUploadedLocations.size() - 1));
                intent.putExtra(EXTRA_UPLOAD_COUNT, mUploadCount);
                LocalBroadcastManager.getInstance(TrackerLocationService.this).sendBroadcast(intent);
            }
            else
                Log.d("DEBUG", "GPS upload failed");
        }
    }

    //endregion
}
