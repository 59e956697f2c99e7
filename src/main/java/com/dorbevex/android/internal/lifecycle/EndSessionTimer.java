package com.dorbevex.android.internal.lifecycle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class handle the session end.
 */
class EndSessionTimer {

    /** The log tag **/
    private static final String TAG = "EndSessionTimer";

    /** The session manager **/
    private final SessionManager sessionManager;

    /** A timer **/
    private final Timer timer = new Timer(true);

    /** The session end task **/
    private SessionEndTask sessionEndTask;

    /**
     * The constructor of the session end timer.
     * @param sessionManager The session manager
     */
    EndSessionTimer(final SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * This method start the session end timer for a given delay.
     * @param delay The delay in seconds
     */
    void startSessionEndTimer(final int delay) {
        // Any earlier task reference is replaced without being cancelled, so only the latest task
        // can be cancelled afterwards.
        sessionEndTask = new SessionEndTask();
        // The delay is in seconds, so 30 becomes 30000 ms. A negative delay makes Timer throw, and
        // values above about 2,147,483 s overflow int.
        timer.schedule(sessionEndTask, delay * 1000);
    }

    /**
     * This method cancel the session end task.
     * @return A boolean indicating if the cancel is successful
     */
    boolean cancelSessionEndTimer() {
        // This returns false when no task was ever started, the task has already run, or it was
        // already cancelled.
        return sessionEndTask != null && sessionEndTask.cancel();
    }

    /**
     * This class handle the action to run when the end of a session is triggered.
     */
    private class SessionEndTask extends TimerTask {

        @Override
        public void run() {
            // This runs on the timer's daemon thread, not the main thread.
            sessionManager.triggerSessionEnd();
        }
    }
}
