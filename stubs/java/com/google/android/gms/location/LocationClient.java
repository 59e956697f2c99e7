// Stand-in for Google Play services' LocationClient: handed on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();
    private boolean connected;

    /**
     * In this stub the failure listener is ignored and no failure is ever reported.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.connectionCallbacks = connectionCallbacks;
    }

    public void connect() {
        connected = true;
        // In this stub onConnected runs at once, inside connect(). In Google Play services,
        // connect() returns first and the callback comes later.
        connectionCallbacks.onConnected(new Bundle());
    }

    public void disconnect() {
        for (android.location.LocationListener androidListener : listeners.values()) {
            locationManager.removeUpdates(androidListener);
        }
        listeners.clear();
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Always false: connect() ends connected at once.
     */
    public boolean isConnecting() {
        return false;
    }

    /**
     * A no-power request listens to the passive provider, any other to the network provider; the
     * fastest interval is the least time between two updates.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        String provider = request.priority == LocationRequest.PRIORITY_NO_POWER
                ? LocationManager.PASSIVE_PROVIDER : LocationManager.NETWORK_PROVIDER;
        android.location.LocationListener androidListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        android.location.LocationListener previous = listeners.put(listener, androidListener);
        if (previous != null) {
            locationManager.removeUpdates(previous);
        }
        // The request's interval is ignored here. Only fastestInterval sets the minimum time
        // between updates.
        locationManager.requestLocationUpdates(provider, request.fastestInterval, 0f, androidListener, Looper.getMainLooper());
    }

    /**
     * The most recent fix known to any provider, or null.
     */
    public Location getLastLocation() {
        Location last = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }
}
