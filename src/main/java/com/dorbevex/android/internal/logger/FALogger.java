package com.dorbevex.android.internal.logger;

import android.location.Location;
import android.text.TextUtils;

import com.dorbevex.android.internal.object.FALog;
import com.dorbevex.android.internal.object.FASession;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds FALog rows and inserts them into the database. A log is dropped, with only a console
 * message, when there is no session, when it is too large, or when its name is empty.
 */
public class FALogger {

    private static final String TAG = "FALogger";

    /**
     * Limit on the combined byte length of name plus details text. The check is strictly
     * less-than, so exactly 60000 bytes is rejected.
     */
    static final int MAX_LOG_NAME_PLUS_DETAIL_BYTES = 60000;
    private Database database;
    private FASession session;
    private String userId;

    public FALogger(Database database) {
        if (database == null) {
            throw new IllegalArgumentException(TAG + " - database cannot be null");
        }
        this.database = database;
    }

    public void updateSessionIdentifier(String sessionIdentifier) {
        // Affects only logs written from now on. Use currentSessionIdentifierUpdated to also
        // rewrite stored rows.
        this.userId = sessionIdentifier;
    }

    public void updateSession(FASession analyticsSession) {
        this.session = analyticsSession;
    }

    public void currentSessionIdentifierUpdated(String newValue, FASession current) {
        userId = newValue;
        session = current;
        // Also rewrites the user id of logs already stored for this session.
        database.updateLogUserIdForSession(userId, session);
    }

    // ------------------------------------ QUICK QUERIES ------------------------------- //


    /**
     * Logs a crash log,
     * <p/>
     * Name : FALogNameCrash
     * <p/>
     * Type: FALogTypeLogSystem
     */
    public void logCrash(Map details) {
        logSystem(Name.ERROR_CRASH, details);
    }

    /**
     * Logs a session duration
     * <p/>
     * Name : FALogNameSessionDuration
     * <p/>
     * Type: FALogTypeLogSystem
     */
    public void logSessionDuration() {
        // Needs a non-null session, otherwise NullPointerException, unlike log, which quietly
        // drops entries.
        logSystem(Name.SYSTEM_DURATION_SESSION, Integer.toString(session.getDuration()));
    }

    /**
     * Logs a dismiss of a classic campaign
     * <p/>
     * Details(exemple) : {"campaignId" : "buttonId"}
     * <p/>
     * Name : FALogNameDismissedClassicCampaign
     * <p/>
     * Type: FALogTypeLogAutomatic
     */
    public void logDismissClassicCampaign(String campaignId, String buttonId) {
        logAutomatic(Name.AUTO_DISMIS_CLASSIC_CAMPAIGN,
                campaignAndButtonToMap(campaignId, buttonId));
    }

    /**
     * Logs a dismiss of a conversation campaign which interrupted the global experience
     * <p/>
     * Details(exemple) : {"campaignId" : "buttonId"}
     * <p/>
     * Name : FALogNameDismissedConversationCampaignGlobal
     * <p/>
     * Type: FALogTypeLogAutomatic
     */
    public void logDismissConversationCampaignGlobal(String campaignId, String buttonId) {
        logAutomatic(Name.AUTO_DISMIS_CONVER_CAMPAIGN_GLOBAL,
                campaignAndButtonToMap(campaignId, buttonId));
    }

    /**
     * Logs a dismiss of a conversation campaign which only interrupted a positive experience
     * <p/>
     * Details(exemple) : {"campaignId" : "buttonId"}
     * <p/>
     * Name : FALogNameDismissedConversationCampaignPos
     * <p/>
     * Type: FALogTypeLogAutomatic
     */
    public void logDismissConversationCampaignPos(String campaignId, String buttonId) {
        logAutomatic(Name.AUTO_DISMIS_CONVER_CAMPAIGN_POS,
                campaignAndButtonToMap(campaignId, buttonId));
    }

    /**
     * Logs a dismiss of a conversation campaign which only interrupted a negative experience
     * <p/>
     * Details(exemple) : {"campaignId" : "buttonId"}
     * <p/>
     * Name : FALogNameDismissedConversationCampaignNeg
     * <p/>
     * Type: FALogTypeLogAutomatic
     */
    public void logDismissConversationCampaignNeg(String campaignId, String buttonId) {
        logAutomatic(Name.AUTO_DISMIS_CONVER_CAMPAIGN_NEG,
                campaignAndButtonToMap(campaignId, buttonId));
    }

    /**
     * Map the campaign and button (String) to a Map so it's easier to JSONise
     */
    private Map campaignAndButtonToMap(String campaignId, String buttonId) {
        // One entry: campaignId is the key and the second argument is the value, e.g. ("12", "ok")
        // gives {"12":"ok"}.
        Map map = new HashMap<String, String>();
        map.put(campaignId, buttonId);
        return map;
    }

    /**
     * Logs the display of a richCampaign
     * <p/>
     * Details(exemple) : {"campaignId" : "method"}
     * <p/>
     * Name : FALogNameDisplayedConversationRichCampaign
     * <p/>
     * Type: FALogTypeLogAutomatic
     */
    public void logDisplayConversationRichCampaign(String campaignId, String richName) {
        logAutomatic(Name.AUTO_DISPLAYED_RICH_CAMPAIGN,
                campaignAndButtonToMap(campaignId, richName));
    }

    /**
     * When the application is opened from a notification, Log it
     * <p/>
     * Details : The notification identifier
     * <p/>
     * Name : FALogNameApplicationOpenedFromPushMessage
     * <p/>
     * Type : FALogTypeLogAutomatic
     */
    public void logApplicationOpenedFromPushMessage(String notif) {
        logAutomatic(Name.AUTO_OPEN_FROM_NOTIFICATION, notif);
    }

    /**
     * Log remote notification received
     * <p/>
     * Details : the notification json
     * <p/>
     * Name : FALogNameReceivedRemoteNotification
     * <p/>
     * Type : FALogTypeLogAutomatic
     */
    public void logReceivedRemoteNotification(String details) {
        logAutomatic(Name.AUTO_RECEIVE_REMOTE_NOTIFICATION, details);
    }

    /**
     * Logs remove of a user attribute
     * <p/>
     * Details(exemple) : {"key" : "value"}
     * <p/>
     * Name : FALogNameRemoveUserAttribute
     * <p/>
     * Type: FALogTypeLogSystem
     */
    public void removeUserAttribute(String key, String value) {
        // Both key and value must be non-null and non-empty; otherwise only an error is printed
        // and nothing is stored.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            String json = getJsonMap(key, value);
            if (json != null) {
                logSystem(Name.SYSTEM_REMOVE_USER_ATTRIBUTE, json);
            }
        } else {
            Ln.e("DorbeVex", "ERROR : key or value is null or empty, this should not happen, this log will not be saved. \nKey : " + key +
                    "\nValue : " + value);
        }
    }

    /**
     * Logs creation of a user attribute
     * <p/>
     * Details(exemple) : {"key" : "value"}
     * <p/>
     * Name : FALogNameSetUserAttribute
     * <p/>
     * Type: FALogTypeLogSystem
     */
    public void setUserAttribute(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            String json = getJsonMap(key, value);
            if (json != null) {
                logSystem(Name.SYSTEM_SET_USER_ATTRIBUTE, json);
            }
        } else {
            Ln.e("DorbeVex", "ERROR : key or value is null or empty, this should not happen, this log will not be saved. \nKey : " + key +
                    "\nValue : " + value);
        }
    }

    /**
     * Logs creation of AgeRange
     * <p/>
     * Details(exemple) : {"FAUserAttributeAgeRange" : "15 20"}
     * <p/>
     * Name : FALogNameSetUserAttribute
     * <p/>
     * Type: FALogTypeLogSystem
     */
    public void setUserAgeRange(int age, int range) {
        // Zero is accepted. For example, age 15 and range 20 store {"FAUserAttributeAgeRange":"15
        // 20"} under the set-attribute name.
        if (age < 0 || range < 0) {
            Ln.e("DorbeVex", "ERROR : age or range is negative, this should not happen, this " +
                    "log will not be saved. \nAge : " + age + "\nRange : " + range);
        } else {
            String value = age + " " + range;
            setUserAttribute(Name.SYSTEM_SET_USER_ATTRIBUTE_AGE_RANGE, value);
        }
    }

    /**
     * Logs creation of user attribute
     * <p/>
     * Details(exemple) : {"key" : "value"}
     * <p/>
     * Name : FALogNameAddUserAttribute
     * <p/>
     * Type: FALogTypeLogSystem
     */
    public void addUserAttribute(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            String json = getJsonMap(key, value);
            if (json != null) {
                logSystem(Name.SYSTEM_ADD_USER_ATTRIBUTE, json);
            }
        } else {
            Ln.e("DorbeVex", "ERROR : key or value is null or empty, this should not happen, this log will not be saved. \nKey : " + key +
                    "\nValue : " + value);
        }
    }

    /**
     * Log connection status changed
     */
    public void connectionStatusChanged(String details) {
        logAutomatic(Name.AUTO_CONNECTION_STATUS, details);
    }

    /**
     * Log enter foreground state
     */
    public void enterForeground() {
        logAutomatic(Name.AUTO_ENTER_FOREGROUND);
    }

    /**
     * Log enter background state
     */
    public void enterBackground() {
        logAutomatic(Name.AUTO_ENTER_BACKGROUND);
    }

    /**
     * Logs a start of a session
     * <p/>
     * Details(exemple) : N/A
     * <p/>
     * Name : FALogNameStartSession
     * <p/>
     * Type: FALogTypeLogSystem
     */
    public void startSession() {
        logSystem(Name.SYSTEM_START_SESSION);
    }

    // Type 0 is a system log
    public void endSession() {
        // Dated with the session end date rather than now. Needs a non-null session.
        log(FALog.Type.SYSTEM, Name.SYSTEM_END_SESSION, null, session.getEndDate());
    }

    public void log(Location newLocation) {
        // Coordinates are joined with a comma, e.g. 48.85 and 2.35 give "48.85,2.35". newLocation
        // must be non-null.
        String details = newLocation.getLatitude() + "," + newLocation.getLongitude();
        logAutomatic(Name.AUTO_LOCATION, details);
    }

    /**
     * Logs an error
     * <p/>
     * Details(exemple) : N/A
     * <p/>
     * Name : String
     * <p/>
     * Location: N/A
     * <p/>
     * Type: FALogTypeLogError
     */
    public void logError(String name) {
        logError(name, null);
    }

    /**
     * Logs an error, with an object
     * <p/>
     * Details(exemple) : String, Map
     * <p/>
     * Name : String
     * <p/>
     * Location: N/A
     * <p/>
     * Type: FALogTypeLogError
     */
    public void logError(String name, Object details) {
        // Type codes: 0 system, 1 error, 2 event, 3 automatic.
        log(FALog.Type.ERROR, name, details);
    }

    /**
     * Logs an event
     * <p/>
     * Details(exemple) : N/A
     * <p/>
     * Name : String
     * <p/>
     * Location: N/A
     * <p/>
     * Type: FALogTypeLogEvent
     */
    public void logEvent(String name) {
        logEvent(name, null);
    }

    /**
     * Logs an event, with an object
     * <p/>
     * Details(exemple) : String
     * <p/>
     * Name : String
     * <p/>
     * Location: N/A
     * <p/>
     * Type: FALogTypeLogEvent
     */
    public void logEvent(String name, Object details) {
        log(FALog.Type.CUSTOM, name, details);
    }

    /**
     * Logs a system entry
     * <p/>
     * Details(exemple) : N/A
     * <p/>
     * Name : String
     * <p/>
     * Location: N/A
     * <p/>
     * Type: FALogTypeLogSystem
     */
    public void logSystem(String name) {
        logSystem(name, null);
    }

    /**
     * Logs a system entry, with an object
     * <p/>
     * Details(exemple) : String, Map
     * <p/>
     * Name : String
     * <p/>
     * Location: N/A
     * <p/>
     * Type: FALogTypeLogSystem
     */
    public void logSystem(String name, Object details) {
        log(FALog.Type.SYSTEM, name, details);
    }

    /**
     * Logs an automatic entry
     * <p/>
     * Details(exemple) : N/A
     * <p/>
     * Name : String
     * <p/>
     * Location: N/A
     * <p/>
     * Type: FALogTypeLogAutomatic
     */
    public void logAutomatic(String name) {
        logAutomatic(name, null);
    }

    /**
     * Logs an automatic entry, with an object
     * <p/>
     * Details(exemple) : MAP
     * <p/>
     * Name : String
     * <p/>
     * Location: N/A
     * <p/>
     * Type: FALogTypeLogAutomatic
     */
    public void logAutomatic(String name, Object details) {
        log(FALog.Type.AUTOMATIC, name, details);
    }

    // ------------------------------------ BASE AND CUSTOM FUNCTIONS ------------------------------- //

    private void log(int type, String name, Object details) {
        // Only null, String or Map details are accepted. Any other type is dropped with an error.
        // The date is taken here, at call time.
        if (details == null || details instanceof String) {
            this.log(type, name, (String) details, new Date());
        } else if (details instanceof Map) {
            // A Map becomes a JSONObject, so the size check measures its JSON text.
            this.log(type, name, new JSONObject((Map) details), new Date());
        } else {
            Ln.e(TAG, "Invalid type received for log details : " + details + " => " + details.getClass());
        }
    }

    private boolean isValidSize(String name, Object details) {
        int nameAndDetailSize = 0;
        if (name != null) {
            // getBytes uses the default charset, so a non-ASCII character can count as more than
            // one byte, e.g. "é" is 2 bytes in UTF-8.
            nameAndDetailSize += name.getBytes().length;
        }
        if (details != null) {
            nameAndDetailSize += details.toString().getBytes().length;
        }
        return nameAndDetailSize < MAX_LOG_NAME_PLUS_DETAIL_BYTES;
    }

    /**
     * Writes a log to the database
     */

    private void log(int type, String name, Object details, Date date) {
        // No session, doing nothing
        if (session == null) {
            // Logs sent before updateSession, or after session is set to null, are lost.
            Ln.d(TAG, "No active session");
        } else if (!isValidSize(name, details)) {
            Ln.e("DorbeVex", "ERROR : This log is too big, name + details exceed current SDK limit : " + MAX_LOG_NAME_PLUS_DETAIL_BYTES + " Bytes \nName : " + name + "\nDetails : " + details);
        } else if (TextUtils.isEmpty(name)) {
            Ln.e("DorbeVex", "ERROR : This log has a null or empty name, this should not happen, this log will not be saved.\nName : " + name);
        } else {
            // Generating the log to insert in the database
            FALog log = new FALog();
            log.setDate(date);
            log.setDetails(details);
            log.setName(name);
            log.setType(type);
            // userId stays null until one of the identifier setters is called.
            log.setUserId(userId);

            // Always true here, because a null session was handled above.
            if (session != null) {
                log.setSessionDatabaseId(session.getDatabaseId());
            }
            Ln.d(TAG, log.toString());

            // Writing that to the database
            database.insertLog(log);
        }
    }

    /**
     * Builds a JSON string from a single key/value pair
     */
    private String getJsonMap(String key, String value) {
        JSONObject object = new JSONObject();
        try {
            object.put(key, value);
        } catch (JSONException e) {
            Ln.e(TAG, "Cannot construct JSON Object", e);
            // A null return makes the callers skip the log.
            return null;
        }
        return object.toString();
    }

    /**
     * Create a log when the user set his opt in/out
     */
    public void logUserSendLogOpt(boolean logState) {
        // true records an opt-in and false records an opt-out.
        if (logState) {
            logAutomatic(Name.AUTO_USER_OPTED_IN);
        } else {
            logAutomatic(Name.AUTO_USER_OPTED_OUT);
        }
    }
}
