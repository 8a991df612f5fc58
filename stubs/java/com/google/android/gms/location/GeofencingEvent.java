// Local stand-in for the Google Play services GeofencingEvent: reads back the extras the GeofencingApi stand-in puts on the PendingIntent it sends.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {

    /** Status code sent when location is switched off and the fences are dropped. */
    static final int GEOFENCE_NOT_AVAILABLE = 1000;

    static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";
    static final String EXTRA_LATITUDES = "com.google.android.gms.location.EXTRA_LATITUDES";
    static final String EXTRA_LONGITUDES = "com.google.android.gms.location.EXTRA_LONGITUDES";
    static final String EXTRA_RADII = "com.google.android.gms.location.EXTRA_RADII";
    static final String EXTRA_EXPIRATIONS = "com.google.android.gms.location.EXTRA_EXPIRATIONS";
    static final String EXTRA_TRANSITION_TYPES = "com.google.android.gms.location.EXTRA_TRANSITION_TYPES";

    private final int mErrorCode;
    private final int mTransition;
    private final List<Geofence> mTriggeringGeofences;
    private final Location mTriggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        mErrorCode = errorCode;
        mTransition = transition;
        mTriggeringGeofences = triggeringGeofences;
        mTriggeringLocation = triggeringLocation;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) return null;

        List<Geofence> geofences = null;
        String[] requestIds = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            double[] latitudes = intent.getDoubleArrayExtra(EXTRA_LATITUDES);
            double[] longitudes = intent.getDoubleArrayExtra(EXTRA_LONGITUDES);
            float[] radii = intent.getFloatArrayExtra(EXTRA_RADII);
            long[] expirations = intent.getLongArrayExtra(EXTRA_EXPIRATIONS);
            int[] transitionTypes = intent.getIntArrayExtra(EXTRA_TRANSITION_TYPES);
            geofences = new ArrayList<>();
            for (int i = 0; i < requestIds.length; i++) {
                geofences.add(new CircularGeofence(requestIds[i], latitudes[i], longitudes[i], radii[i], expirations[i], transitionTypes[i]));
            }
        }

        return new GeofencingEvent(
                intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1),
                geofences,
                (Location) intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION));
    }

    /** Fills the extras of one transition for the geofences it concerns. */
    static Intent transitionIntent(int transition, List<CircularGeofence> geofences, Location location) {
        int count = geofences.size();
        String[] requestIds = new String[count];
        double[] latitudes = new double[count];
        double[] longitudes = new double[count];
        float[] radii = new float[count];
        long[] expirations = new long[count];
        int[] transitionTypes = new int[count];
        for (int i = 0; i < count; i++) {
            CircularGeofence geofence = geofences.get(i);
            requestIds[i] = geofence.mRequestId;
            latitudes[i] = geofence.mLatitude;
            longitudes[i] = geofence.mLongitude;
            radii[i] = geofence.mRadius;
            expirations[i] = geofence.mExpirationDuration;
            transitionTypes[i] = geofence.mTransitionTypes;
        }

        Intent intent = new Intent();
        intent.putExtra(EXTRA_TRANSITION, transition);
        intent.putExtra(EXTRA_TRIGGERING_LOCATION, location);
        intent.putExtra(EXTRA_REQUEST_IDS, requestIds);
        intent.putExtra(EXTRA_LATITUDES, latitudes);
        intent.putExtra(EXTRA_LONGITUDES, longitudes);
        intent.putExtra(EXTRA_RADII, radii);
        intent.putExtra(EXTRA_EXPIRATIONS, expirations);
        intent.putExtra(EXTRA_TRANSITION_TYPES, transitionTypes);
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

    public int getErrorCode() {
        return mErrorCode;
    }

    /** GEOFENCE_TRANSITION_ENTER or GEOFENCE_TRANSITION_EXIT, -1 for an error event. */
    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mTriggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return mTriggeringLocation;
    }
}
