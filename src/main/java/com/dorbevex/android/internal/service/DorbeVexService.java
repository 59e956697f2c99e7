/*
 * Runs background work on one HandlerThread. Clients send Messages through the Messenger returned
 * by onBind, and FollowAppHandler turns each what code into a call to the matching method. All
 * messages pass through that single looper, so session-id requests, log flushes, campaign fetches
 * and token sends run one at a time and off the main thread. The static builders produce these
 * messages for both the client proxy and RequestScheduler, which posts work back to the same
 * Messenger on its flush timer and when connectivity returns. Database holds the sessions, logs
 * and campaigns these steps share.
 */
package com.dorbevex.android.internal.service;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.campaigns.CampaignManager;
import com.dorbevex.android.internal.logger.FALogger;
import com.dorbevex.android.internal.object.FACampaign;
import com.dorbevex.android.internal.object.FALog;
import com.dorbevex.android.internal.object.FASession;
import com.dorbevex.android.internal.push.TokenRetriever;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.util.List;

import org.json.JSONException;

public class DorbeVexService extends Service {

    public static final String EXTRA_SESSION_DATABASE_ID = "SESSION_DATABASE_ID";

    public static final String EXTRA_TOKEN = "TOKEN";
    public static final String EXTRA_OPTIN = "OPTIN";
    private static final String THREAD_NAME = "DorbeVexServiceThread";
    private static final String TAG = "DorbeVexService";
    private static final int MSG_GET_SESSION_ID = 1;
    private static final int MSG_FLUSH_LOGS = 3;
    private static final int MSG_CHECK_CAMPAIGN = 4;
    private static final int MSG_SEND_NOTIFICATION_TOKEN = 5;
    private static final int MSG_REGISTER_GCM = 6;
    private static final int MSG_UPDATE_CAMPAIGNS = 7;

    private Database database;
    private Messenger messenger;
    private RequestScheduler requestScheduler;

    static Message buildGetSessionIdMessage(long sessionDatabaseId) {
        Ln.d(TAG, "buildGetSessionIdMessage(" + sessionDatabaseId + ")");
        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_SESSION_DATABASE_ID, sessionDatabaseId);
        return buildMessage(MSG_GET_SESSION_ID, bundle);
    }

    static Message buildSendSessionsMessage() {
        Ln.d(TAG, "buildSendSessionsMessage()");
        return buildMessage(MSG_FLUSH_LOGS, null);
    }

    static Message buildCheckCampaignMessage() {
        Ln.d(TAG, "buildCheckCampaignMessage()");
        return buildMessage(MSG_CHECK_CAMPAIGN, null);
    }

    static Message buildUpdateCampaignsMessage() {
        Ln.d(TAG, "buildUpdateCampaignsMessage()");
        return buildMessage(MSG_UPDATE_CAMPAIGNS, null);
    }

    static Message buildSendNotificationTokenMessage(String token, boolean optIn) {
        Ln.d(TAG, "buildSendNotificationTokenMessage(" + token + ", " + optIn + ")");
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TOKEN, token);
        bundle.putBoolean(EXTRA_OPTIN, optIn);
        return buildMessage(MSG_SEND_NOTIFICATION_TOKEN, bundle);
    }

    static Message buildRegisterGcmMessage() {
        Ln.d(TAG, "buildRegisterGcmMessage()");
        return buildMessage(MSG_REGISTER_GCM, null);
    }

    /**
     * The what code selects the handler branch. Branches for codes built with a null bundle never
     * read any extras.
     */
    private static Message buildMessage(int what, Bundle bundle) {
        Message msg = new Message();
        msg.what = what;
        msg.setData(bundle);
        return msg;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        database = new Database(getApplicationContext());
        // A dedicated HandlerThread gives the Messenger its own looper. Blocking network calls in
        // the handler therefore never run on the main thread, and queued messages are handled
        // strictly one after another.
        HandlerThread thread = new HandlerThread(THREAD_NAME);
        thread.start();
        Looper serviceLooper = thread.getLooper();
        messenger = new Messenger(new FollowAppHandler(serviceLooper));
        FALogger logger = new FALogger(database);
        // Built last because it needs the Messenger to post its timed flushes and replayed
        // messages back to this service.
        requestScheduler = new RequestScheduler(getApplicationContext(), database, messenger, logger);
    }

    /**
     * Returns true only when the scheduler returned an id and the database update touched at least
     * one row. A null id means the scheduler has already queued a retry for the next connectivity
     * change.
     */
    boolean getNewSessionIdAndUpdateSession(long sessionDatabaseId) {
        Ln.d(TAG, "getNewSessionIdAndUpdateSession(" + sessionDatabaseId + ")");
        boolean updated = false;
        String sessionId = requestScheduler.getSessionId(sessionDatabaseId);
        Ln.d(TAG, "New Session Id is : " + sessionId);
        if (sessionId != null) {
            Ln.d(TAG, "new session id received for " + sessionDatabaseId + " : " + sessionId);
            if (database.setSessionId(sessionDatabaseId, sessionId) > 0) {
                updated = true;
            }
        } else {
            Ln.d(TAG, "No session id for session " + sessionDatabaseId);
        }
        return updated;
    }

    /**
     * When log sending is not authorized, this returns without doing anything.
     */
    void flushLogs() {
        if (isSendLogsRefused()) {
            return;
        }

        // Missing ids are requested first, with one call per session. A failure here only queues a
        // retry and does not stop the flush.
        List<FASession> sessionsWithoutSessionId = database.getSessionsWithoutSessionId();
        for (FASession session : sessionsWithoutSessionId) {
            getNewSessionIdAndUpdateSession(session.getDatabaseId());
        }
        // Gets only the sessions whose upload succeeded, each holding the logs that were in the
        // upload, so only those logs are marked. An offline or failed upload returns an empty
        // list, and nothing is marked.
        List<FASession> sessions = requestScheduler.sendSessions();
        for (FASession session : sessions) {
            List<FALog> notSentLogs = session.getNotSentLogs();
            for (FALog log : notSentLogs) {
                database.markLogSent(log);
            }
        }
        deleteAllSentAndClosedSessions();
    }

    /**
     * Reloads each closed session's full log list from the database. It deletes the session only
     * when it has logs and none of them is unsent. Example: 3 logs all sent gives a delete, and 3
     * logs with 1 unsent keeps the session. A closed session with no logs is kept.
     */
    private void deleteAllSentAndClosedSessions() {
        List<FASession> sessions = database.getSessions();
        for(FASession session : sessions) {
            if(session.isClosed()) {
                List<FALog> logsForSession = database.getLogsForSession(session);
                session.setLogs(logsForSession);
                List<FALog> notSentLogs = session.getNotSentLogs();
                if(notSentLogs.size() == 0 && session.getLogs().size() > 0) {
                    database.deleteSessionAndLogs(session);
                    Ln.d(TAG, "Deleted session and logs : " + session );
                }
            }
        }
    }

    void sendNotificationToken(String newToken, boolean optIn) {
        Ln.d(TAG, "sendNotificationToken(" + newToken + " , optIn : " + optIn + ")");
        String currentToken = Configuration.getDeviceToken();
        Ln.d(TAG, "Current device token equals : " + TextUtils.equals(newToken, currentToken));
        Ln.d(TAG, "Current device token sent : " + Configuration.isDeviceTokenSend());
        Ln.d(TAG, "Current optin != optin : " + (Configuration.getPushAuthorization() != optIn));

        // Skips the network only when all three hold: the token equals the saved one, it was
        // already sent, and the saved push authorization equals optIn. Example: same token,
        // already sent, saved authorization true, optIn false leads to a request. A JSONException
        // is logged and the method returns.
        if (!(TextUtils.equals(newToken, currentToken) && Configuration.isDeviceTokenSend() &&
                Configuration.getPushAuthorization() == optIn)) {
            try {
                requestScheduler.sendNotificationToken(newToken, optIn);
            } catch (JSONException e) {
                Ln.e(TAG, "Impossible to send notification token", e);
            }
        }
    }

    void registerGcm() {
        TokenRetriever tokenRetriever = new TokenRetriever(getApplicationContext(), Configuration.getGcmSenderId());
        // Sends only when the retriever reports success. The new token is always sent with opt-in
        // true.
        if (tokenRetriever.retrieveToken()) {
            String token = tokenRetriever.getRegistrationId();
            sendNotificationToken(token, true);
        }
    }

    /**
     * broadcastUpdate separates the check message, which notifies listeners, from the update
     * message, which does not. campaigns stays null when the scheduler is offline, has no
     * subdomain, or throws JSONException. Each of these cases only logs that no campaigns came
     * back.
     */
    void checkCampaign(boolean broadcastUpdate) {
        List<FACampaign> campaigns = null;
        try {
            campaigns = requestScheduler.getCampaigns();
        } catch (JSONException e) {
            Ln.e(TAG, "Exception while doing Campaigns request", e);
        }
        if (campaigns == null || campaigns.size() == 0) {
            Ln.d(TAG, "No Campaigns returned by API");
        } else {
            for (FACampaign campaign : campaigns) {
                // Each campaign is inserted on its own. A duplicate rejected by a constraint is
                // logged and the rest still go in, and a negative return is logged as an error
                // without stopping the loop.
                try {
                    if(database.insertCampaign(campaign) < 0) {
                        Log.e(TAG, "An error occurred while inserting : " + campaign.toString());
                    }
                } catch (SQLiteConstraintException e) {
                    Ln.d(TAG, "Campaign already exists in db : " + campaign.getIdentifier());
                }
            }

            // The broadcast goes out whenever the API returned at least one campaign, even if
            // every insert was a duplicate.
            if (broadcastUpdate) {
                Ln.d(TAG, "send broadcast campaigns updated");
                getApplicationContext().sendBroadcast(new Intent(CampaignManager.CAMPAIGNS_UPDATED));
            }
        }
    }

    private boolean isSendLogsRefused() {
        return !Configuration.getSendLogAuthorization();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    class FollowAppHandler extends Handler {

        FollowAppHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_SESSION_ID:
                    // Reads the extra under the same key the builder used. A message without it
                    // yields 0 from getLong.
                    long databaseId = msg.getData().getLong(EXTRA_SESSION_DATABASE_ID);
                    getNewSessionIdAndUpdateSession(databaseId);
                    break;

                case MSG_FLUSH_LOGS:
                    flushLogs();
                    break;

                case MSG_CHECK_CAMPAIGN:
                    checkCampaign(true);
                    break;

                case MSG_SEND_NOTIFICATION_TOKEN:
                    String token = msg.getData().getString(EXTRA_TOKEN);
                    boolean optin = msg.getData().getBoolean(EXTRA_OPTIN);
                    sendNotificationToken(token, optin);
                    break;

                case MSG_REGISTER_GCM:
                    registerGcm();
                    break;
                    
                case MSG_UPDATE_CAMPAIGNS:
                    checkCampaign(false);
                    break;
                    
                // Codes this service does not build fall through to the base Handler.
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
