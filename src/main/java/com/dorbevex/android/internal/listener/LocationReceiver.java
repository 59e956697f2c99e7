/*
 * Wraps a Play services LocationClient so callers receive location fixes through one callback.
 * register starts the connection. Once connected, onConnected requests periodic low-priority
 * updates and immediately pushes the last known location through the same listener. The listener
 * drops null fixes before calling back. unregister disconnects the client whether it is connected
 * or still connecting.
 */
package com.dorbevex.android.internal.listener;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public class LocationReceiver {

    // Minimum interval informations
    private static final String TAG = "LocationReceiver";
    /**
     * Both intervals are in milliseconds: updates arrive at most every 5000 ms, with 30000 ms
     * requested as the normal interval.
     */
    private static final int FASTEST_INTERVAL = 5 * 1000;
    private static final int CURRENT_INTERVAL = 30 * 1000;

    // Listener for updates
    public interface LocationCallback {

        void locationUpdate(Location location);
    }

    private Context context;
    private LocationCallback callback;
    private LocationClient locationClient;
    private GoogleLocationListener locationListener;

    public LocationReceiver(Context context, LocationCallback callback) {
        if (context == null) {
            throw new IllegalArgumentException(TAG + " - context cannot be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException(TAG + " - callback cannot be null");
        }
        this.context = context;
        this.callback = callback;

        locationListener = new GoogleLocationListener();
        // The anonymous callbacks read locationClient, which this statement assigns; connect is
        // only called from register, so the field is set before onConnected can run.
        locationClient = new LocationClient(this.context, new GooglePlayServicesClient.ConnectionCallbacks() {
            @Override
            public void onDisconnected() {
                Ln.d(TAG, "LocationClient is disconnected");
            }

            @Override
            public void onConnected(Bundle bundle) {
                Ln.d(TAG, "LocationClient is connected");
                locationClient.requestLocationUpdates(getLocationRequest(), locationListener);
                // getLastLocation can return null when no fix is cached; shouldLogLocation filters
                // that out, so the callback never sees null.
                locationListener.onLocationChanged(locationClient.getLastLocation());
            }

        }, new GooglePlayServicesClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                Ln.e(TAG, "LocationClient connection failed " + result);
            }
        });
    }

    public void register() {
        // A client that is already connected is not connected again, so repeated register calls
        // after connection do nothing.
        if (!locationClient.isConnected()) {
            locationClient.connect();
        }
    }

    public void unregister() {
        // A client still connecting is disconnected too, or it would request updates once connected.
        if (locationClient.isConnected() || locationClient.isConnecting()) {
            locationClient.disconnect();
        }
    }

    private LocationRequest getLocationRequest() {
        return LocationRequest.create().setFastestInterval(FASTEST_INTERVAL).setInterval(CURRENT_INTERVAL)
                .setPriority(LocationRequest.PRIORITY_NO_POWER);
    }

    class GoogleLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            Ln.d(TAG, "Location change : " + location);
            if (shouldLogLocation(location)) {
                callback.locationUpdate(location);
            }
        }

        private boolean shouldLogLocation(Location location) {
            // Null is the only value rejected; stale or low-accuracy fixes are passed on
            // unchanged.
            return location != null;
        }
    }
}
