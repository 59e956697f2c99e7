// Stand-in for the Facebook SDK's UiLifecycleHelper: ties a status callback and a share dialog's result to a screen.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * The callback follows the active session while the screen lives (added on create and resume,
 * removed on pause and destroy). An activity result goes first to the active session (the login
 * screen's answer, see Session). A tracked share call is answered by the activity result with
 * its request code: RESULT_CANCELED with the error extra goes to onError, anything else to
 * onComplete with the result's extras (see FacebookDialog).
 */
public class UiLifecycleHelper {

    private static final String PENDING_CALL_KEY = "com.facebook.UiLifecycleHelper.pendingCall";

    private final Session.StatusCallback callback;
    private FacebookDialog.PendingCall pendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            pendingCall = (FacebookDialog.PendingCall) savedInstanceState.getSerializable(PENDING_CALL_KEY);
        }
        Session.activeOrNewSession().addCallback(callback);
    }

    /** A session closed while the screen was paused keeps it, to tell it that state. */
    public void onResume() {
        Session session = Session.getActiveSession();
        (session != null ? session : Session.activeOrNewSession()).addCallback(callback);
    }

    public void onPause() {
        removeCallback();
    }

    public void onDestroy() {
        removeCallback();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(PENDING_CALL_KEY, pendingCall);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data,
            FacebookDialog.Callback dialogCallback) {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(requestCode, resultCode);
        }
        if (pendingCall == null || pendingCall.getRequestCode() != requestCode) {
            return;
        }
        FacebookDialog.PendingCall call = pendingCall;
        pendingCall = null;
        Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
        String error = extras.getString(FacebookDialog.EXTRA_ERROR);
        if (resultCode == Activity.RESULT_CANCELED && error != null) {
            dialogCallback.onError(call, new FacebookException(error), extras);
        } else {
            dialogCallback.onComplete(call, extras);
        }
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        this.pendingCall = pendingCall;
    }

    private void removeCallback() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(callback);
        }
    }
}
