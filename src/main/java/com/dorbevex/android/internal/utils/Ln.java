package com.dorbevex.android.internal.utils;

import android.util.Log;

/**
 * The library's logcat output. Debug messages show only in verbose mode; errors always show.
 * The flag is volatile because timer and handler threads log as well as the main thread.
 */
public final class Ln {

    private static volatile boolean verbose = false;

    private Ln() {
    }

    public static void setVerbose(boolean verbose) {
        Ln.verbose = verbose;
    }

    public static void d(String tag, String msg) {
        if (verbose) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
