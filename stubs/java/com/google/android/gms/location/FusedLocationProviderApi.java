// Local stand-in for the Google Play services fused location API: hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    private final Map<LocationListener, Registration> mRegistrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** Null while the client is not connected. */
    public Location getLastLocation(GoogleApiClient client) {
        if (client == null || !client.isConnected()) return null;
        return LocationFeed.lastLocation(LocationFeed.locationManager(client.getContext()));
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        checkConnected(client);
        // A listener registered again replaces its earlier request
        removeRegistration(listener);
        Registration registration = new Registration(client, request, listener);
        mRegistrations.put(listener, registration);
        registration.start();
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        checkConnected(client);
        removeRegistration(listener);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    private void removeRegistration(LocationListener listener) {
        Registration registration = mRegistrations.remove(listener);
        if (registration != null) registration.stop();
    }

    static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    private final class Registration implements LocationFeed.Sink, Runnable {
        private final GoogleApiClient mClient;
        private final LocationListener mListener;
        private final LocationFeed mFeed;

        Registration(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            mClient = client;
            mListener = listener;
            mFeed = new LocationFeed(client.getContext(), LocationFeed.providerForPriority(request.getPriority()),
                    request.getInterval(), this);
        }

        void start() {
            mFeed.start();
            mClient.addDisconnectHook(this);
        }

        void stop() {
            mFeed.stop();
            mClient.removeDisconnectHook(this);
        }

        /** The client disconnected: its requests end. */
        @Override
        public void run() {
            mFeed.stop();
            if (mRegistrations.get(mListener) == this) mRegistrations.remove(mListener);
        }

        @Override
        public void onLocation(Location location) {
            mListener.onLocationChanged(location);
        }

        @Override
        public void onLocationOff() {
            // Fixes resume when location is switched on again
        }
    }
}
