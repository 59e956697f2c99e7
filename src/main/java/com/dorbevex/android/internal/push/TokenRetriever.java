/*
 * Registers the device with Cloud Messaging for one sender id and keeps the registration id it
 * gets back. retrieveToken has to succeed before getRegistrationId returns a value; until then it
 * returns null. When Play Services is missing, no registration is tried.
 */
package com.dorbevex.android.internal.push;

import android.content.Context;
import android.text.TextUtils;

import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class TokenRetriever {

    private static final String TAG = "TokenRetriever";
    private Context context;
    private String registrationId;
    private String senderId;
    private GoogleCloudMessaging gcm;

    public TokenRetriever(Context context, String senderId) {
        this.context = context;
        this.senderId = senderId;
    }

    /**
     * Returns true only when Play Services is available and a non-empty id comes back. On an
     * IOException the call returns false and registrationId keeps its earlier value, because the
     * assignment never runs.
     */
    public boolean retrieveToken() {
        // Check device for Play Services APK.
        if (PushUtils.checkPlayServices(context)) {
            gcm = GoogleCloudMessaging.getInstance(context);

            try {
                return register();
            } catch (IOException e) {
                Ln.e(TAG, "Cannot retrieve registration Id", e);
            }
        } else {
            Ln.d(TAG, "No valid Google Play Services APK found.");
        }
        return false;
    }

    private boolean register() throws IOException {
        registrationId = gcm.register(senderId);

        // A null or empty id counts as failure, even though it has already been stored.
        return !TextUtils.isEmpty(registrationId);
    }

    public String getRegistrationId() {
        return registrationId;
    }
}
