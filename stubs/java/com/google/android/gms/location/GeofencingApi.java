// Local stand-in for the Google Play services geofencing API: keeps the fences it is given and checks each fix from Android's LocationManager against them.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class GeofencingApi {

    /** Geofence monitoring checks positions at this pace (ms) when nothing else asks for fixes. */
    private static final long MONITOR_INTERVAL = 60 * 1000;

    /** One monitor per application, as geofences belong to the app, not to a client. */
    private final Map<Context, Monitor> mMonitors = new WeakHashMap<>();

    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        Context context = client.getContext().getApplicationContext();
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Geofencing needs the ACCESS_FINE_LOCATION permission.");
        }
        if (!LocationFeed.locationManager(context).isLocationEnabled()) {
            return new PendingResult<>(new Status(GeofencingEvent.GEOFENCE_NOT_AVAILABLE));
        }
        // No limit on the number of fences or PendingIntents is checked here, unlike Play
        // services, which refuses more than 100 fences per app with GEOFENCE_TOO_MANY_GEOFENCES.
        monitor(context).add(request, pendingIntent);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        Monitor monitor = mMonitors.get(client.getContext().getApplicationContext());
        if (monitor != null) monitor.remove(pendingIntent);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    private Monitor monitor(Context context) {
        Monitor monitor = mMonitors.get(context);
        if (monitor == null) {
            monitor = new Monitor(context);
            mMonitors.put(context, monitor);
        }
        return monitor;
    }

    private static final class Fence {
        static final int UNKNOWN = 0;
        static final int INSIDE = 1;
        static final int OUTSIDE = 2;

        final CircularGeofence mGeofence;
        final PendingIntent mPendingIntent;
        int mState = UNKNOWN;

        Fence(CircularGeofence geofence, PendingIntent pendingIntent) {
            mGeofence = geofence;
            mPendingIntent = pendingIntent;
        }
    }

    private static final class Monitor implements LocationFeed.Sink {
        private final Context mContext;
        private final LocationManager mLocationManager;
        private final LocationFeed mFeed;
        /** By request id: a fence added again under the same id replaces the earlier one. */
        private final Map<String, Fence> mFences = new LinkedHashMap<>();
        private boolean mRunning = false;

        Monitor(Context context) {
            mContext = context;
            mLocationManager = LocationFeed.locationManager(context);
            mFeed = new LocationFeed(context, MONITOR_INTERVAL, this);
        }

        void add(GeofencingRequest request, PendingIntent pendingIntent) {
            for (Geofence geofence : request.getGeofences()) {
                mFences.put(geofence.getRequestId(), new Fence((CircularGeofence) geofence, pendingIntent));
            }
            if (!mRunning) {
                mRunning = true;
                mFeed.start();
            }
            // The initial trigger (INITIAL_TRIGGER_ENTER) is judged on the current position, once the caller has its result
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Location location = LocationFeed.lastLocation(mLocationManager);
                    if (location != null) onLocation(location);
                }
            });
        }

        void remove(PendingIntent pendingIntent) {
            Iterator<Fence> it = mFences.values().iterator();
            while (it.hasNext()) {
                if (it.next().mPendingIntent.equals(pendingIntent)) it.remove();
            }
            stopIfEmpty();
        }

        private void stopIfEmpty() {
            if (mRunning && mFences.isEmpty()) {
                mRunning = false;
                mFeed.stop();
            }
        }

        @Override
        public void onLocation(Location location) {
            Map<PendingIntent, List<CircularGeofence>> entered = new LinkedHashMap<>();
            Map<PendingIntent, List<CircularGeofence>> exited = new LinkedHashMap<>();

            for (Fence fence : mFences.values()) {
                boolean inside = fence.mGeofence.contains(location);
                // Only the enter and exit bits are read; a dwell transition, which Play services
                // also supports, is never reported here.
                int types = fence.mGeofence.mTransitionTypes;
                if (fence.mState == Fence.UNKNOWN) {
                    // The first position only reports being inside
                    if (inside && (types & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                        collect(entered, fence);
                    }
                } else if (inside && fence.mState == Fence.OUTSIDE && (types & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                    collect(entered, fence);
                } else if (!inside && fence.mState == Fence.INSIDE && (types & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                    collect(exited, fence);
                }
                fence.mState = inside ? Fence.INSIDE : Fence.OUTSIDE;
            }

            for (Map.Entry<PendingIntent, List<CircularGeofence>> entry : entered.entrySet()) {
                // The intent carries only the transition and the request ids; Play services also
                // sends the triggering location, which its GeofencingEvent.getTriggeringLocation
                // returns.
                send(entry.getKey(), GeofencingEvent.transitionIntent(Geofence.GEOFENCE_TRANSITION_ENTER, entry.getValue()));
            }
            for (Map.Entry<PendingIntent, List<CircularGeofence>> entry : exited.entrySet()) {
                send(entry.getKey(), GeofencingEvent.transitionIntent(Geofence.GEOFENCE_TRANSITION_EXIT, entry.getValue()));
            }
        }

        /** Every fence is dropped and each PendingIntent learns why. */
        @Override
        public void onLocationOff() {
            List<PendingIntent> pendingIntents = new ArrayList<>();
            for (Fence fence : mFences.values()) {
                if (!pendingIntents.contains(fence.mPendingIntent)) pendingIntents.add(fence.mPendingIntent);
            }
            mFences.clear();
            stopIfEmpty();
            for (PendingIntent pendingIntent : pendingIntents) {
                send(pendingIntent, GeofencingEvent.errorIntent(GeofencingEvent.GEOFENCE_NOT_AVAILABLE));
            }
        }

        private static void collect(Map<PendingIntent, List<CircularGeofence>> transitions, Fence fence) {
            List<CircularGeofence> list = transitions.get(fence.mPendingIntent);
            if (list == null) {
                list = new ArrayList<>();
                transitions.put(fence.mPendingIntent, list);
            }
            list.add(fence.mGeofence);
        }

        private void send(PendingIntent pendingIntent, Intent fillIn) {
            try {
                pendingIntent.send(mContext, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                Log.d("DEBUG", "Geofence PendingIntent cancelled, removing its geofences");
                remove(pendingIntent);
            }
        }
    }
}
