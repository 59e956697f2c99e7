/*
 * Stores sessions, the logs recorded in them, and campaigns in one SQLite database managed by the
 * nested SQLiteOpenHelper. A session row is inserted with only its start date, gets a session id
 * later through setSessionId or updateSession, and is then marked closed. Logs point to their
 * session by its local _ID, are flagged once sent, and are removed together with a closed session
 * by deleteSessionAndLogs. Campaigns are unique by identifier and are later filtered by date
 * window and viewed flag. Every method gets the database from the helper and closes its cursor
 * before returning, and any change of schema version drops and rebuilds all tables.
 */
package com.dorbevex.android.internal.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorbevex.android.internal.object.FACampaign;
import com.dorbevex.android.internal.object.FALog;
import com.dorbevex.android.internal.object.FASession;
import com.dorbevex.android.internal.utils.Ln;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Database {

    private static final String TAG = "Database";
    private static final String CREATE_TABLE = "CREATE TABLE ";
    private static final String COMMA_SEP = ",";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String TEXT_TYPE = " TEXT";
    private static final String DEFAULT = " DEFAULT";
    private static final String PRIMARY_KEY = " PRIMARY KEY";
    private static final String NOT_NULL = " NOT NULL";
    /**
     * With this clause a second row carrying an existing campaign identifier is rejected, and
     * insertCampaign then receives -1.
     */
    private static final String UNIQUE = " UNIQUE ON CONFLICT FAIL";

    /**
     * session_id is nullable because rows are created before an id is known; getSessions and
     * getSessionsWithoutSessionId split the table on exactly this column.
     */
    private static final String CREATE_SESSIONS_TABLE = CREATE_TABLE + Contracts.SessionEntry.TABLE_NAME + "(" +
            Contracts.SessionEntry._ID + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
            Contracts.SessionEntry.COLUMN_NAME_SESSION_ID + TEXT_TYPE + COMMA_SEP +
            Contracts.SessionEntry.COLUMN_NAME_START_DATE + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
            Contracts.SessionEntry.COLUMN_NAME_ID_DATE + INTEGER_TYPE + COMMA_SEP +
            Contracts.SessionEntry.COLUMN_NAME_CLOSED + INTEGER_TYPE +
            ")" +
            ";";

    /**
     * session_id is a plain integer with no foreign key, so deleting a session removes none of its
     * logs; deleteSessionAndLogs deletes them explicitly.
     */
    private static final String CREATE_LOGS_TABLE = CREATE_TABLE + Contracts.LogEntry.TABLE_NAME + "(" +
            Contracts.LogEntry._ID + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
            Contracts.LogEntry.COLUMN_NAME_SESSION_ID + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
            Contracts.LogEntry.COLUMN_NAME_TYPE + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
            Contracts.LogEntry.COLUMN_NAME_DETAILS + TEXT_TYPE + COMMA_SEP +
            Contracts.LogEntry.COLUMN_NAME_NAME + TEXT_TYPE + NOT_NULL + COMMA_SEP +
            Contracts.LogEntry.COLUMN_NAME_USER_ID + TEXT_TYPE  + COMMA_SEP +
            Contracts.LogEntry.COLUMN_NAME_LOG_DATE + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
            Contracts.LogEntry.COLUMN_NAME_SENT + INTEGER_TYPE + NOT_NULL +
            ")" +
            ";";

    private static final String CREATE_CAMPAIGNS_TABLE = CREATE_TABLE + Contracts.CampaignEntry.TABLE_NAME + "(" +
            Contracts.CampaignEntry._ID + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
            Contracts.CampaignEntry.COLUMN_NAME_IDENTIFIER + TEXT_TYPE + UNIQUE + COMMA_SEP +
            Contracts.CampaignEntry.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
            Contracts.CampaignEntry.COLUMN_NAME_START_DATE + INTEGER_TYPE + COMMA_SEP +
            Contracts.CampaignEntry.COLUMN_NAME_END_DATE + INTEGER_TYPE + COMMA_SEP +
            Contracts.CampaignEntry.COLUMN_NAME_TYPE + INTEGER_TYPE + COMMA_SEP +
            Contracts.CampaignEntry.COLUMN_NAME_CONTENT + TEXT_TYPE + COMMA_SEP +
            Contracts.CampaignEntry.COLUMN_NAME_ALREADY_VIEWED + INTEGER_TYPE + NOT_NULL +
            ")" +
            ";";

    private static final String DATABASE_NAME = "faagent";
    /**
     * Any change to this number, up or down, reaches handleMigration and wipes every stored
     * session, log and campaign.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * SQLiteOpenHelper opens the database on the first getWritableDatabase call and returns the
     * same open instance afterwards.
     */
    private DatabaseHelper helper;

    /**
     * A null context is rejected here because the helper opens lazily, and the error would
     * otherwise only surface at the first query.
     */
    public Database(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        helper = new DatabaseHelper(context);
    }

    /**
     * Writes only the start date and the closed flag, leaving session_id and id_date NULL. Returns
     * the new row id, or -1 if SQLite rejects the insert, for example when the start date is
     * missing, since that column is NOT NULL.
     */
    public long insertSession(FASession session) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(Contracts.SessionEntry.COLUMN_NAME_START_DATE, session.getStartDate().getTime());
        values.put(Contracts.SessionEntry.COLUMN_NAME_CLOSED, session.isClosed() ? 1 : 0);

        return db.insert(Contracts.SessionEntry.TABLE_NAME, null, values);
    }

    /**
     * Writes only the session id, and only when it is non-empty: else nothing is written and 0 is
     * returned. The row is matched by its local _ID.
     */
    public int updateSession(FASession session) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(session.getSessionId())) {
            values.put(Contracts.SessionEntry.COLUMN_NAME_SESSION_ID, session.getSessionId());
        } else {
            return 0;
        }

        String selection = Contracts.SessionEntry._ID + "=?";
        String[] selectionArgs = {String.valueOf(session.getDatabaseId())};
        // Unlike setSessionId, this leaves id_date unchanged.
        return db.update(Contracts.SessionEntry.TABLE_NAME, values, selection,
                selectionArgs);
    }

    /**
     * Also saves a known session id so that closing the row persists it; an empty id leaves the
     * stored column as it was instead of clearing it. Returns 0 or 1, because _ID is the primary
     * key.
     */
    public int markSessionClosed(FASession session) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(session.getSessionId())) {
            values.put(Contracts.SessionEntry.COLUMN_NAME_SESSION_ID, session.getSessionId());
        }
        values.put(Contracts.SessionEntry.COLUMN_NAME_CLOSED, 1);
        String selection = Contracts.SessionEntry._ID + "=?";
        String[] selectionArgs = {String.valueOf(session.getDatabaseId())};
        return db.update(Contracts.SessionEntry.TABLE_NAME, values, selection,
                selectionArgs);
    }

    /**
     * A null name, or a null date or details object, fails here or in SQLite: name is NOT NULL,
     * and getDate() is dereferenced. Details are stored as their toString() text, which
     * StorageUtils.getLog parses back into a JSONObject when it is braced. Null details stay NULL.
     */
    public long insertLog(FALog log) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(Contracts.LogEntry.COLUMN_NAME_TYPE, log.getType());
        values.put(Contracts.LogEntry.COLUMN_NAME_NAME, log.getName());
        values.put(Contracts.LogEntry.COLUMN_NAME_LOG_DATE, log.getDate().getTime());
        values.put(Contracts.LogEntry.COLUMN_NAME_SESSION_ID, log.getSessionDatabaseId());
        if (log.getDetails() != null) {
            values.put(Contracts.LogEntry.COLUMN_NAME_DETAILS, log.getDetails().toString());
        }

        values.put(Contracts.LogEntry.COLUMN_NAME_USER_ID, log.getUserId());
        values.put(Contracts.LogEntry.COLUMN_NAME_SENT, log.isSent() ? 1 : 0);

        return db.insert(Contracts.LogEntry.TABLE_NAME, null, values);
    }

    /**
     * Overwrites the user id on every log of the session, including logs already sent.
     */
    public int updateLogUserIdForSession(String userId, FASession session) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(Contracts.LogEntry.COLUMN_NAME_USER_ID, userId);

        String selection = Contracts.LogEntry.COLUMN_NAME_SESSION_ID + "=?";
        String[] selectionArgs = {String.valueOf(session.getDatabaseId())};
        return db.update(Contracts.LogEntry.TABLE_NAME, values, selection,
                selectionArgs);
    }

    /**
     * Matches the single row by its local _ID; a log never inserted matches nothing, and the call
     * returns 0.
     */
    public int markLogSent(FALog log) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(Contracts.LogEntry.COLUMN_NAME_SENT, 1);

        String selection = Contracts.LogEntry._ID + "=?";
        String[] selectionArgs = {String.valueOf(log.getDatabaseId())};
        return db.update(Contracts.LogEntry.TABLE_NAME, values, selection, selectionArgs);
    }

    /**
     * Ascending _ID gives insertion order; a session with no logs yields an empty list, not null.
     */
    public List<FALog> getLogsForSession(FASession session) {
        List<FALog> logs = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();

        String selection = Contracts.LogEntry.COLUMN_NAME_SESSION_ID + "=?";
        String[] selectionArgs = {String.valueOf(session.getDatabaseId())};
        String order = Contracts.LogEntry._ID + " ASC";
        Cursor c = db.query(Contracts.LogEntry.TABLE_NAME, Contracts.LogEntry.ALL_COLUMNS,
                selection, selectionArgs, null, null, order);

        while (c.moveToNext()) {
            logs.add(StorageUtils.getLog(c));
        }

        c.close();

        return logs;
    }

    /**
     * The limit is applied while reading the cursor, not in SQL, so every unsent row of the
     * session is fetched first. For example, 5 unsent logs with limit 3 return the three with the
     * smallest _ID, and a limit of 0 or less returns an empty list.
     */
    public List<FALog> getNotSentLogsForSession(FASession session, int limit) {
        List<FALog> logs = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();

        String selection = Contracts.LogEntry.COLUMN_NAME_SENT + "=? AND " + Contracts.LogEntry.COLUMN_NAME_SESSION_ID + "=?";
        String[] selectionArgs = {Integer.toString(0), String.valueOf(session.getDatabaseId())};
        String order = Contracts.LogEntry._ID + " ASC";
        Cursor c = db.query(Contracts.LogEntry.TABLE_NAME, Contracts.LogEntry.ALL_COLUMNS,
                selection, selectionArgs, null, null, order);

        int i = 0;
        // moveToNext runs before the limit test, so the cursor steps one row past the last one
        // read; it is closed right after, so this has no effect.
        while (c.moveToNext() && i < limit) {
            logs.add(StorageUtils.getLog(c));
            ++i;
        }

        c.close();

        return logs;
    }

    /**
     * Returns only sessions that already have a non-empty session id, newest row first; their logs
     * are not loaded.
     */
    public List<FASession> getSessions() {
        SQLiteDatabase db = helper.getWritableDatabase();

        String selection = Contracts.SessionEntry.COLUMN_NAME_SESSION_ID + " IS NOT NULL AND " + Contracts.SessionEntry.COLUMN_NAME_SESSION_ID + " != ''";
        String order = Contracts.SessionEntry._ID + " DESC";

        Cursor c = db.query(Contracts.SessionEntry.TABLE_NAME, Contracts.SessionEntry.ALL_COLUMNS, selection, null, null, null, order);

        List<FASession> sessions = getSessionListFromCursor(c);

        c.close();

        return sessions;
    }

    public List<FASession> getSessionsWithoutSessionId() {
        SQLiteDatabase db = helper.getWritableDatabase();

        // IS NULL is needed alongside = '' because a comparison with NULL never matches, and rows
        // from insertSession hold NULL.
        String selection = "(" + Contracts.SessionEntry.COLUMN_NAME_SESSION_ID + " IS NULL OR " + Contracts.SessionEntry.COLUMN_NAME_SESSION_ID + " = '' )";
        String[] selectionArgs = {};
        String order = Contracts.SessionEntry._ID + " DESC";

        Cursor c = db.query(Contracts.SessionEntry.TABLE_NAME, Contracts.SessionEntry.ALL_COLUMNS, selection,
                selectionArgs, null, null, order);

        List<FASession> sessions = getSessionListFromCursor(c);
        c.close();

        return sessions;
    }

    /**
     * Counts by fetching every closed row and reading the cursor size, so the cost grows with the
     * number of closed sessions.
     */
    public int countClosedSessions() {
        SQLiteDatabase db = helper.getWritableDatabase();

        String selection = Contracts.SessionEntry.COLUMN_NAME_CLOSED + "=?";

        String[] selectionArgs = {Integer.toString(1)};

        Cursor c = db.query(Contracts.SessionEntry.TABLE_NAME, Contracts.SessionEntry.ALL_COLUMNS,
                selection, selectionArgs, null, null, null);
        int nbExpiredSessions = c.getCount();
        c.close();
        return nbExpiredSessions;
    }

    private List<FASession> getSessionListFromCursor(Cursor c) {
        List<FASession> sessions = new ArrayList<>();
        while (c.moveToNext()) {
            sessions.add(StorageUtils.getSession(c));
        }
        return sessions;
    }

    /**
     * Returns null when no row has this _ID.
     */
    public FASession getSession(long sessionDatabaseId) {
        FASession session = null;
        SQLiteDatabase db = helper.getWritableDatabase();

        String selection = Contracts.SessionEntry._ID + "=?";
        String[] selectionArgs = {String.valueOf(sessionDatabaseId)};

        Cursor c = db.query(Contracts.SessionEntry.TABLE_NAME, Contracts.SessionEntry.ALL_COLUMNS, selection, selectionArgs, null, null, null);
        if (c.moveToFirst()) {
            session = StorageUtils.getSession(c);
        }
        c.close();
        return session;
    }

    /**
     * Stamps id_date with the current time in epoch milliseconds. Unlike updateSession, it writes
     * sessionId even when it is empty.
     */
    public int setSessionId(long sessionDatabaseId, String sessionId) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(Contracts.SessionEntry.COLUMN_NAME_SESSION_ID, sessionId);
        values.put(Contracts.SessionEntry.COLUMN_NAME_ID_DATE, new Date().getTime());

        String selection = Contracts.SessionEntry._ID + "=?";
        String[] selectionArgs = {String.valueOf(sessionDatabaseId)};

        return db.update(Contracts.SessionEntry.TABLE_NAME, values,
                selection, selectionArgs);
    }

    /**
     * The result of deleting the session is ignored, so the return value only reflects the log
     * deletions. The logs are deleted even when the session row stays, for instance because it is
     * not closed. The logs come from session.getLogs() and are not queried, so a session read by
     * getSessions carries none unless the caller filled them, and then true is returned.
     */
    public boolean deleteSessionAndLogs(FASession session) {
        deleteSession(session);
        return deleteLogs(session.getLogs());
    }

    boolean deleteSession(FASession session) {
        SQLiteDatabase db = helper.getWritableDatabase();

        // The closed=1 condition means an open session is never deleted, and false is returned for
        // it.
        String whereClause = Contracts.SessionEntry._ID + "=? AND " + Contracts.SessionEntry.COLUMN_NAME_CLOSED + "=1";
        String[] whereArgs = {String.valueOf(session.getDatabaseId())};

        int nbDeleted = db.delete(Contracts.SessionEntry.TABLE_NAME, whereClause, whereArgs);
        return nbDeleted > 0;
    }

    /**
     * Deletes one row per log and returns false if any log id matched no row. A null or empty list
     * returns true. The deletions are not wrapped in a transaction, so earlier ones stay if a
     * later one fails.
     */
    boolean deleteLogs(List<FALog> logs) {
        boolean success = true;
        if (logs != null) {
            SQLiteDatabase db = helper.getWritableDatabase();

            String whereClause = Contracts.LogEntry._ID + "=?";
            for (FALog log : logs) {
                String[] whereArgs = {Long.toString(log.getDatabaseId())};

                int nbDeleted = db.delete(Contracts.LogEntry.TABLE_NAME, whereClause, whereArgs);
                success &= nbDeleted > 0;
            }
        }
        return success;
    }

    /**
     * already_viewed always starts false, which Android stores as 0; getCurrentCampaigns depends
     * on that when it tests =0. Both dates must be non-null.
     */
    public long insertCampaign(FACampaign campaign) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(Contracts.CampaignEntry.COLUMN_NAME_IDENTIFIER, campaign.getIdentifier());
        values.put(Contracts.CampaignEntry.COLUMN_NAME_NAME, campaign.getName());
        values.put(Contracts.CampaignEntry.COLUMN_NAME_START_DATE, campaign.getStartDate().getTime());
        values.put(Contracts.CampaignEntry.COLUMN_NAME_END_DATE, campaign.getEndDate().getTime());
        values.put(Contracts.CampaignEntry.COLUMN_NAME_TYPE, campaign.getType());
        values.put(Contracts.CampaignEntry.COLUMN_NAME_CONTENT, campaign.getContent());
        values.put(Contracts.CampaignEntry.COLUMN_NAME_ALREADY_VIEWED, false);

        // CONFLICT_ROLLBACK overrides the column's FAIL clause: a duplicate identifier aborts the
        // insert, rolls back any enclosing transaction, and makes this return -1.
        return db.insertWithOnConflict(Contracts.CampaignEntry.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_ROLLBACK);
    }

    /**
     * Only the viewed flag is written, so other changed fields on the campaign are not saved.
     */
    public int updateCampaign(FACampaign campaign) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(Contracts.CampaignEntry.COLUMN_NAME_ALREADY_VIEWED, campaign.isAlreadyViewed());

        String selection = Contracts.CampaignEntry._ID + "=?";
        String[] selectionArgs = {String.valueOf(campaign.getDatabaseId())};

        return db.update(Contracts.CampaignEntry.TABLE_NAME, values, selection, selectionArgs);
    }

    /**
     * identifier is UNIQUE, so at most one row matches; null is returned when none does.
     */
    public FACampaign getCampaign(String id) {
        FACampaign campaign = null;
        SQLiteDatabase db = helper.getWritableDatabase();

        String selection = Contracts.CampaignEntry.COLUMN_NAME_IDENTIFIER + " = ?";
        String[] selectionArgs = {id};

        Cursor c = db.query(Contracts.CampaignEntry.TABLE_NAME, Contracts.CampaignEntry.ALL_COLUMNS, selection, selectionArgs, null, null, null);

        if (c.moveToFirst()) {
            campaign = StorageUtils.getCampaign(c);
        } else {
            Ln.d(TAG, "Cannot retrieve campaign : " + id);
        }

        c.close();

        return campaign;
    }

    /**
     * The window is inclusive on both ends. For start 1000 and end 2000, a now of 1500 or 2000
     * includes the campaign and 2001 excludes it. The time is bound as text, and SQLite converts
     * it to a number before comparing it with the INTEGER columns. Viewed campaigns are dropped,
     * and the newest row comes first.
     */
    public List<FACampaign> getCurrentCampaigns() {
        SQLiteDatabase db = helper.getWritableDatabase();

        String selection = Contracts.CampaignEntry.COLUMN_NAME_START_DATE + " <= ? AND "
                + Contracts.CampaignEntry.COLUMN_NAME_END_DATE + " >= ? AND " + Contracts.CampaignEntry.COLUMN_NAME_ALREADY_VIEWED + "=0";

        String time = Long.toString(new Date().getTime());
        String[] selectionArgs = {time, time};
        String order = Contracts.CampaignEntry._ID + " DESC";

        Cursor c = db.query(Contracts.CampaignEntry.TABLE_NAME, Contracts.CampaignEntry.ALL_COLUMNS, selection, selectionArgs, null, null, order);

        List<FACampaign> campaigns = getCampaignListFromCursor(c);

        c.close();

        return campaigns;
    }

    public FACampaign getCampaign(long id) {
        FACampaign fa = null;

        SQLiteDatabase db = helper.getWritableDatabase();

        // == is SQLite equality, the same as =; because _ID is unique, the DESC order has no
        // effect.
        String selection = Contracts.CampaignEntry._ID + " == ?";
        String arg = Long.toString(id);

        String[] selectionArgs = {arg};
        String order = Contracts.CampaignEntry._ID + " DESC";

        Cursor c = db.query(Contracts.CampaignEntry.TABLE_NAME, Contracts.CampaignEntry.ALL_COLUMNS, selection, selectionArgs, null, null, order);

        if (c.moveToFirst()) {
            fa = StorageUtils.getCampaign(c);
        }

        c.close();
        return fa;
    }

    private List<FACampaign> getCampaignListFromCursor(Cursor cursor) {
        List<FACampaign> campaigns = new ArrayList<>();
        while (cursor.moveToNext()) {
            campaigns.add(StorageUtils.getCampaign(cursor));
        }
        return campaigns;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_SESSIONS_TABLE);
            db.execSQL(CREATE_LOGS_TABLE);
            db.execSQL(CREATE_CAMPAIGNS_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            handleMigration(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            handleMigration(db);
        }

        /**
         * The drops must come first, because the CREATE TABLE statements have no IF NOT EXISTS and
         * would fail on an existing table.
         */
        private void handleMigration(SQLiteDatabase db) {
            deleteTables(db);
            onCreate(db);
        }

        private void deleteTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Contracts.SessionEntry.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + Contracts.LogEntry.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + Contracts.CampaignEntry.TABLE_NAME);
        }
    }

}
