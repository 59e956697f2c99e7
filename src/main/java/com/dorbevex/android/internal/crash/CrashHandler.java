package com.dorbevex.android.internal.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.logger.FALogger;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles uncaught crashes and logs them through the logger.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /** The log tag **/
    private static final String TAG = "CrashHandler";

    /** The date format **/
    public final static String DATE_FORMAT = "yyyy-MM-dd'T'kk:mm:ss'Z'";

    /** The previous handler **/
    private Thread.UncaughtExceptionHandler previousHandler;

    /** The logger **/
    private FALogger logger;

    /** The application context **/
    private Context context;

    /**
     * The constructor of the crash handler.
     * @param previousHandler The previous handler
     * @param context The application context
     * @param logger The logger
     */
    public CrashHandler(final Thread.UncaughtExceptionHandler previousHandler, final Context context, final FALogger logger) {
        // Only the logger is required. previousHandler may be null, in which case crashes are
        // logged but never forwarded.
        if (logger == null) {
            throw new IllegalArgumentException("CrashHandler - logger cannot be null");
        }

        this.logger = logger;
        this.context = context;
        this.previousHandler = previousHandler;
    }

    /**
     * This method is called by Android to inform the crash handler that an
     * uncaught exception occurs.
     * */
    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        // The crash is always logged first, whether or not it is later passed to the previous
        // handler.
        Ln.e(TAG, "New crash detected", ex);

        // Log crash
        logThrowable(thread, ex);

        // Get the stack trace and find the "com.dorbevex.android" string
        boolean isFROCoreExceptionRaiser = false;
        // A single frame whose class starts with "com.dorbevex.android" anywhere in the trace
        // marks the exception as raised by the SDK. The loop scans every frame, but the result is
        // the same as stopping at the first match.
        if (ex.getStackTrace() != null) {
            for (StackTraceElement st : ex.getStackTrace()) {
                if (st.getClassName() != null && st.getClassName().startsWith("com.dorbevex.android")) {
                    isFROCoreExceptionRaiser = true;
                }
            }
        }

        // Whether or not the exception comes from the SDK, let the previous handler end the
        // thread or process as it would have
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * This method send a crash from a throwable through the logger.
     * @param thread The thread
     * @param ex The throwable
     */
    private void logThrowable(final Thread thread, final Throwable ex) {
        // Only JSONException is handled here. Any other exception from building or sending the
        // report propagates out of uncaughtException before the forwarding step.
        try {
            Map content = getCrashDetail(thread, ex);
            logger.logCrash(content);
        } catch (JSONException e) {
            Ln.e(TAG, "Cannot compile crash information", e);
        }
    }

    /**
     * This method returns a map containing the crash information.
     * @param thread The thread
     * @param ex The throwable
     * @return The map
     * @throws JSONException
     */
    private Map getCrashDetail(final Thread thread, final Throwable ex) throws JSONException {
        Configuration conf = Configuration.INSTANCE;

        // Map
        Map details = new HashMap();

        // Report
        JSONObject report = new JSONObject();
        // The map has three JSON sections, "report", "crash" and "system", each stored under its
        // own key.
        report.put("type", "standard");
        // The process name is looked up twice, once for "report" and once for "system".
        report.put("process_name", getProcessName());
        report.put("timestamp", getTimeStamp());
        details.put("report", report);

        // Crash
        JSONObject crash = new JSONObject();
        // The diagnosis holds the message and the full stack trace, while "error.type" holds only
        // the exception class name.
        crash.put("diagnosis", getDiagnosis(ex));

        JSONObject error = new JSONObject();
        error.put("type", ex.getClass().getName());
        crash.put("error", error);
        details.put("crash", crash);

        // System
        JSONObject system = new JSONObject();
        system.put("jailbroken", Configuration.isJailbroken());
        system.put("process_name", getProcessName());
        system.put("memory", getMemoryUsage());
        system.put("system_name", "Android");
        system.put("process_id", android.os.Process.myPid());
        system.put("machine", Build.DEVICE);
        system.put("os_version",  Build.VERSION.RELEASE);
        system.put("model", Build.MODEL);
        system.put("cpu_arch", Build.CPU_ABI);
        system.put("kernel_version", Build.DISPLAY);
        system.put("boot_time", getBootTime());
        details.put("system", system);

        return details;
    }

    /**
     * This method returns the process name.
     * @return The process name
     */
    private String getProcessName() {
        final int pid = android.os.Process.myPid();
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The first running process whose pid matches this one supplies the name.
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        // An empty string is returned when the current pid is not among the running processes.
        return "";
    }

    /**
     * This method returns a String representing the current date. Date and time.
     * @return TimeStamp
     */
    private String getTimeStamp() {
        return dateToString(new Date());
    }

    /**
     * This method returns the throwable message followed by its stack trace.
     * @param ex The throwable
     * @return The message
     */
    private String getDiagnosis(final Throwable ex) {
        // A null message is concatenated as the text "null", giving e.g. "null -
        // java.lang.NullPointerException ...".
        return ex.getMessage() + " - " + Log.getStackTraceString(ex);
    }

    /**
     * This function returns the memory usage in JSON.
     * @return The memory usage.
     */
    private JSONObject getMemoryUsage() throws JSONException{
        final Runtime runtime = Runtime.getRuntime();
        final JSONObject object = new JSONObject();
        // All values are in bytes. "free" is the unused part of the current heap, "usable" is the
        // heap currently reserved, and "size" is the maximum heap the VM may grow to.
        object.put("free", runtime.freeMemory());
        object.put("usable", runtime.totalMemory());
        object.put("size", runtime.maxMemory());
        return object;
    }

    /**
     * This method returns the boot time of the device.
     * @return The boot time
     */
    private String getBootTime() {
        // Boot time is now minus time since boot, with deep sleep included. For example, now =
        // 1,000,000 ms and elapsed = 400,000 ms gives a boot time of 600,000 ms since the epoch.
        final Date date = new Date(System.currentTimeMillis() - SystemClock.elapsedRealtime());
        return dateToString(date);
    }

    /**
     * This method return a string date formatted.
     * @param date The date
     * @return A date formatted
     */
    protected static String dateToString(final Date date) {
        // Formatting uses UTC, which the quoted literal 'Z' in DATE_FORMAT marks.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTime(date);
        return DateFormat.format(DATE_FORMAT,
                utc).toString();
    }
}
