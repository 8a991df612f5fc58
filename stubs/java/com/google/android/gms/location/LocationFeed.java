// Local stand-in helper for the Google Play services location stand-ins: takes fixes from Android's LocationManager.
package com.google.android.gms.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Receives every fix the system gets through the passive provider, and keeps the network
 * provider (balanced power, the only priority the app asks for) running at the requested
 * interval, the way the fused provider sits on top of the platform providers.
 */
final class LocationFeed implements android.location.LocationListener {

    interface Sink {
        void onLocation(Location location);

        /** Location was switched off in the settings. */
        void onLocationOff();
    }

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final long mInterval;
    private final Sink mSink;

    private final android.location.LocationListener mKeepAlive = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Delivered through the passive provider
        }
    };

    private final BroadcastReceiver mModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mLocationManager.isLocationEnabled()) mSink.onLocationOff();
        }
    };

    LocationFeed(Context context, long interval, Sink sink) {
        mContext = context.getApplicationContext();
        mLocationManager = locationManager(mContext);
        mInterval = interval;
        mSink = sink;
    }

    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of all providers, or null. */
    static Location lastLocation(LocationManager locationManager) {
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    void start() {
        mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this, Looper.getMainLooper());
        if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mInterval, 0, mKeepAlive, Looper.getMainLooper());
        }
        mContext.registerReceiver(mModeReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
    }

    void stop() {
        mLocationManager.removeUpdates(this);
        mLocationManager.removeUpdates(mKeepAlive);
        mContext.unregisterReceiver(mModeReceiver);
    }

    @Override
    public void onLocationChanged(Location location) {
        mSink.onLocation(location);
    }
}
