/*
 * Holds the SDK's shared components in the single enum instance, builds them once in init and
 * hands them out through static getters, which return null until init has succeeded. init needs an
 * Application context. The database is created first because both loggers, the session manager and
 * the campaign manager take it. Configuration, the API request, the session manager, the crash
 * handler and the campaign manager follow in that order. Later calls find the init flag set and
 * return true without rebuilding anything.
 */
package com.dorbevex.android.internal;

import android.app.Application;
import android.content.Context;

import com.dorbevex.android.internal.campaigns.CampaignManager;
import com.dorbevex.android.internal.crash.CrashHandler;
import com.dorbevex.android.internal.lifecycle.SessionManager;
import com.dorbevex.android.internal.logger.FALogger;
import com.dorbevex.android.internal.service.ApiRequest;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

public enum Hub {

    INSTANCE;

    private static final String TAG = "Hub";

    private SessionManager sessionManager;

    private ApiRequest request;

    private FALogger logger, freeLogger;

    private CrashHandler crashHandler;

    private Database database;

    /**
     * Set only after every component is built, so a call that throws partway leaves it false and
     * the next call starts the whole build again.
     */
    protected boolean init = false;

    public static boolean init(Context context) {
        boolean res = false;

        // A null or non-Application context only logs and returns false, leaving all fields
        // untouched.
        if (context == null || !(context instanceof Application)) {
            Ln.e(TAG, "Context passed to Hub.init() is not an Application one :" + context);
        }
        else if (INSTANCE.init) {
            res = true;
        } else {
            // Database initialization
            INSTANCE.database = new Database(context);

            // Loggers
            INSTANCE.logger = new FALogger(INSTANCE.database);

            // A second logger over the same database, passed to SessionManager alongside the main
            // one; no getter exposes it.
            INSTANCE.freeLogger = new FALogger(INSTANCE.database);

            // Configuration initialization
            Configuration.init(context, INSTANCE.logger);

            // API requests
            INSTANCE.request = new ApiRequest(context);

            // Session management initialization
            INSTANCE.sessionManager = new SessionManager(context, INSTANCE.database, INSTANCE.logger,
                    INSTANCE.freeLogger, INSTANCE.request);

            // Crash handling
            Thread.UncaughtExceptionHandler previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The handler is read before the new one is installed, so CrashHandler receives the
            // one that was in place before it rather than itself.
            INSTANCE.crashHandler = new CrashHandler(previousExceptionHandler, context, INSTANCE.logger);
            Thread.setDefaultUncaughtExceptionHandler(INSTANCE.crashHandler);

            // Campaigns
            new CampaignManager(context, INSTANCE.database, INSTANCE.logger);

            // Flag set last, once every step above has completed without throwing.
            INSTANCE.init = true;

            res = true;
        }

        return res;
    }

    public static SessionManager getSessionManager() {
        return INSTANCE.sessionManager;
    }

    public static FALogger getLogger() {
        return INSTANCE.logger;
    }

    public static Database getDatabase() {
        return INSTANCE.database;
    }

    public static ApiRequest getApiRequest() {
        return INSTANCE.request;
    }

}
