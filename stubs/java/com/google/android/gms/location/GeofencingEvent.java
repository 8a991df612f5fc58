// Local stand-in for the Google Play services GeofencingEvent: reads back the extras the GeofencingApi stand-in puts on the PendingIntent it sends.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {

    /** Status code sent when location is switched off and the fences are dropped. */
    static final int GEOFENCE_NOT_AVAILABLE = 1000;

    private static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";
    private static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    private static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";

    private final int mErrorCode;
    private final int mTransition;
    private final List<Geofence> mTriggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        mErrorCode = errorCode;
        mTransition = transition;
        mTriggeringGeofences = triggeringGeofences;
    }

    /** The triggering geofences carry their request ids, all the app reads of them. */
    public static GeofencingEvent fromIntent(Intent intent) {
        List<Geofence> geofences = null;
        String[] requestIds = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            geofences = new ArrayList<>();
            for (String requestId : requestIds) {
                geofences.add(() -> requestId);
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getIntExtra(EXTRA_TRANSITION, -1), geofences);
    }

    /** Fills the extras of one transition for the geofences it concerns. */
    static Intent transitionIntent(int transition, List<CircularGeofence> geofences) {
        String[] requestIds = new String[geofences.size()];
        for (int i = 0; i < requestIds.length; i++) {
            requestIds[i] = geofences.get(i).getRequestId();
        }
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TRANSITION, transition);
        intent.putExtra(EXTRA_REQUEST_IDS, requestIds);
        return intent;
    }

    static Intent errorIntent(int errorCode) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        return intent;
    }

    public boolean hasError() {
        return mErrorCode != -1;
    }

    /** GEOFENCE_TRANSITION_ENTER or GEOFENCE_TRANSITION_EXIT, -1 for an error event. */
    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mTriggeringGeofences;
    }
}
