// Local stand-in for the Google Play services fused location API: hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    private final Map<LocationListener, Registration> mRegistrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** Null while the client is not connected. */
    public Location getLastLocation(GoogleApiClient client) {
        if (!client.isConnected()) return null;
        // Gives the newest last known fix of any platform provider, where Play services returns
        // the fused provider's own last location.
        return LocationFeed.lastLocation(LocationFeed.locationManager(client.getContext()));
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        // A listener registered again replaces its earlier request
        removeRegistration(listener);
        Registration registration = new Registration(client, request, listener);
        mRegistrations.put(listener, registration);
        registration.start();
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        removeRegistration(listener);
    }

    private void removeRegistration(LocationListener listener) {
        Registration registration = mRegistrations.remove(listener);
        if (registration != null) registration.stop();
    }

    private final class Registration implements LocationFeed.Sink, Runnable {
        private final GoogleApiClient mClient;
        private final LocationListener mListener;
        private final LocationFeed mFeed;

        Registration(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            mClient = client;
            mListener = listener;
            // Only the request's interval reaches the feed; its priority and other settings are
            // ignored, unlike Play services, which honours them.
            mFeed = new LocationFeed(client.getContext(), request.getInterval(), this);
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
