/*
 * Makes every network request for the service. Each call first makes sure a URL subdomain is
 * known, fetching it when it is missing or stale. It then fills the subdomain into a URL template
 * from Configuration and calls RequestManager. Work that fails becomes a service Message again,
 * which is either posted to the service Messenger at once or held in a list until
 * ConnectivityReceiver reports WIFI or WWAN, when the whole list is posted. A Timer posts a
 * flush-logs message every 10 s, so the upload itself still runs on the service's handler thread.
 */
package com.dorbevex.android.internal.service;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.listener.ConnectivityReceiver;
import com.dorbevex.android.internal.logger.FALogger;
import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.object.FACampaign;
import com.dorbevex.android.internal.object.FALog;
import com.dorbevex.android.internal.object.FASession;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Performs the network calls for DorbeVexService on the service's thread. Work that cannot run
 * offline is queued and replayed on the next WIFI or WWAN connectivity change.
 */
class RequestScheduler implements ConnectivityReceiver.ConnectivityCallback {

    private static final String TAG = "RequestScheduler";

    /**
     * In milliseconds. The timer first runs 10 s after construction and then every 10 s.
     */
    private static final int LOGS_FLUSH_INTERVAL = 10000;

    /**
     * Upper bound on the bytes of sessions plus logs in one upload, as measured by RequestManager.
     * A payload must stay strictly below it.
     */
    private static final int MAX_NB_OF_BYTES_TO_SEND_ON_EACH_REQUEST = 65000;

    // send at most 100 not sent logs per session on each request
    private static final int MAX_NB_OF_LOGS_TO_SEND_ON_EACH_REQUEST = 100;

    // fetch the subdomain again once more than this many closed sessions are waiting
    private static final int MAX_NB_OF_QUEUED_SESSIONS_BEFORE_GET_SUBDOMAIN_AGAIN = 3;

    // minimum delay between two subdomain fetches while closed sessions are waiting to be flushed
    private static final long MIN_TIME_IN_MILLIS_BEFORE_FETCH_DOMAIN_AGAIN = 30 * 1000;

    /**
     * Messages waiting for connectivity. Every add and every drain is synchronized on this list.
     */
    private final List<Message> messages = new ArrayList<Message>();

    private ConnectivityReceiver connectivityReceiver;

    private Context context;

    private Database database;

    private Messenger service;

    /**
     * Null until first fetched. A null or empty value makes the next request fetch it again.
     */
    private String urlDomain = null;

    /**
     * Time of the last subdomain fetch attempt, whether it succeeded or not, in epoch
     * milliseconds.
     */
    private long lastDomainFetchTime = 0;

    private Timer timer;

    private RequestManager requestManager;

    public RequestScheduler(Context context, Database database, Messenger service, FALogger logger) {

        if (context == null) {
            throw new IllegalArgumentException("RequestScheduler - context cannot be null");
        }

        if (service == null) {
            throw new IllegalArgumentException("RequestScheduler - service cannot be null");
        }

        this.context = context.getApplicationContext();
        this.service = service;
        this.database = database;
        this.connectivityReceiver = new ConnectivityReceiver(this);
        this.connectivityReceiver.register(this.context);
        this.requestManager = new RequestManager();
        // Configuration is initialized before the timer starts, so the first flush and every
        // request can read its values.
        Configuration.init(this.context, logger);

        timer = new Timer("FALogFlusher");
        // The task only posts a message. flushLogs then runs on the service's handler thread, not
        // on the timer thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                triggerSendSessions();
            }
        }, LOGS_FLUSH_INTERVAL, LOGS_FLUSH_INTERVAL);
    }

    /**
     * Returns false when offline or when no non-empty subdomain can be obtained.
     * lastDomainFetchTime is updated on each fetch, so the 30 s window counts from the last fetch.
     */
    private boolean isDomainAvailable(String faid) {
        boolean success = false;
        if (!isConnectivityAvailable()) {
            Ln.d(TAG, "No connectivity !");
        } else {
            // get the url subdomain if it is missing or due for a refresh
            if (needToGetUrlSubdomain()) {
                Ln.d(TAG, "Need to retrieve the subdomain");
                URL url = getUrl(Configuration.getSubdomainUrl());
                urlDomain = requestManager.getUrlSubdomain(faid, url);
                // Stamped after every attempt, so a failed fetch also delays the next stale-count
                // refetch by 30 s. A null or empty result still triggers a fetch on the next call,
                // because that check comes first.
                lastDomainFetchTime = System.currentTimeMillis();
            }
            if (urlDomain != null && !urlDomain.isEmpty()) {
                success = true;
            }
        }

        return success;
    }

    /**
     * Fetch when no subdomain is held, or when more than 3 closed sessions are waiting and over 30
     * s have passed since the last fetch. Example: 4 closed sessions with the last fetch 31 s ago
     * gives a fetch. With 3 sessions there is no fetch, whatever the age.
     */
    private boolean needToGetUrlSubdomain() {
        return TextUtils.isEmpty(urlDomain) ||
                (database.countClosedSessions() > MAX_NB_OF_QUEUED_SESSIONS_BEFORE_GET_SUBDOMAIN_AGAIN &&
                        (System.currentTimeMillis() - lastDomainFetchTime) > MIN_TIME_IN_MILLIS_BEFORE_FETCH_DOMAIN_AGAIN);
    }

    public String getSessionId(long sessionDatabaseId) {
        String sessionId = null;
        String faid = Configuration.getDorbeVexId();
        if (isDomainAvailable(faid)) {
            URL url = getUrl(Configuration.getSessionIdUrl());
            String configuration = RequestManager.getJsonConfiguration();
            sessionId = requestManager.getSessionId(faid, url, configuration);
        }

        // A failure is always queued, not posted. The retry waits for the next WIFI or WWAN change
        // even if the device is online and only the server call failed.
        if (sessionId == null) {
            Ln.d(TAG, "getNewSessionId did not succeed");
            Message message = DorbeVexService.buildGetSessionIdMessage(sessionDatabaseId);
            scheduleMessage(message);
        }
        else {
            // A successful session-id call is the point at which a token that was saved but failed
            // to send gets another try.
            sendTokenIfSavedButNotSend();
        }
        return sessionId;
    }

    private void sendTokenIfSavedButNotSend() {
        if(!TextUtils.isEmpty(Configuration.getDeviceToken()) && !Configuration.isDeviceTokenSend()) {
            scheduleSendNotificationToken(Configuration.getDeviceToken(), Configuration.getPushAuthorization());
        }

    }

    private void scheduleSendNotificationToken(final String token, final boolean pushAuthorizationFlag) {
        Ln.d(TAG, "Check if Notification Token should be resent");
        Message message = DorbeVexService.buildSendNotificationTokenMessage(token, pushAuthorizationFlag);
        sendOrScheduleMessage(message);
    }

    private void triggerSendSessions() {
        Message message = DorbeVexService.buildSendSessionsMessage();
        sendMessage(message);
    }

    public List<FASession> sendSessions() {
        // When offline, returns an empty list without touching the subdomain or the database.
        return isConnectivityAvailable() ? executeSendLogsRequest() : new ArrayList<FASession>();
    }

    private List<FASession> executeSendLogsRequest() {
        String faid = Configuration.getDorbeVexId();
        boolean success = false;
        List<FASession> sessions = null;
        if (isDomainAvailable(faid)) {
            URL url = getUrl(Configuration.getSendLogsUrl());
            sessions = getCleanedLogSessionToSend();
            success = requestManager.sendLogsToServer(faid, url, sessions);
        }

        // On failure the built sessions are dropped. The caller then marks nothing as sent, and
        // the same logs are picked again on the next flush.
        if (success) {
            return sessions;
        }
        else {
            return new ArrayList<FASession>();
        }
    }

    /**
     * Packs greedily. Sessions are taken in database order, each with up to 100 unsent logs, and a
     * log is added only if the bytes already chosen plus this session plus the log stay under
     * 65000. A log that does not fit is skipped, but smaller later logs can still go in. Example:
     * with 60000 chosen and a session of 1000, a 5000-byte log makes 66000 and is skipped, while a
     * following 2000-byte log makes 63000 and is added.
     */
    private List<FASession> getCleanedLogSessionToSend() {
        Ln.d(TAG, "retrieve cleaned sessions to send");
        List<FASession> sessions = database.getSessions();
        List<FASession> cleanSessions = new ArrayList<FASession>();

        for (FASession session : sessions) {
            // Recomputed on each pass from the sessions already accepted, including their trimmed
            // log lists.
            int totalNbOfBytes = RequestManager.getSessionsByteSize(cleanSessions);
            List<FALog> logsForSession = database.getNotSentLogsForSession(session, MAX_NB_OF_LOGS_TO_SEND_ON_EACH_REQUEST);
            int nbOfBytesForSession = RequestManager.getSessionByteSize(session);

            List<FALog> cleanLogs = new ArrayList<FALog>();

            for (FALog log : logsForSession) {
                int nbOfBytesForLog = RequestManager.getLogByteSize(log);
                if (totalNbOfBytes + nbOfBytesForSession + nbOfBytesForLog < MAX_NB_OF_BYTES_TO_SEND_ON_EACH_REQUEST) {
                    cleanLogs.add(log);
                    nbOfBytesForSession += nbOfBytesForLog;
                }
            }
            // A session with no log that fits is left out of the upload entirely.
            if (cleanLogs.size() > 0) {
                session.setLogs(cleanLogs);
                cleanSessions.add(session);
            }
        }

        Ln.d(TAG, "found sessions to send : " + cleanSessions.toString());
        return cleanSessions;
    }

    public boolean sendNotificationToken(String token, boolean pushAuthorizationFlag) throws JSONException {
        return sendTokenToServerAndSave(token, pushAuthorizationFlag);
    }

    /**
     * The token is saved before the attempt, and the sent flag then records the result. A failed
     * send leaves a saved, unsent token, which sendTokenIfSavedButNotSend retries after the next
     * successful session-id call.
     */
    private boolean sendTokenToServerAndSave(String token, boolean pushAuthorizationFlag) throws JSONException {
        Configuration.setDeviceToken(token);
        boolean result = sendTokenToServer(token, pushAuthorizationFlag);
        Configuration.setDeviceTokenSend(result);
        return result;
    }

    private boolean sendTokenToServer(String token, boolean pushAuthorizationFlag) throws JSONException {
        boolean success = false;
        String faid = Configuration.getDorbeVexId();
        String deviceId = Configuration.getDeviceId();
        String bundleId = Configuration.getBundleId();
        if (isDomainAvailable(faid)) {
            URL url = getUrl(Configuration.getNotificationsUrl());
            success = requestManager.sendNotificationToken(faid, url, deviceId, token, bundleId, pushAuthorizationFlag);
        }

        return success;
    }

    public List<FACampaign> getCampaigns() throws JSONException {
        List<FACampaign> campaigns = null;
        String faid = Configuration.getDorbeVexId();
        String deviceId = Configuration.getDeviceId();
        String lang = Configuration.getLang();
        String bundleId = Configuration.getBundleId();
        if (isDomainAvailable(faid)) {
            URL url = getUrl(Configuration.getCampaignsUrl());
            campaigns = requestManager.getCampaigns(faid, url, deviceId, lang, bundleId);
        }
        return campaigns;
    }

    private URL getUrl(String pUrlModel) {
        URL url = null;
        // String.format puts urlDomain into the template. A result that does not parse logs an
        // error and returns null.
        String correctUrl = String.format(pUrlModel, urlDomain);
        try {
            url = new URL(correctUrl);
        } catch (MalformedURLException e) {
            Ln.e(TAG, "Cannot generate url", e);
        }
        return url;
    }

    /**
     * When online, the message goes straight to the service's queue. When offline, it waits for
     * connectivity.
     */
    private void sendOrScheduleMessage(Message message) {
        if (isConnectivityAvailable()) {
            sendMessage(message);
        } else {
            scheduleMessage(message);
        }
    }

    private void scheduleMessage(Message message) {
        Ln.d(TAG, "Request is scheduled for next connectivity time");
        synchronized (messages) {
            messages.add(message);
        }
    }

    /**
     * Posting only adds the message to the service's handler queue. A RemoteException is logged
     * and the message is dropped.
     */
    private void sendMessage(Message message) {
        try {
            service.send(message);
        } catch (RemoteException e) {
            Ln.e(TAG, "Error while sending message after schedule", e);
        }
    }

    private boolean isConnectivityAvailable() {
        return connectivityReceiver.isNativeNetworkAvailable(context);
    }

    @Override
    public void connectivityUpdate(ConnectivityReceiver.Type type) {
        Ln.d(TAG, "Connectivity change : " + ConnectivityReceiver.getNameForType(type));
        // Only WIFI or WWAN counts as connected. Any other type leaves the queue as it is.
        if (type == ConnectivityReceiver.Type.WIFI ||
                type == ConnectivityReceiver.Type.WWAN) {
            Ln.d(TAG, "Connectivity seems Ok, process every message in the queue");
            processAllScheduledMessages();
        } else {
            Ln.d(TAG, "Still no connectivity");
        }
    }

    /**
     * Each held message is posted in the order it was queued. The list is cleared under the same
     * lock, so nothing can be added between the posting and the clear.
     */
    private void processAllScheduledMessages() {
        synchronized (messages) {
            for (Message message : messages) {
                sendMessage(message);
            }
            messages.clear();
        }
    }
}
