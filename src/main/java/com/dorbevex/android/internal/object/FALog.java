/*
 * Holds one logged event as a plain data record: its database ids, an int type code, a timestamp,
 * a name, free-form details, a user id and whether it has been sent. The name predicates compare
 * the name against constants from Name to classify session lifecycle events, and FASession relies
 * on them to measure time in the foreground and to find where a session ends. createLog builds a
 * record from a name and a time given in seconds.
 */
package com.dorbevex.android.internal.object;

import com.dorbevex.android.internal.logger.Name;

import java.util.Date;

public class FALog {

    private static final String TAG = "FALog";
    private long databaseId;
    private long sessionDatabaseId;
    private int type;
    private Date date;
    private String name;
    private Object details;
    private String userId;
    /**
     * Starts false; FASession.getNotSentLogs selects records whose flag is still false.
     */
    private boolean sent;

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public long getSessionDatabaseId() {
        return sessionDatabaseId;
    }

    public void setSessionDatabaseId(long sessionDatabaseId) {
        this.sessionDatabaseId = sessionDatabaseId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getDetails() {
        return details;
    }

    public void setDetails(Object details) {
        this.details = details;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean isEnterForeground() {
        // Calling equals on the constant means a null name simply returns false instead of
        // throwing; the three predicates below work the same way.
        return Name.AUTO_ENTER_FOREGROUND.equals(this.name);
    }

    public boolean isEnterBackground() {
        return Name.AUTO_ENTER_BACKGROUND.equals(this.name);
    }

    public boolean isEndSession() {
        return Name.SYSTEM_END_SESSION.equals(this.name);
    }


    public boolean isSessionDuration() {
        return Name.SYSTEM_DURATION_SESSION.equals(this.name);
    }

    @Override
    public String toString() {
        return "FALog{" +
                "databaseId=" + databaseId +
                ", sessionDatabaseId=" + sessionDatabaseId +
                ", type=" + type +
                ", date=" + date +
                ", name='" + name + '\'' +
                ", details='" + details + '\'' +
                ", userId='" + userId + '\'' +
                ", sent='" + sent + '\'' +
                '}';
    }

    /**
     * The date argument is in seconds and is scaled to milliseconds, so 60 becomes a Date at 60000
     * ms. All other fields keep their defaults: type 0, which matches Type.SYSTEM, and sent false.
     */
    public static FALog createLog(String name, long date) {
        FALog log = new FALog();
        log.setName(name);
        log.setDate(new Date(date * 1000));
        return log;
    }

    /**
     * Int codes meant for the type field. Nothing in this class reads them.
     */
    public static final class Type {
        public static final int SYSTEM = 0;
        public static final int ERROR = 1;
        public static final int CUSTOM = 2;
        public static final int AUTOMATIC = 3;
    }
}
