/*
 * Turns the current row of a cursor returned by Database's queries into a log, session or campaign
 * object. Each column is found by name with getColumnIndex, so the query's projection must include
 * it; ALL_COLUMNS does, and column order does not matter. The caller positions the cursor on a row
 * and closes it afterwards, and these methods neither move nor close it.
 */
package com.dorbevex.android.internal.storage;

import android.database.Cursor;

import com.dorbevex.android.internal.object.FACampaign;
import com.dorbevex.android.internal.object.FALog;
import com.dorbevex.android.internal.object.FASession;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class StorageUtils {

    private static final String TAG = "StorageUtils";

    /**
     * The log date is rebuilt from the stored epoch milliseconds.
     */
    static FALog getLog(Cursor c) {
        FALog log = new FALog();

        long dateTs = c.getLong(c.getColumnIndex(Contracts.LogEntry.COLUMN_NAME_LOG_DATE));
        log.setDate(new Date(dateTs));

        String details = c.getString(c.getColumnIndex(Contracts.LogEntry.COLUMN_NAME_DETAILS));

        if (details != null) {
            // If details is a valid json, make it json otherwise set
            // it as a string because json is not mandatory at this
            // point.
            if (details.startsWith("{") && details.endsWith("}")) {
                try {
                    log.setDetails(new JSONObject(details));
                } catch (JSONException e) {
                    Ln.e(TAG, "error while deserializing detail :" + details, e);
                    // Text such as "{broken}" passes the brace check but fails to parse, so it is
                    // kept as a raw string and the log still loads. A JSON array like "[1]" never
                    // reaches the parser and stays a string as well.
                    log.setDetails(details);
                }
            } else {
                log.setDetails(details);
            }
        }

        log.setName(c.getString(c.getColumnIndex(Contracts.LogEntry.COLUMN_NAME_NAME)));
        log.setSessionDatabaseId(c.getLong(c.getColumnIndex(Contracts.LogEntry.COLUMN_NAME_SESSION_ID)));
        log.setType(c.getInt(c.getColumnIndex(Contracts.LogEntry.COLUMN_NAME_TYPE)));
        log.setUserId(c.getString(c.getColumnIndex(Contracts.LogEntry.COLUMN_NAME_USER_ID)));
        // Any positive stored value counts as sent; insertLog and markLogSent only ever write 0 or
        // 1.
        log.setSent(c.getInt(c.getColumnIndex(Contracts.LogEntry.COLUMN_NAME_SENT)) > 0);
        log.setDatabaseId(c.getLong(c.getColumnIndex(Contracts.LogEntry._ID)));
        return log;
    }

    /**
     * Neither id_date nor the session's logs are filled in here, and sessionId is null for rows
     * that have not received one yet.
     */
    static FASession getSession(Cursor c) {
        FASession session = new FASession();
        session.setDatabaseId(c.getLong(c.getColumnIndex(Contracts.SessionEntry._ID)));
        session.setStartDate(new Date(c.getLong(c.getColumnIndex(Contracts.SessionEntry.COLUMN_NAME_START_DATE))));
        session.setClosed(c.getInt(c.getColumnIndex(Contracts.SessionEntry.COLUMN_NAME_CLOSED)) > 0);
        session.setSessionId(c.getString(c.getColumnIndex(Contracts.SessionEntry.COLUMN_NAME_SESSION_ID)));
        return session;
    }

    static FACampaign getCampaign(Cursor c) {
        FACampaign campaign = new FACampaign();

        campaign.setDatabaseId(c.getInt(c.getColumnIndex(Contracts.CampaignEntry._ID)));
        campaign.setName(c.getString(c.getColumnIndex(Contracts.CampaignEntry.COLUMN_NAME_NAME)));
        campaign.setIdentifier(c.getString(c.getColumnIndex(Contracts.CampaignEntry.COLUMN_NAME_IDENTIFIER)));
        campaign.setStartDate(new Date(c.getLong(c.getColumnIndex(Contracts.CampaignEntry.COLUMN_NAME_START_DATE))));
        campaign.setEndDate(new Date(c.getLong(c.getColumnIndex(Contracts.CampaignEntry.COLUMN_NAME_END_DATE))));
        // Any positive value counts as viewed, matching the 1/0 that Android stores for the
        // boolean written by insertCampaign and updateCampaign.
        campaign.setAlreadyViewed(c.getInt(c.getColumnIndex(Contracts.CampaignEntry.COLUMN_NAME_ALREADY_VIEWED)) > 0);
        campaign.setContent(c.getString(c.getColumnIndex(Contracts.CampaignEntry.COLUMN_NAME_CONTENT)));
        campaign.setType(c.getInt(c.getColumnIndex(Contracts.CampaignEntry.COLUMN_NAME_TYPE)));

        return campaign;
    }
}
