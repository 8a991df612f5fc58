/*
 * Turns a stored beacon list into region monitoring for the whole application and reacts when the
 * device enters or leaves those regions. On start it loads the cached BeaconInfo from app storage
 * and hands it to configureBeacons, which watches only beacons whose geo region reports the device
 * inside and whose start/end window contains now. The enter and exit callbacks look the beacon up
 * by major and minor value and update its inside flag and trigger time. They then notify an
 * attached BeaconActivity, post notifications or switch an attached TrackerLocationService to fast
 * tracking, and write the whole BeaconInfo back to disk so that this state survives restarts.
 */
package dk.jaldedex.common.data;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import dk.jaldedex.common.activities.BeaconActivity;
import dk.jaldedex.common.helpers.DateUtils;
import dk.jaldedex.common.services.TrackerLocationService;
import dk.jaldedex.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconApp extends App implements BootstrapNotifier {
    //region Constants
    private static final String BEACON_INFO_FILE = "beacon_info.xml";
    /**
     * Intent extra key under which sendNotification attaches the triggering beacon.
     */
    public static final String BEACON_EXTRA = "dk.jaldedex.Beacon";
    //endregion

    //region Properties

    private static String mBeaconInfoUrl = "http://api.beacons.example/api/data/?type=xml&apiuser=app&apikey=YOUR_API_KEY&method=ibeacons&eventlist=true&company=2";

    public static String getBeaconInfoUrl() {
        return mBeaconInfoUrl;
    }

    public static void setBeaconInfoUrl(final String beaconInfoUrl) {
        mBeaconInfoUrl = beaconInfoUrl;
    }

    /**
     * Loaded lazily by getBeaconInfo; the region callbacks do nothing while it is null.
     */
    private BeaconInfo mBeaconInfo = null;
    /**
     * Both listeners are set from outside, and each callback checks for null before using them.
     */
    private BeaconActivity mMonitoringActivity = null;
    private TrackerLocationService mTrackerLocationService = null;
    /**
     * Non-null only after monitoring was started; configureBeacons disables and clears it before
     * building a new one.
     */
    private RegionBootstrap mRegionBootstrap = null;
    private BackgroundPowerSaver mBackgroundPowerSaver = null;

    //endregion

    //region Initialization

    @Override public void onCreate() {
        super.onCreate();

        // Any failure while loading or configuring is only printed, so the application still
        // starts, just without beacon monitoring.
        try {
            configureBeacons(getBeaconInfo());
        }
        catch (Exception ex) {
            System.out.println(ex);
        }
    }

    //endregion

    //region BootstrapNotifier

    @Override public void didDetermineStateForRegion(int state, Region region) {
        // Regions lacking the second or third identifier are skipped; for the rest this callback
        // only logs the state.
        if (region.getId2() == null || region.getId3() == null) return;

        Log.d("DEBUG", String.format("didDetermineState: %d forRegion: %s.%s", state, region.getId2().toString(), region.getId3().toString()));
    }

    @Override public void didEnterRegion(Region region) {
        if (region.getId2() != null && region.getId3() != null)
            Log.d("DEBUG", String.format("didEnterRegion: %s.%s", region.getId2().toString(), region.getId3().toString()));

        if (mBeaconInfo != null)
        {
            // The lookup matches major and minor from the region's identifiers; null means the
            // region belongs to no known beacon.
            final Beacon beacon = mBeaconInfo.getBeacon(region);

            if (beacon != null) {
                // The inside flag suppresses repeated entries until didExitRegion clears it.
                if (beacon.isInside())
                    Log.d("DEBUG", String.format("Beacon already detected"));
                else if (beacon.getTriggerTime() == null || -DateUtils.getTimeIntervalSinceNow(beacon.getTriggerTime()) >= beacon.getRecurringInterval()) {
                    // The beacon fires when it never fired, or when at least the recurring
                    // interval has passed since the last trigger; the code treats the interval to
                    // a past time as negative, hence the negation. Example: triggered 300 ago with
                    // a recurring interval of 600 gives 300 >= 600, which is false, so the entry
                    // is deferred and the else branch reports 600 + (-300) = 300 left.
                    beacon.setTriggerTime(new Date());
                    beacon.setInside(true);

                    if (mMonitoringActivity != null)
                        mMonitoringActivity.didEnterBeaconRegion(beacon);

                    // Content and event beacons both post a notification with the teaser; GPS
                    // beacons instead ask the tracker to use the beacon's repeat interval, tagged
                    // with its ID. Other action types get no action-specific handling.
                    switch (beacon.getActionType())
                    {
                        case Beacon.BEACON_ACTION_CONTENT: // Notification
                            sendBeaconNotification(beacon);
                            break;
                        case Beacon.BEACON_ACTION_GPS: // Fast track
                            if (mTrackerLocationService != null)
                                mTrackerLocationService.setFastTrackInterval(beacon.getRepeatInterval(), beacon.getBeaconId());

                            break;
                        case Beacon.BEACON_ACTION_EVENT:
                            sendBeaconNotification(beacon);
                            break;
                    }

                    // An empty tracking URL skips the ping; the request runs off the main thread
                    // and its outcome is only logged.
                    if (beacon.getTrackingUrl().length() > 0)
                        new PingTrackingUrlTask().execute(beacon.getTrackingUrl());

                    // Persisting here keeps the new trigger time and inside flag, so the deferral
                    // window holds across process restarts.
                    saveBeaconInfo(mBeaconInfo);

                    sendTestModeNotification(String.format("BEACON_ENTER: %d.%d", beacon.getMajorValue(), beacon.getMinorValue()), beacon);
                }
                else {
                    Log.d("DEBUG", String.format("Beacon deferred. Last trigger: %s", beacon.getTriggerTime().toString()));
                    sendTestModeNotification(String.format("BEACON_DEFERRED: %d.%d (%d)", beacon.getMajorValue(), beacon.getMinorValue(), beacon.getRecurringInterval() + DateUtils.getTimeIntervalSinceNow(beacon.getTriggerTime())), beacon);
                }
            }
        }
    }

    @Override public void didExitRegion(Region region) {
        if (region.getId2() != null && region.getId3() != null)
            Log.d("DEBUG", String.format("didExitRegion: %s.%s", region.getId2().toString(), region.getId3().toString()));

        if (mBeaconInfo != null)
        {
            final Beacon beacon = mBeaconInfo.getBeacon(region);
            if (beacon != null) {
                // Clearing the flag lets the next entry trigger again, still subject to the
                // recurring interval.
                beacon.setInside(false);

                if (mMonitoringActivity != null)
                    mMonitoringActivity.didExitBeaconRegion(beacon);

                switch (beacon.getActionType())
                {
                    case Beacon.BEACON_ACTION_GPS: // Fast track
                        // An interval of 0 with no beacon ID ends the fast tracking that entry
                        // started for GPS beacons.
                        if (mTrackerLocationService != null)
                            mTrackerLocationService.setFastTrackInterval(0, null);

                        break;
                }

                saveBeaconInfo(mBeaconInfo);

                sendTestModeNotification(String.format("BEACON_EXIT: %d.%d", beacon.getMajorValue(), beacon.getMinorValue()), beacon);
            }
        }
    }

    //endregion

    //region Notification

    protected void sendNotification(final String title, final String message, final Beacon beacon) {
        final Resources resources = getResources();
        final Bitmap originalIcon = BitmapFactory.decodeResource(resources, R.drawable.app_icon);
        // The decoded resource is copied into a mutable ARGB_8888 bitmap before it becomes the
        // large icon.
        final Bitmap appIcon = originalIcon.copy(Bitmap.Config.ARGB_8888, true);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setLargeIcon(appIcon)
                .setSmallIcon(R.drawable.ic_action_info);

        // Sound is set only for beacons flagged for audio.
        if (beacon.isAudio())
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // The target is found by name as MainActivity in the running app's package, so each app
        // using this class needs an activity with that name there.
        final Intent resultIntent = new Intent().setClassName(this, getPackageName() + ".MainActivity");
        // The cast selects the Parcelable overload of putExtra.
        resultIntent.putExtra(BeaconApp.BEACON_EXTRA, (Parcelable) beacon);
        stackBuilder.addNextIntent(resultIntent);
        // The beacon ID value is both the request code and the notification ID, so a new
        // notification for the same beacon replaces the old one, and FLAG_UPDATE_CURRENT refreshes
        // the extras with the current beacon.
        final PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(beacon.getBeaconIdValue(), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(beacon.getBeaconIdValue(), builder.build());
    }

    private void sendTestModeNotification(final String title, final Beacon beacon) {
        // Test-mode notifications use the same beacon ID, so they replace that beacon's regular
        // notification.
        if (getTestMode())
            sendNotification(App.getAppName(), title, beacon);
    }

    private void sendBeaconNotification(final Beacon beacon) {
        sendNotification(App.getAppName(), beacon.getTeaser(), beacon);
    }

    //endregion

    //region Beacons

    private class PingTrackingUrlTask extends AsyncTask<String, Long, Boolean>
    {
        @Override protected Boolean doInBackground(final String... params) {
            HttpURLConnection conn = null;
            try {
                // Platform level, device model and Firebase instance ID are appended with "&", so
                // the tracking URL must already carry a query string.
                String trackingUrl = String.format("%s&os=android%d&device=%s&pid=%s", params[0], Build.VERSION.SDK_INT, getDeviceModel(), FirebaseInstanceId.getInstance().getId());
                Log.d("DEBUG", "Tracking Url: " + trackingUrl);

                URL url = new URL(trackingUrl);
                conn = (HttpURLConnection)url.openConnection();

                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setUseCaches(true);

                // Starts the query
                conn.connect();
                int response = conn.getResponseCode();
                Log.d("DEBUG", "The response is: " + response);

                // Only HTTP 200 counts as success; any exception falls through to false.
                return (response == 200);
            }
            catch (final Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (conn != null)
                    conn.disconnect();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (result != null && result)
                Log.d("DEBUG", "Tracking Url success");
            else
                Log.d("DEBUG", "Tracking Url failed");
        }

        protected String getDeviceModel()
        {
            // Joins manufacturer and model with a hyphen and turns spaces into underscores, so
            // "Foo Bar" and "X 1" become "Foo_Bar-X_1"; a null part is left out.
            String model = "";

            if (Build.MANUFACTURER != null)
                model += Build.MANUFACTURER + "-";

            if (Build.MODEL != null)
                model += Build.MODEL;

            return model.replace(" ", "_");
        }
    }

    private void configureBeacons(final BeaconInfo beaconInfo) {
        // Calling this again restarts monitoring from scratch: the old bootstrap is disabled first
        // so regions from earlier data stop being watched.
        if (mRegionBootstrap != null) {
            Log.d("DEBUG", "Stop Monitoring Beacons (old config)");

            mRegionBootstrap.disable();
            mRegionBootstrap = null;
            mBackgroundPowerSaver = null;
        }

        if (beaconInfo != null) {
            Log.d("DEBUG", "Checking BeaconInfo");

            final List<Region> activeRegions = new ArrayList<>();

            for (final Beacon beacon : beaconInfo.getBeacons()) {
                // A beacon is watched only if its geo region reports the device inside, and only
                // while its start date is past and its end date still ahead.
                if (beacon.getGeoRegion() != null && beacon.getGeoRegion().isInside()) {
                    Log.d("DEBUG", String.format("BEACON: %s REGION: %s isInside: %b", beacon.getIdentifier(), beacon.getGeoRegion().getIdentifier(), beacon.getGeoRegion().isInside()));

                    if (DateUtils.getTimeIntervalSinceNow(beacon.getStartDate()) < 0 && DateUtils.getTimeIntervalSinceNow(beacon.getEndDate()) > 0) {
                        activeRegions.add(beacon.getRegion());
                        Log.d("DEBUG", String.format("Start Monitoring Beacon: %d.%d", beacon.getMajorValue(), beacon.getMinorValue()));
                    }
                }
            }

            // With no qualifying beacons nothing is registered, so monitoring stays off after the
            // reset above.
            if (activeRegions.size() > 0) {
                try {
                    BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
                    // By default the AndroidBeaconLibrary will only find AltBeacons, so the byte
                    // layout of the monitored beacons' advertisement has to be registered here.
                    //
                    beaconManager.getBeaconParsers().add(new BeaconParser().
                            setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

                    // Constructing the bootstrap starts monitoring the collected regions and
                    // routes enter, exit and state events to this class's BootstrapNotifier
                    // methods.
                    mRegionBootstrap = new RegionBootstrap(this, activeRegions);
                    mBackgroundPowerSaver = new BackgroundPowerSaver(this);

                    // Simply constructing this backgroundPowerSaver will setup the right battery save mode
                    // for us based on whether we have any monitored regions.
                    //
                    beaconManager.setBackgroundScanPeriod(2000); // the scanner should scan for 2000 ms every minute
                    beaconManager.setBackgroundBetweenScanPeriod(DateUtils.ONE_MIN);
                }
                catch (final RuntimeException ex) {
                    Log.d("DEBUG", "Stop Monitoring Beacons (RuntimeException)");
                    ex.printStackTrace();
                }
            }
            else
                Log.d("DEBUG", "No Active Beacons");
        }
        else
            Log.d("DEBUG", "No Beacon Data");
    }

    public void setMonitoringActivity(final BeaconActivity beaconActivity) {
        mMonitoringActivity = beaconActivity;

    }

    public void setTrackerLocationService(final TrackerLocationService trackerLocationService) {
        mTrackerLocationService = trackerLocationService;
    }

    public BeaconInfo getBeaconInfo() {
        // A null result from disk is not cached, so each later call retries the load.
        if (mBeaconInfo == null)
            mBeaconInfo = loadBeaconInfo();

        return mBeaconInfo;
    }

    public void setBeaconInfo(final BeaconInfo beaconInfo, final boolean forceUpdate) {
        // A missing object counts as cache key 0.
        long oldCacheKey = 0;
        long newCacheKey = 0;

        if (mBeaconInfo != null)
            oldCacheKey = mBeaconInfo.getCacheKey();

        if (beaconInfo != null)
            newCacheKey = beaconInfo.getCacheKey();

        Log.d("DEBUG", String.format("SetBeaconInfo for cacheId: %d (was %d) forceUpdate: %b", newCacheKey, oldCacheKey, forceUpdate));

        // Without forceUpdate, data with the same cache key is ignored: replacing key 42 with
        // another key 42 keeps the old object, while 42 to 43 reconfigures monitoring and rewrites
        // the file.
        if (forceUpdate || newCacheKey != oldCacheKey) {
            mBeaconInfo = beaconInfo;

            configureBeacons(mBeaconInfo);
            saveBeaconInfo(mBeaconInfo);
        }
    }

    /**
     * Despite the file name, the content is Java object serialization of BeaconInfo; any failure,
     * including a missing file or an incompatible class, is printed and yields null.
     */
    public BeaconInfo loadBeaconInfo() {
        BeaconInfo beaconInfo = null;
        FileInputStream fis = null;

        try {
            // Read from disk using FileInputStream
            fis = new FileInputStream(new File(new File(App.getContext().getFilesDir(), "") + File.separator + BEACON_INFO_FILE));

            // Read beacon file using ObjectInputStream
            ObjectInputStream ois = new ObjectInputStream(fis);

            // Read an object
            beaconInfo = (BeaconInfo)ois.readObject();

            // Close the streams
            ois.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return beaconInfo;
    }

    /**
     * Overwrites the whole file with the given object; errors are only printed, so disk and memory
     * can differ afterwards.
     */
    public void saveBeaconInfo(final BeaconInfo beaconInfo) {
        try {
            // Write to disk using FileOutputStream
            FileOutputStream f = new FileOutputStream(new File(App.getContext().getFilesDir(), "") + File.separator + BEACON_INFO_FILE);

            // Write object with ObjectOutputStream
            ObjectOutput out = new ObjectOutputStream(f);

            // Write object out to disk
            out.writeObject(beaconInfo);

            // Close streams
            out.close();
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    //endregion

}
