/*
 * Stand-in for Google Play services, a service of the device that no reachable registry serves:
 * only the members the driver app calls. The fused provider hands its work to the platform
 * LocationManager.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
