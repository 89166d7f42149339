/*
 * Stand-in for Google Play services, a service of the device that no reachable registry serves:
 * only the members the driver app calls. The fused provider hands its work to the platform
 * LocationManager.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    /** Play services is there for as long as the platform location service it works through is. */
    public static int isGooglePlayServicesAvailable(Context context) {
        // Unlike Play services, which checks its installed app and can report other codes, this
        // stub only checks that a location system service exists.
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
