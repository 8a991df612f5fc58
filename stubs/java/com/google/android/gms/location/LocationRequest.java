// Local stand-in for the Google Play services LocationRequest: priority and intervals for the fused location stand-in.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long mInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** The app asks for PRIORITY_BALANCED_POWER_ACCURACY only, which the stand-in serves with the network provider. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /** Fixes are passed on as they come. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public long getInterval() {
        return mInterval;
    }
}
