/*
 * Stand-in for Google Play services, a service of the device that no reachable registry serves:
 * only the members the driver app calls. The fused provider hands its work to the platform
 * LocationManager.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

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
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            // The Api argument is ignored in this stub, while the real builder records each added
            // API for the client to connect.
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder builder;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        this.builder = builder;
    }

    public Context getContext() {
        return builder.context;
    }

    /** Like Play services, answers later on the main looper: onConnected, or onConnectionFailed. */
    public void connect() {
        // Unlike the real client, where connect does nothing once connected or connecting, this
        // stub posts a new attempt each time and calls onConnected again.
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting) {
                return;
            }
            connecting = false;
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(builder.context);
            connected = result == ConnectionResult.SUCCESS;
            if (connected) {
                for (ConnectionCallbacks callback : builder.callbacks) {
                    callback.onConnected(null);
                }
            } else {
                for (OnConnectionFailedListener listener : builder.failedListeners) {
                    listener.onConnectionFailed(new ConnectionResult(result));
                }
            }
        });
    }

    /** Ends the connection; the location updates asked for through it stop. */
    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
