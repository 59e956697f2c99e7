package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.object.FALog;
import com.dorbevex.android.internal.object.FASession;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* package */ class NetworkUtils {

    //  //////////////
    //  TAG
    //  //////////////
    private static final String TAG = "Utils";

    /**
     * Extract from FALog the required argument
     *
     * @param log the {@link FALog} to extract from.
     * @return the JSONObject containing merged properties
     */
    static JSONObject logToJSON(FALog log) {
        // Create the returned JSON object
        JSONObject json = new JSONObject();

        // Fill JSON
        try {
            // The date goes out as local time plus offset, through the shared DATE_FORMAT.
            json.put(Constants.JSON_LOG_DATE, getDateAndTimezone(log.getDate()));             // Log date
            json.put(Constants.JSON_LOG_TYPE, log.getType());                                   // Log type
            json.put(Constants.JSON_LOG_USER_ID, log.getUserId());                              // Log userId
            json.put(Constants.JSON_LOG_DETAILS, log.getDetails());                             // Log details
            json.put(Constants.JSON_LOG_NAME, log.getName());                                   // Log name
        } catch (JSONException e) {
            // On a failed put the partly filled object is still returned, so callers always get a
            // non-null object that may lack later keys.
            Ln.e(TAG, "Cannot create JSON of FALog", e);
        }

        return json;
    }

    /**
     * Extract from FASession the required arguments
     *
     * @param session the {@link com.dorbevex.android.internal.object.FASession} to extract from.
     * @return the JSONObject containing merged properties
     */
    static JSONObject sessionToJSON(FASession session) {
        // Create the returned JSON object
        JSONObject json = new JSONObject();

        // Fill JSON
        try {
            json.put(Constants.JSON_LOG_SESSION_ID, session.getSessionId());                        // Session id
            // Only logs not yet sent are included. A session with none still yields an entry with
            // an empty logs array.
            json.put(Constants.JSON_LOG_LOGS, logsToJSON(session.getNotSentLogs()));            // Logs from session
        } catch (JSONException e) {
            Ln.e(TAG, "Cannot create JSON of FASession", e);
        }

        return json;
    }

    /**
     * Extract from logs the required arguments
     *
     * @param logs the list of  {@link com.dorbevex.android.internal.object.FALog} to extract from.
     * @return the JSONArray containing logs
     */
    static JSONArray logsToJSON(List<FALog> logs) {
        // Fill JSON Array
        JSONArray jsonLogs = new JSONArray();
        // An empty list gives [], and a null list throws NullPointerException.
        for (FALog log : logs) {
            // Log in array
            jsonLogs.put(logToJSON(log));
        }

        return jsonLogs;
    }

    /**
     * Extract from session the required arguments
     *
     * @param sessions the list of {@link com.dorbevex.android.internal.object.FASession} to extract from.
     * @return the JSONArray containing sessions
     */
    static JSONArray sessionsToJSON(List<FASession> sessions) {
        // Fill JSON Array
        JSONArray jsonSessions = new JSONArray();
        // Sessions keep their list order in the array. Each entry carries only that session's
        // unsent logs.
        for (FASession session : sessions) {
            // Logs in array
            jsonSessions.put(sessionToJSON(session));
        }

        return jsonSessions;
    }

    /**
     * Return the formatted date in format :"yyyy-MM-dd'T'HH:mm:ss.SZ"
     *
     * @param date The {@code Date} object to format on string
     * @return the date (as String) formatted
     */
    static String getDateAndTimezone(Date date) {
        return Constants.DATE_FORMAT.format(date);
    }
}
