/*
 * Turns system connectivity broadcasts into a status of NONE, WIFI or WWAN and reports it to a
 * single callback, but only when the status changes. register subscribes to the
 * connectivity-change action. Each broadcast reads the active network from ConnectivityManager and
 * maps its type to a status. connectionStatusUpdated then compares that status with the last one
 * reported before calling back. isNativeNetworkAvailable runs the same availability test on demand
 * and touches none of that state.
 */
package com.dorbevex.android.internal.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorbevex.android.internal.utils.Ln;

public class ConnectivityReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectivityReceiver";
    private static final String NAME_NONE = "None";
    private static final String NAME_WIFI = "Wifi";
    private static final String NAME_WWAN = "WWAN";

    /**
     * UNKNOWN is not handled by the switch and falls through to the null return.
     */
    public static String getNameForType(Type type) {
        switch (type) {
            case NONE:
                return NAME_NONE;

            case WIFI:
                return NAME_WIFI;

            case WWAN:
                return NAME_WWAN;
        }
        return null;
    }

    // Listener for connectivity updates
    public interface ConnectivityCallback {

        void connectivityUpdate(Type type);
    }

    public enum Type {
        UNKNOWN, NONE, WIFI, WWAN
    }

    private ConnectivityCallback callback;

    /**
     * UNKNOWN is never passed to connectionStatusUpdated, so the first real status after
     * construction always counts as a change and reaches the callback.
     */
    private Type previousStatus = Type.UNKNOWN;


    public ConnectivityReceiver(ConnectivityCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException(TAG + " - callback cannot be null");
        }
        this.callback = callback;
    }


    /**
     * Call this method before doing a connectivity request
     */
    public boolean isNativeNetworkAvailable(Context context) {
        // Neither calls the callback nor updates previousStatus, so polling here cannot suppress
        // or trigger a notification.
        return isActiveNetworkAvailable(getActiveNetwork(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo activeNetwork = getActiveNetwork(context);

        // Check if the active network is available
        if (isActiveNetworkAvailable(activeNetwork)) {
            // A network type missing from checkNetworkType's switch sends nothing and leaves
            // previousStatus as it was.
            checkNetworkType(activeNetwork);
        }
        // Connection is down
        else {
            connectionStatusUpdated(Type.NONE);
        }
    }

    private boolean isActiveNetworkAvailable(NetworkInfo activeNetwork) {
        Ln.d(TAG, "Active network is : " + activeNetwork);
        // No active network comes back as null and is treated the same as an unavailable one,
        // which is reported as NONE.
        return activeNetwork != null && activeNetwork.isAvailable();
    }

    private NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    private void checkNetworkType(NetworkInfo networkInfo) {
        Ln.d(TAG, "networkInfo type : " + networkInfo.getType());
        switch (networkInfo.getType()) {
            // WIFI part
            case ConnectivityManager.TYPE_WIFI:
            // Ethernet is reported as WIFI, so that status means a local non-mobile link rather
            // than Wi-Fi alone.
            case ConnectivityManager.TYPE_ETHERNET:
                connectionStatusUpdated(Type.WIFI);
                break;

            // WWAN part
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            // WiMAX and Bluetooth are grouped with the mobile types and reported as WWAN.
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_BLUETOOTH:
                connectionStatusUpdated(Type.WWAN);
                break;
        }
    }

    /**
     * Call this method when you want to initialize this receiver
     */
    public void register(Context context) {
        context.registerReceiver(this, getIntentFilter());
    }

    /**
     * Call this method when you want to release this receiver
     */
    public void unregister(Context context) {
        // Android's unregisterReceiver throws IllegalArgumentException if this receiver is not
        // registered, so register must come first.
        context.unregisterReceiver(this);
    }

    private IntentFilter getIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * Update current networkStatus and propagate that to other parties
     */
    private void connectionStatusUpdated(Type type) {
        // Example: broadcasts resolving to WIFI, WIFI, then NONE produce two callbacks, WIFI and
        // then NONE.
        if (previousStatus != type) {
            callback.connectivityUpdate(type);
            previousStatus = type;
        }
    }
}
