/*
 * Names the three SQLite tables (campaigns, sessions, logs) and their columns as constants. Each
 * nested class inherits the _ID row-id column from BaseColumns and exposes ALL_COLUMNS as the
 * projection for full-row queries. Database builds its CREATE TABLE statements and queries from
 * these names, and StorageUtils reads cursor columns by the same names, so renaming a constant
 * changes the schema and the readers together.
 */
package com.dorbevex.android.internal.storage;

import android.provider.BaseColumns;

class Contracts {

    /**
     * Private so the class only serves as a holder for the nested constant classes.
     */
    private Contracts() {
    }

    abstract static class CampaignEntry implements BaseColumns {
        public static final String TABLE_NAME = "campaigns";
        public static final String COLUMN_NAME_IDENTIFIER = "identifier";
        public static final String COLUMN_NAME_NAME = "name";
        /**
         * Both dates are stored as epoch milliseconds, which is what lets getCurrentCampaigns
         * compare them against the current time.
         */
        public static final String COLUMN_NAME_START_DATE = "start_date";
        public static final String COLUMN_NAME_END_DATE = "end_date";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_CONTENT = "content";
        public static final String COLUMN_NAME_ALREADY_VIEWED = "already_viewed";

        /**
         * Order here does not have to match the table definition, because StorageUtils looks up
         * every column by name with getColumnIndex.
         */
        public static final String[] ALL_COLUMNS = new String[]{_ID, COLUMN_NAME_IDENTIFIER, COLUMN_NAME_NAME, COLUMN_NAME_START_DATE, COLUMN_NAME_END_DATE, COLUMN_NAME_TYPE, COLUMN_NAME_CONTENT, COLUMN_NAME_ALREADY_VIEWED};
    }

    abstract static class SessionEntry implements BaseColumns {
        public static final String TABLE_NAME = "sessions";
        public static final String COLUMN_NAME_SESSION_ID = "session_id";
        public static final String COLUMN_NAME_START_DATE = "start_date";
        /**
         * Written with the current time by setSessionId, but StorageUtils.getSession never reads
         * it back.
         */
        public static final String COLUMN_NAME_ID_DATE = "id_date";
        public static final String COLUMN_NAME_CLOSED = "closed";

        public static final String[] ALL_COLUMNS = new String[]{_ID,
                COLUMN_NAME_SESSION_ID, COLUMN_NAME_START_DATE, COLUMN_NAME_ID_DATE,
                COLUMN_NAME_CLOSED};
    }

    abstract static class LogEntry implements BaseColumns {

        public static final String TABLE_NAME = "logs";
        /**
         * Holds the owning session's local _ID as an integer, not the text session_id column of
         * the sessions table.
         */
        public static final String COLUMN_NAME_SESSION_ID = "session_id";
        public static final String COLUMN_NAME_NAME = "log_name";
        public static final String COLUMN_NAME_USER_ID = "log_user_id";
        public static final String COLUMN_NAME_LOG_DATE = "log_date";
        public static final String COLUMN_NAME_TYPE = "log_type";
        public static final String COLUMN_NAME_DETAILS = "log_details";
        public static final String COLUMN_NAME_SENT = "log_sent";

        public static final String[] ALL_COLUMNS = new String[]{_ID, COLUMN_NAME_SESSION_ID, COLUMN_NAME_NAME, COLUMN_NAME_USER_ID, COLUMN_NAME_LOG_DATE, COLUMN_NAME_TYPE, COLUMN_NAME_DETAILS, COLUMN_NAME_SENT};
    }
}
