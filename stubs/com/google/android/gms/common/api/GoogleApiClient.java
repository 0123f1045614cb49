// Stand-in for Google Play services: a client of the device's Play services.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.PlayServicesDevice;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final Set<Api> apis = new HashSet<>();

        /**
         * The context is ignored here, whereas the library's Builder throws on a null context.
         */
        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /** Consent to scopes is not asked on the stand-in's device. */
        public Builder addScope(Scope scope) {
            return this;
        }

        /**
         * No API is required here, whereas the library's build throws unless addApi was called at
         * least once.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Set<Api> apis;
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        callbacks = new ArrayList<>(builder.callbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
        apis = new HashSet<>(builder.apis);
    }

    /** Returns at once; the outcome reaches the listeners through the main looper. */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ConnectionResult failure = PlayServicesDevice.connect(GoogleApiClient.this);
                connected = failure == null;
                if (connected) {
                    for (ConnectionCallbacks callback : callbacks) callback.onConnected(null);
                } else {
                    for (OnConnectionFailedListener listener : failedListeners) listener.onConnectionFailed(failure);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** @return true when the client is connected and was built with the API */
    public boolean hasConnectedApi(Api api) {
        return connected && apis.contains(api);
    }
}
