package com.dorbevex.android.internal.push;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PushUtils {
    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    static boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS, even one the user could resolve, counts as unavailable.
        return (resultCode == ConnectionResult.SUCCESS);
    }
}
