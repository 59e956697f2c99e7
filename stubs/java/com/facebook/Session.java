// Stand-in for the Facebook SDK's Session: sign-in with the account that the host passes in system properties.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in account is the system property {@code fb.user} = "id|first|last|email"
 * (e.g. "1001|Ana|Lima|ana@example.com"); its friends are {@code fb.friends} =
 * "id|first|last" entries separated by ';' (see Request). Opening the active session moves it
 * to OPENING and starts, for result, the login screen (action {@link #LOGIN_ACTION}, request code
 * {@link #LOGIN_REQUEST_CODE}), which covers the app as on a device; the host plays it: RESULT_OK
 * when fb.user is set, else RESULT_CANCELED. Its result, handed on by UiLifecycleHelper, makes
 * the session OPENED, or CLOSED_LOGIN_FAILED with a FacebookException. Each state change is
 * posted to the session's status callbacks.
 */
public class Session {

    public static final String USER_PROPERTY = "fb.user";
    public static final String LOGIN_ACTION = "com.facebook.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 0xfb;

    private static Session activeSession;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * The active session, or a new one when there is none or it is closed. A new session keeps
     * the callbacks of the one it replaces, as lifecycle helpers follow the active session.
     */
    static Session activeOrNewSession() {
        if (activeSession == null || activeSession.state.isClosed()) {
            Session session = new Session();
            if (activeSession != null) {
                session.callbacks.addAll(activeSession.callbacks);
            }
            activeSession = session;
        }
        return activeSession;
    }

    /**
     * Starts the login screen through the fragment when there is one (its result then comes back
     * to that fragment), else through the activity. An already open session tells its callbacks
     * again.
     */
    public static Session openActiveSession(Activity activity, Fragment fragment,
            boolean allowLoginUI, StatusCallback callback) {
        final Session session = activeOrNewSession();
        if (callback != null) {
            session.addCallback(callback);
        }
        if (session.state == SessionState.CREATED) {
            session.setState(SessionState.OPENING, null);
            Intent login = new Intent(LOGIN_ACTION);
            if (fragment != null) {
                fragment.startActivityForResult(login, LOGIN_REQUEST_CODE);
            } else {
                activity.startActivityForResult(login, LOGIN_REQUEST_CODE);
            }
        } else if (session.isOpened()) {
            session.setState(SessionState.OPENED, null);
        }
        return session;
    }

    /** The login screen's answer (see UiLifecycleHelper.onActivityResult). */
    void onActivityResult(int requestCode, int resultCode) {
        if (state != SessionState.OPENING || requestCode != LOGIN_REQUEST_CODE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            setState(SessionState.OPENED, null);
        } else {
            setState(SessionState.CLOSED_LOGIN_FAILED,
                    new FacebookException("No Facebook account on this device"));
        }
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public void closeAndClearTokenInformation() {
        if (!state.isClosed()) {
            setState(SessionState.CLOSED, null);
        }
    }

    public void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void setState(final SessionState newState, final Exception exception) {
        state = newState;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
                callback.call(this, newState, exception);
            }
        });
    }
}
