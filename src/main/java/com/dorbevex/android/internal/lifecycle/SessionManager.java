package com.dorbevex.android.internal.lifecycle;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.listener.ConnectivityReceiver;
import com.dorbevex.android.internal.listener.LocationReceiver;
import com.dorbevex.android.internal.logger.FALogger;
import com.dorbevex.android.internal.object.FALog;
import com.dorbevex.android.internal.object.FASession;
import com.dorbevex.android.internal.service.ApiRequest;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.List;

/**
 * This class manages the current session.
 */
public class SessionManager implements
        BackgroundCallback,
        LocationReceiver.LocationCallback,
        ConnectivityReceiver.ConnectivityCallback {

    /** The log tag **/
    private static final String TAG = "SessionManager";

    /** The current session user identifier **/
    private String currentSessionIdentifier;

    /** The logger **/
    private FALogger logger;

    /** A free logger, used to complete the logs of sessions being closed **/
    private FALogger freeLogger;

    /** A boolean indicating if the session is currently in foreground of the phone **/
    private boolean sessionActive = false;

    /** The end session timer **/
    private final EndSessionTimer endSessionTimer = new EndSessionTimer(this);

    /** The current session **/
    private FASession currentSession;

    /** The database **/
    private Database database;

    /** The application context **/
    private Context context;

    /** The request sender **/
    private ApiRequest request;

    /** The background monitor **/
    private BackgroundMonitor backgroundMonitor;

    /** The connectivity receiver **/
    private ConnectivityReceiver connectivityReceiver;

    /** The location receiver **/
    private LocationReceiver locationReceiver;

    /** The campaign identifier received in a push notication **/
    private String campaignId = null;

    /**
     * The constructor of the session manager.
     * @param context The application context
     * @param database The database
     * @param logger The logger
     * @param freeLogger A free logger
     * @param request The request sender
     */
    public SessionManager(final Context context,
                          final Database database,
                          final FALogger logger,
                          final FALogger freeLogger,
                          final ApiRequest request) {
        if (context == null) {
            throw new IllegalArgumentException("SessionManager - context cannot be null");
        }
        if (database == null) {
            throw new IllegalArgumentException("SessionManager - database cannot be null");
        }
        if (logger == null) {
            throw new IllegalArgumentException("SessionManager - logger cannot be null");
        }
        if (freeLogger == null) {
            throw new IllegalArgumentException("SessionManager - logger cannot be null");
        }
        if (request == null) {
            throw new IllegalArgumentException("SessionManager - request cannot be null");
        }

        this.database = database;
        this.logger = logger;
        this.context = context;
        this.request = request;
        this.freeLogger = freeLogger;
        // All fields are assigned before the monitor is created, because the monitor calls back
        // into this object.
        backgroundMonitor = new BackgroundMonitor(context, this);
        connectivityReceiver = new ConnectivityReceiver(this);
        locationReceiver = new LocationReceiver(context, this);
        // The stored identifier is restored before previous sessions are closed.
        setCurrentSessionIdentifier(Configuration.getCurrentIdentifier());

        // This closes sessions left open in the database. currentSession is still null at this
        // point, so no new session is started.
        closePreviousSessions();
    }

    /**
     * This method returns the current user identifier.
     * @return The user identifier
     */
    public String getCurrentSessionIdentifier() {
        return currentSessionIdentifier;
    }

    /**
     * This method assign the user identifier to the session manager.
     * @param userId The user identifier to assign
     */
    private void setCurrentSessionIdentifier(final String userId) {
        currentSessionIdentifier = userId;
        // The logger is always updated too, including with null when the user logs out.
        logger.updateSessionIdentifier(currentSessionIdentifier);
    }

    /**
     * This method unset the current session identifier.
     * @return A boolean indicating if the identifier is properly unset
     */
    public boolean unsetCurrentSessionIdentifier() {
        boolean isModified;
        // The session restarts only if one exists. The identifier is cleared before the old
        // session ends.
        if (currentSessionIdentifier != null) {
            setCurrentSessionIdentifier(null);
            isModified = true;
            if (currentSession != null) {
                Ln.d(TAG, "As a session where already started, start a new one");
                triggerSessionEnd();
                startNewSession();
            }
            Ln.d(TAG, "User is now unlogged");
        } else {
            isModified = false;
            Ln.d(TAG, "User was already unlogged");
        }
        return isModified;
    }

    /**
     * This method assigns the user identifier to the session manager.
     * @param userId The identifier of the user
     * @return A boolean indicating is the user identifier has been properly set
     */
    public boolean updateCurrentSessionIdentifier(final String userId) {
        boolean isModified;
        // A null or empty identifier changes nothing and returns false.
        if (userId != null && !TextUtils.isEmpty(userId)) {
            // Going from no identifier to one keeps the current session. Only a switch between two
            // different identifiers restarts it.
            if (currentSessionIdentifier == null) {
                Ln.d(TAG, "User is now logged with another identifier : " + userId);
                setCurrentSessionIdentifier(userId);
                isModified = true;
                Ln.d(TAG, "No previous identifier, continuing same session");
            } else if (!TextUtils.equals(currentSessionIdentifier, userId)) {
                Ln.d(TAG, "User is now logged with another identifier : " + userId);
                // The old session ends while the logger still holds the old identifier. The new
                // identifier is set before the next session starts. Before any session has
                // started, only the identifier changes.
                if (currentSession != null) {
                    Ln.d(TAG, "As a session where already started, start a new one");
                    triggerSessionEnd();
                }
                setCurrentSessionIdentifier(userId);
                isModified = true;
                if (currentSession != null) {
                    startNewSession();
                }
            } else {
                Ln.d(TAG, "UserId is same as previous, do nothing");
                isModified = false;
            }
        } else {
            Ln.e("DorbeVex", "UserId is null or empty, do nothing");
            isModified = false;
        }

        return isModified;
    }

    /**
     * This method returns the current session instance.
     * @return The current session
     */
    public FASession getCurrentSession() {
        return currentSession;
    }

    /**
     * This method end the current session.
     */
    void triggerSessionEnd() {
        // currentSession still points at the closed session until the next session starts.
        Ln.d(TAG, "triggerSessionEnd");
        closeCurrentSession();
    }

    /**
     * This method concerned the status of a session used to indicating that the device is in background.
     */
    private void setSessionUnactive() {
        sessionActive = false;
        // The delay comes from configuration in seconds. The session ends only if the app stays in
        // the background that long.
        int delay = Configuration.getMaximumBackgroundTimeWithinSession();
        Ln.d(TAG, "Launch endSessionTask with a delay of " + delay + "s");
        endSessionTimer.startSessionEndTimer(delay);
    }

    /**
     * This method concerned the status of a session used to indicating that the device is in foreground.
     */
    private void setSessionActive() {
        sessionActive = true;
        // If the pending end task was stopped, the same session continues. If there was no task,
        // or it had already fired and closed the session, a new session starts. For example, with
        // a delay of 30 s, returning after 10 s keeps the session, while returning after 40 s
        // starts a new one.
        boolean isTimerAlreadyLaunch = endSessionTimer.cancelSessionEndTimer();
        Ln.d(TAG, "Cancelling previous timer : " + isTimerAlreadyLaunch);
        if (!isTimerAlreadyLaunch) {
            startNewSession();
        }
    }

    /**
     * This method starts a new session.
     * This method will create a session object, store it in the database
     * and set it as the current session.
     */
    private void startNewSession() {
        Ln.d(TAG, "Starting a new session");
        String faid = Configuration.getDorbeVexId();
        FASession session = new FASession();
        session.setStartDate(new Date());
        session.setFaid(faid);
        // The database id is set on the session before it becomes current and is handed to the
        // logger.
        long databaseId = database.insertSession(session);
        session.setDatabaseId(databaseId);
        currentSession = session;
        logger.updateSession(session);
        logger.startSession();
        request.getSessionId(currentSession);
        checkCampaigns();
        // Receivers are registered per session and unregistered in closeCurrentSession.
        connectivityReceiver.register(context);
        locationReceiver.register();

        // A campaign id is consumed by the first session start after it is set. Closing a session
        // also clears it.
        if (campaignId != null) {
            Ln.d(TAG, "Application opened from push from campaign : " + campaignId);
            logger.logApplicationOpenedFromPushMessage(campaignId);
            campaignId = null;
        }

        Ln.d(TAG, "New current session : " + currentSession);
    }

    /**
     * This method closes the current session.
     * The receivers are unregistered and the database entry updated.
     */
    private void closeCurrentSession() {
        Ln.d(TAG, "Closing current session : " + currentSession);
        connectivityReceiver.unregister(context);
        locationReceiver.unregister();
        closeSession(currentSession);
        // A campaign id set during a session does not carry over to the next one.
        campaignId = null;
    }

    /**
     * This method closes all the previous sessions that are not closed.
     */
    private void closePreviousSessions() {
        Ln.d(TAG, "Closing all previous sessions");
        List<FASession> sessions = database.getSessions();
        // Null entries are logged and skipped.
        for (FASession session : sessions) {
            if (session != null) {
                if (!session.isClosed()) {
                    Ln.d(TAG, "closing session : " + session);
                    closeSession(session);
                } else {
                    Ln.d(TAG, "session already closed, do nothing :" + session);
                }
            } else {
                Ln.e(TAG, "Null session");
            }
        }
    }

    /**
     * This method closes a session.
     * The session duration and end date are updated.
     * @param session The session to close
     */
    private void closeSession(final FASession session) {
        // Missing logs are completed before the session is marked closed.
        updateDurationAndEndDateAndUpdateLogs(session);
        session.setClosed(true);
        int nbRowsUpdated = database.markSessionClosed(session);
        // If no row was updated, the in-memory flag is reverted so it matches the unchanged
        // database row.
        if (nbRowsUpdated <= 0) {
            Ln.e(TAG, "Failed to close session " + session.getSessionId() + " : " + nbRowsUpdated);
            session.setClosed(false);
        }
    }

    /**
     * This method print all the sessions in the database..
     */
    private void printSessions() {
        Ln.d(TAG, database.getSessions().toString());
    }

    /**
     * This method is used to update a session properly.
     * If the session is not properly closed, the method will attempt create the logs.
     * @param session The session to update
     */
    private void updateDurationAndEndDateAndUpdateLogs(final FASession session) {
        List<FALog> logs = database.getLogsForSession(session);
        session.setLogs(logs);
        // Sessions that already have both an end log and a duration log are left untouched.
        if (!session.hasEndSessionLog() || !session.hasSessionDurationLog()) {
            session.updateDurationAndEndDate();
            // The free logger is pointed at the closing session, so the main logger keeps its
            // current session.
            freeLogger.updateSession(session);

            if (!session.hasEndSessionLog()) {
                freeLogger.endSession();
            }

            if (!session.hasSessionDurationLog()) {
                freeLogger.logSessionDuration();
            }
        }
    }

    /**
     * Tell the SDK that the app has been sent in Background
     */
    void appGoesBackground() {
        // The background event is logged on every call, even when the session is already inactive.
        logger.enterBackground();

        if (sessionActive) {
            Ln.d(TAG, "*** Session goes unactive ***");
            setSessionUnactive();
        }
    }

    /**
     * Tell the SDK that the app is coming back from background
     */
    void appGoesForeground() {
        // Activating first means that, when a new session is started, the foreground event is
        // logged into it.
        if (!sessionActive) {
            Ln.d(TAG, "*** Session goes active ***");
            setSessionActive();
        }
        logger.enterForeground();
    }

    @Override
    public void updateAppState(final BackgroundCallback.State state) {
        // Any state other than BACKGROUND is handled as foreground.
        if (state == State.BACKGROUND) {
            appGoesBackground();
        } else {
            appGoesForeground();
        }
    }

    @Override
    public void connectivityUpdate(final ConnectivityReceiver.Type type) {
        logger.connectionStatusChanged(ConnectivityReceiver.getNameForType(type));
    }

    @Override
    public void locationUpdate(Location location) {
        // Locations are logged only when authorised. The receiver stays registered either way.
        if (Configuration.getSendLocationAuthorization()) {
            logger.log(location);
        }
    }

    /**
     * This method will get the campaigns from the server.
     */
    private void checkCampaigns() {
        request.getCampaigns();
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(final String campaignId) {
        this.campaignId = campaignId;
    }

    public boolean isCurrentStateForeground() {
        // This reads the monitor's cached state, which stays BACKGROUND until the first FOREGROUND
        // report.
        return backgroundMonitor.getCurrentState().equals(BackgroundCallback.State.FOREGROUND);
    }
}
