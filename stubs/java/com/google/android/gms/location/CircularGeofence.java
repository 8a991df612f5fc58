// Local stand-in for the Google Play services geofence built by Geofence.Builder.
package com.google.android.gms.location;

import android.location.Location;
import android.os.SystemClock;

final class CircularGeofence implements Geofence {

    final String mRequestId;
    final double mLatitude;
    final double mLongitude;
    final float mRadius;
    final long mExpirationDuration;
    final int mTransitionTypes;
    /** elapsedRealtime at which the fence ends, or NEVER_EXPIRE */
    private final long mExpiresAt;

    CircularGeofence(String requestId, double latitude, double longitude, float radius, long expirationDuration, int transitionTypes) {
        mRequestId = requestId;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mExpirationDuration = expirationDuration;
        mTransitionTypes = transitionTypes;
        mExpiresAt = expirationDuration < 0 ? NEVER_EXPIRE : SystemClock.elapsedRealtime() + expirationDuration;
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    boolean isExpired() {
        return mExpiresAt != NEVER_EXPIRE && SystemClock.elapsedRealtime() > mExpiresAt;
    }

    boolean contains(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(mLatitude, mLongitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= mRadius;
    }

    @Override
    public String toString() {
        return String.format("Geofence[%s %f, %f %.0fm transitions=%d]", mRequestId, mLatitude, mLongitude, mRadius, mTransitionTypes);
    }
}
