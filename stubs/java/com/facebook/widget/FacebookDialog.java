// Stand-in for the Facebook SDK's FacebookDialog: the native share dialog, started as an activity for result.
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.UUID;

/**
 * present() starts, with startActivityForResult and request code {@link #REQUEST_CODE} (0xface),
 * an Intent with action {@link #ACTION} "com.facebook.platform.PLATFORM_ACTIVITY" and extras
 * "com.facebook.platform.protocol.CALL_ID" (the call id) and "com.facebook.platform.extra.TITLE"
 * (the shared name). Whoever plays the Facebook app answers it with: RESULT_OK and extras
 * "com.facebook.platform.extra.DID_COMPLETE" = true and "com.facebook.platform.extra.POST_ID" =
 * a post id (a share), or RESULT_CANCELED with "com.facebook.platform.status.ERROR_DESCRIPTION"
 * (an error). UiLifecycleHelper.onActivityResult hands the result to the Callback.
 */
public class FacebookDialog {

    public static final String ACTION = "com.facebook.platform.PLATFORM_ACTIVITY";
    public static final int REQUEST_CODE = 0xface;
    public static final String EXTRA_CALL_ID = "com.facebook.platform.protocol.CALL_ID";
    public static final String EXTRA_TITLE = "com.facebook.platform.extra.TITLE";
    public static final String EXTRA_DID_COMPLETE = "com.facebook.platform.extra.DID_COMPLETE";
    public static final String EXTRA_POST_ID = "com.facebook.platform.extra.POST_ID";
    public static final String EXTRA_ERROR = "com.facebook.platform.status.ERROR_DESCRIPTION";

    private final Activity activity;
    private final Intent intent;

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class PendingCall implements Serializable {

        private final String callId;
        private final int requestCode;

        PendingCall(String callId, int requestCode) {
            this.callId = callId;
            this.requestCode = requestCode;
        }

        public String getCallId() {
            return callId;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    private FacebookDialog(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public static boolean getNativeDialogDidComplete(Bundle result) {
        return result.getBoolean(EXTRA_DID_COMPLETE, false);
    }

    public static String getNativeDialogPostId(Bundle result) {
        return result.getString(EXTRA_POST_ID);
    }

    public PendingCall present() {
        PendingCall call = new PendingCall(UUID.randomUUID().toString(), REQUEST_CODE);
        intent.putExtra(EXTRA_CALL_ID, call.getCallId());
        activity.startActivityForResult(intent, call.getRequestCode());
        return call;
    }

    public static class ShareDialogBuilder {

        private final Activity activity;
        private String name;

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ShareDialogBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public FacebookDialog build() {
            Intent intent = new Intent(ACTION);
            intent.putExtra(EXTRA_TITLE, name);
            return new FacebookDialog(activity, intent);
        }
    }
}
