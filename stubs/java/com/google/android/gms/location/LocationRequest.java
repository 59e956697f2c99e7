// Stand-in for Google Play services' LocationRequest: the rate and priority of location updates.
package com.google.android.gms.location;

public class LocationRequest {

    /**
     * No location work of its own: only the fixes that other requests produce.
     */
    public static final int PRIORITY_NO_POWER = 105;

    long interval;
    long fastestInterval;
    int priority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
