package dk.jaldedex.common.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import dk.jaldedex.common.data.BeaconApp;
import dk.jaldedex.common.data.BeaconInfo;
import dk.jaldedex.common.data.BeaconRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the geofence transitions of the beacon regions registered by BeaconActivity (request id
 * = BeaconRegion.getIdentifier()). Entering a region marks it inside and leaving marks it outside;
 * BeaconApp then monitors the beacons of the regions the device is inside.
 */
public class BeaconGeofenceService extends IntentService {

    public BeaconGeofenceService() {
        super("BeaconGeofenceService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            Log.d("DEBUG", "BeaconGeofenceService: geofencing error");
            return;
        }

        // BeaconActivity registers the fences for ENTER and EXIT only
        final boolean isInside = (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER);
        final List<String> requestIds = new ArrayList<>();
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            requestIds.add(geofence.getRequestId());
        }

        // BeaconApp keeps its beacon info and AltBeacon monitoring on the main thread.
        final BeaconApp app = (BeaconApp) getApplication();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateRegions(app, requestIds, isInside);
            }
        });
    }

    private static void updateRegions(BeaconApp app, List<String> requestIds, boolean isInside) {
        BeaconInfo beaconInfo = app.getBeaconInfo();

        boolean changed = false;
        for (String requestId : requestIds) {
            BeaconRegion region = beaconInfo.getRegionForIdentifier(requestId);
            Log.d("DEBUG", String.format("Geofence %s: %s (region %s)", isInside ? "ENTER" : "EXIT", requestId, region != null ? region.getRegionId() : "unknown"));

            if (region != null) {
                region.setInside(isInside);
                changed = true;
            }
        }

        if (changed) {
            app.setBeaconInfo(beaconInfo, true);
        }
    }
}
