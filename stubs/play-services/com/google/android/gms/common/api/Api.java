/*
 * Stand-in for Google Play services, a service of the device that no reachable registry serves:
 * only the members the driver app calls. The fused provider hands its work to the platform
 * LocationManager.
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
