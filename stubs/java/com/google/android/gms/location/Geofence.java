// Local stand-in for the Google Play services Geofence: a circular region with a request id and the transitions to report.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String mRequestId = null;
        private boolean mHasRegion = false;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mExpirationDuration = Long.MIN_VALUE;
        private int mTransitionTypes = 0;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mHasRegion = true;
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            mExpirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            if (mRequestId == null) throw new IllegalArgumentException("Request ID not set.");
            if (!mHasRegion) throw new IllegalArgumentException("Geofence region not set.");
            if (mTransitionTypes == 0) throw new IllegalArgumentException("Transitions types not set.");
            if (mExpirationDuration == Long.MIN_VALUE) throw new IllegalArgumentException("Expiration not set.");
            return new CircularGeofence(mRequestId, mLatitude, mLongitude, mRadius, mExpirationDuration, mTransitionTypes);
        }
    }
}
