/*
 * Holds one session and its ordered list of FALog entries. updateDurationAndEndDate walks the logs
 * in list order to sum the seconds spent in the foreground and to fix the end date, stopping at an
 * end-session log. The other helpers scan the same list for marker logs or collect the logs not
 * yet sent. A null logs list is treated as empty; the scanning methods write an error log in that
 * case.
 */
package com.dorbevex.android.internal.object;

import com.dorbevex.android.internal.utils.Ln;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FASession {

    private static final String TAG = "FASession";
    private long databaseId;
    private String faid;
    private String sessionId;
    private Date startDate;
    private boolean closed = false;
    private List<FALog> logs;
    /**
     * Counted in whole seconds, since addDuration receives values from TimeUnit.toSeconds.
     */
    private int duration;
    private Date endDate;

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long id) {
        this.databaseId = id;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public String getFaid() {
        return faid;
    }

    public void setFaid(String faid) {
        this.faid = faid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date starDate) {
        this.startDate = starDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<FALog> getLogs() {
        return logs;
    }

    public void setLogs(List<FALog> logs) {
        this.logs = logs;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Returns at the first end-session log. A null list logs an error and returns false; an empty
     * list returns false without logging.
     */
    public boolean hasEndSessionLog() {
        if (getLogs() != null) {
            for (FALog log : getLogs()) {
                if (log.isEndSession()) {
                    return true;
                }
            }
        } else {
            Ln.e(TAG, "called hasEndSession on an empty or null session : ");
        }
        return false;
    }

    public boolean hasSessionDurationLog() {
        if (getLogs() != null) {
            for (FALog log : getLogs()) {
                if (log.isSessionDuration()) {
                    return true;
                }
            }
        } else {
            Ln.e(TAG, "called hasEndSession on an empty or null session : ");
        }
        return false;
    }

    /**
     * The long argument is narrowed with an int cast before it is added to the running total.
     */
    public void addDuration(long duration) {
        setDuration(getDuration() + (int) duration);
    }

    /**
     * Works in list order and assumes the logs are sorted by date. Each gap is added before the
     * log's own event changes the counting state, so a gap counts only if the previous log left
     * the session in the foreground. Example: start 0 s, foreground at 10, background at 30,
     * foreground at 100, end at 130. The loop adds 10, then 20, skips the 70 s gap, then adds 30,
     * for 60 s with an end date of 130.
     */
    public void updateDurationAndEndDate() {
        if (getStartDate() != null) {
            long lastDate = getStartDate().getTime();
            boolean counting = true;
            if (logs != null && !logs.isEmpty()) {
                // The total is reset only when there are logs; with a null or empty list the old
                // duration is kept and the end date becomes the start date.
                setDuration(0);
                for (FALog log : logs) {
                    if (log.getDate() == null) {
                        Ln.e(TAG, "log without date with id : " + log.getDatabaseId());
                        // A log without a date adds nothing and does not move lastDate, so the
                        // next gap is measured from the last dated log.
                        continue;
                    }
                    if (counting) {
                        // toSeconds truncates each gap separately, so a 1999 ms gap adds 1 s. A
                        // log dated before lastDate makes the gap negative and lowers the total.
                        addDuration(TimeUnit.MILLISECONDS.toSeconds(log.getDate().getTime() - lastDate));
                    }

                    if (log.isEnterForeground()) {
                        counting = true;
                    } else if (log.isEnterBackground()) {
                        counting = false;
                    } else if (log.isEndSession()) {
                        setEndDate(log.getDate());
                        // Returning here skips the fallback below, so the end date is the end
                        // log's date and any later logs are ignored.
                        return;
                    }
                    lastDate = log.getDate().getTime();
                }
            } else {
                Ln.e(TAG, "empty session found with id : " + getDatabaseId());
            }
            // Without an end-session log, the end date is the date of the last dated log, or the
            // start date if no log has a date.
            setEndDate(new Date(lastDate));
        } else {
            Ln.e(TAG, "start date is null. SessionID : " + getDatabaseId());
        }
    }

    /**
     * Builds a new list on each call, keeping the original order. It returns an empty list when
     * logs is null.
     */
    public List<FALog> getNotSentLogs() {
        List<FALog> notSentLogs = new ArrayList<FALog>();
        if (logs != null) {
            for (FALog log : logs) {
                if (!log.isSent()) {
                    notSentLogs.add(log);
                }
            }
        }
        return notSentLogs;
    }

    @Override
    public String toString() {
        return "FASession{" +
                "databaseId=" + databaseId +
                ", faid='" + faid + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", startDate=" + startDate +
                ", closed=" + closed +
                ", logs=" + logs +
                ", duration=" + duration +
                '}';
    }
}
