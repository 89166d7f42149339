/*
 * Stand-in for Google Play services, a service of the device that no reachable registry serves:
 * only the members the driver app calls. The fused provider hands its work to the platform
 * LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Unlike Play services, where this type is an interface, this is a class, and
 * requestLocationUpdates returns void rather than a PendingResult.
 */
public class FusedLocationProviderApi {

    /** High accuracy is GPS, anything else the network provider. */
    private static String provider(LocationRequest request) {
        return request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Fixes reach the listener on the main looper while the client stays connected. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocationManager manager = locationManager(client);
        // Only fastestInterval sets the time between fixes; the interval is ignored.
        manager.requestLocationUpdates(provider(request), request.fastestInterval, 0f,
                new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (client.isConnected()) {
                            listener.onLocationChanged(location);
                        } else {
                            manager.removeUpdates(this);
                        }
                    }
                }, Looper.getMainLooper());
    }

    /** The newest fix the device has, or null before the first. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
