// Local stand-in for the Google Play services GoogleApiClient: connect() succeeds and reports back on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The API is ignored here, unlike Play services, where a client serves only the APIs added
         * to it.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        /** Connecting never fails here, so the failure listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<Runnable> mDisconnectHooks = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mConnecting = false;
    private boolean mConnected = false;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mConnectionCallbacks = new ArrayList<>(builder.mConnectionCallbacks);
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        if (mConnected || mConnecting) return;
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mConnecting = false;
                mConnected = true;
                for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnected = false;
        List<Runnable> hooks = new ArrayList<>(mDisconnectHooks);
        mDisconnectHooks.clear();
        for (Runnable hook : hooks) {
            hook.run();
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Stand-in plumbing (not in the real API): the location stand-in drops what this client
     * registered when the client disconnects, as Play services does.
     */
    public void addDisconnectHook(Runnable hook) {
        mDisconnectHooks.add(hook);
    }

    public void removeDisconnectHook(Runnable hook) {
        mDisconnectHooks.remove(hook);
    }
}
