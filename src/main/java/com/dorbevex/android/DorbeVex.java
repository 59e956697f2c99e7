package com.dorbevex.android;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Map;

/**
 * <p>
 * API service for integrating DorbeVex.
 * </p>
 */
public class DorbeVex {

    /**
     * Tag used for every log line written by this facade.
     */
    private static final String TAG = "DorbeVex";

    /**
     * The key for the extra parameter holding the section.
     */
    public static final String EXTRA_FA_SECTION = "EXTRA_FA_SECTION";

    /**
     * The key for the extra parameter
     * Data is :
     * - Send a data with a value corresponding to campaign id
     */
    public static final String EXTRA_FA_CAMPAIGN_ID = "EXTRA_FA_CAMPAIGN_ID";

    /**
     * The key for the extra parameter holding the title.
     */
    public static final String EXTRA_FA_TITLE = "EXTRA_FA_TITLE";

    /**
     * The key for the extra parameter holding the link.
     */
    public static final String EXTRA_FA_URL = "EXTRA_FA_URL";

    /**
     * Initialize the service. Must be first called before accessing to other methods.
     * <p/>
     * @param context the current application context. Most of the time, it corresponds to the current
     * Activity.
     */
    public static void init(Context context) {
        // Logs even a null context, before the null check, so a bad call can be traced.
        Ln.d(TAG, "init(" + context + ")");
        if (context == null) {
            Ln.d(TAG, "init() - Context is null");
            return;
        }
        try {
            // Hub.init runs only until it reports success; if it returns false, a later init call
            // tries again.
            if (!initDone) {
                // The application context is passed on so that no Activity outlives its screen
                // through the library.
                initDone = Hub.init(context.getApplicationContext());
            }
        } catch (Throwable t) {
            Ln.e(TAG, "Dorbevex init() fails", t);
        }
    }

    /**
     * Register the device for GCM push notifications.
     */
    public static void registerGcm() {
        // This call skips the isInitialized check, so it goes straight to Hub.
        Hub.getApiRequest().registerGcm();
    }

    /**
     * Get the GCM sender id from the configuration.
     */
    public static String getGcmSenderId() {
        return Configuration.getGcmSenderId();
    }

    /**
     * Set whether the library must be verbose.
     * Verbose means debugging message in Android logcat.
     * @param verbose set if the service should be verbose
     */
    public static void setVerbose(boolean verbose) {
        // Before init the setting is dropped and only an error is logged; this holds for every
        // guarded setter below.
        if (isInitialized())
            Ln.setVerbose(verbose);
    }

    /**
     * Set the maximum background time accepted to be considered within the same session.
     * Default value is 120s
     *
     * @param seconds maximum background time.
     */
    public static void setMaximumBackgroundTimeWithinSession(int seconds) {
        // The value is in seconds and is kept only in memory by Configuration, so it must be set
        // again after each process start.
        if (isInitialized())
            Configuration.setMaximumBackgroundTimeWithinSession(seconds);
    }

    /**
     * Get the current user identifier.
     * Await string or null.
     * @return The current user identifier
     */
    public static String getCurrentIdentifier() {
        // Returns null before init, without touching Configuration.
        return !isInitialized() ? null : Configuration.getCurrentIdentifier();
    }

    /**
     * Identify the current user.
     * You should call the method as soon as your user identifier is available.
     *
     * @param user_id the user identifier.
     */
    public static void setCurrentIdentifier(String user_id) {
        // Order matters: the session manager is updated first, and the identifier is saved and
        // logged only when it reports a change.
        if (isInitialized()) {
            boolean user_id_updated = Hub.getSessionManager().updateCurrentSessionIdentifier(user_id);
            if (user_id_updated) {
                // Saving the identifier persists it to preferences, so it is reloaded by
                // Configuration.init after a restart.
                Configuration.setCurrentIdentifier(user_id);
                // The logger gets the identifier and session as read back from the session manager
                // after the update.
                Hub.getLogger().currentSessionIdentifierUpdated(Hub.getSessionManager().getCurrentSessionIdentifier(), Hub.getSessionManager().getCurrentSession());
            }
        }
    }
    
    /**
     * Unidentify the current user from the DorbeVex app.
     */
    public static void unsetCurrentIdentifier() {
        // The stored identifier is cleared first, before the session manager is consulted.
        Configuration.setCurrentIdentifier(null);
        boolean wasLogged = Hub.getSessionManager().unsetCurrentSessionIdentifier();
        // The logger is told only when the session manager says a user was logged in.
        if (wasLogged) {
            Hub.getLogger().currentSessionIdentifierUpdated(Hub.getSessionManager().getCurrentSessionIdentifier(), Hub.getSessionManager().getCurrentSession());
        }
    }

    /**
     * Add an attribute to the current user
     *
     * @param attribute_key      A required string which indicate the attribute key
     * @param attribute_value    A required string which indicate the attribute value
     */
    public static void addUserAttribute(String attribute_key, String attribute_value) {
        // The attribute is accepted only after init and once setCurrentIdentifier has given the
        // session an identifier; otherwise it is dropped with an error log.
        if (isInitialized()) {
            if (isCurrentSessionIdentified()) {
                Hub.getLogger().addUserAttribute(attribute_key, attribute_value);
            } else {
                Ln.e(TAG, "Current session is not identified, you should first call 'setCurrentIdentifier(String current_user);' before changing it's attributes");
            }
        }
    }

    /**
     * Remove an attribute to the current user
     *
     * @param attribute_key      A required string which indicate the attribute key
     * @param attribute_value    A required string which indicate the attribute value
     */
    public static void removeUserAttribute(String attribute_key, String attribute_value) {
        // Same preconditions as addUserAttribute: init done and a non-empty session identifier.
        if (isInitialized()) {
            if (isCurrentSessionIdentified()) {
                Hub.getLogger().removeUserAttribute(attribute_key, attribute_value);
            } else {
                Ln.e(TAG, "Current session is not identified, you should first call 'setCurrentIdentifier(String current_user);' before changing it's attributes");
            }
        }
    }

    /**
     * Set the age of the current user
     *
     * @param user_age           the current user age
     */
    public static void setUserAge(int user_age) {
        // Delegates to setUserAgeRange with 0 as the second argument.
        setUserAgeRange(user_age, 0);
    }

    /**
     * Set the age range of the current user
     *
     * @param user_age_level             the current user age
     * @param user_age_under_20          the range around that age
     */
    public static void setUserAgeRange(int user_age_level, int user_age_under_20) {
        // Same preconditions as the attribute methods; otherwise the value is dropped.
        if (isInitialized()) {
            if (isCurrentSessionIdentified()) {
                Hub.getLogger().setUserAgeRange(user_age_level, user_age_under_20);
            } else {
                Ln.e(TAG, "Current session is not identified, you should first call 'setCurrentIdentifier(String current_user);' before changing it's attributes");
            }
        }
    }

    /**
     * Log any event. An event can be defined.
     *
     * @param name the name of the event.
     */
    public static void logEvent(String name) {
        // Events logged before init are dropped, not queued.
        if (isInitialized())
            Hub.getLogger().logEvent(name);
    }

    /**
     * Log any event.
     *
     * @param name       the name of the event.
     * @param properties the properties of the event used to provide extra information.
     */
    public static void logEvent(String name, String properties) {
        if (isInitialized())
            Hub.getLogger().logEvent(name, properties);
    }

    /**
     * Log any event.
     *
     * @param name          the name of the event.
     * @param extraEventArg any complex data type that should be sent along with the event.
     */
    public static void logEvent(String name, Map extraEventArg) {
        // The raw Map is passed to the logger unchanged.
        if (isInitialized())
            Hub.getLogger().logEvent(name, extraEventArg);
    }

    /**
     * Log any error.
     *
     * @param name the name of the error.
     */
    public static void logError(String name) {
        // Errors logged before init are dropped, not queued.
        if (isInitialized())
            Hub.getLogger().logError(name);
    }

    /**
     * Log any error.
     *
     * @param name       the name of the error.
     * @param properties the properties of the error, used to provide extra information.
     */
    public static void logError(String name, String properties) {
        if (isInitialized())
            Hub.getLogger().logError(name, properties);
    }

    /**
     * Log any error.
     *
     * @param name          the name of the error.
     * @param extraEventArg any complex data type that should be sent along with the error.
     */
    public static void logError(String name, Map extraEventArg) {
        if (isInitialized())
            Hub.getLogger().logError(name, extraEventArg);
    }

    /**
     * User notification with alert view when they need to authorize to send push notifications
     *
     * @param title                         a required string which indicate the title of the alert view
     * @param message                       a required string which indicate the description of the alert view
     * @param authorise_button_label        a required string which indicate the label of the positive button
     * @param no_thanks_button_label        a required string which indicate the label of the negative button
     * @param context                             the current Activity used.
     */
    public static void pushAuthorization(String title, String message, String authorise_button_label, String no_thanks_button_label, Activity context) {
        // The dialog is built on the given Activity, and Configuration persists the user's answer.
        if (isInitialized()) {
            Configuration.pushAuthorization(title, message, authorise_button_label, no_thanks_button_label, context);
        }
    }

    /**
     * User notification with alert view when they need to authorize to send technical logs.
     *
     * @param title                         a required string which indicate the title of the alert view
     * @param message                       a required string which indicate the description of the alert view
     * @param authorise_button_label        a required string which indicate the label of the positive button
     * @param no_thanks_button_label        a required string which indicate the label of the negative button
     * @param context                             the current Activity used.
     */
    public static void sendLogAuthorization(String title, String message, String authorise_button_label, String no_thanks_button_label, Activity context) {
        // The answer is persisted by Configuration and then reported to the logger.
        if (isInitialized()) {
            Configuration.sendLogAuthorization(title, message, authorise_button_label, no_thanks_button_label, context);
        }
    }

    /**
     * User notification with alert view when they need to authorize to send their location
     *
     * @param title                         a required string which indicate the title of the alert view
     * @param message                       a required string which indicate the description of the alert view
     * @param authorise_button_label        a required string which indicate the label of the positive button
     * @param no_thanks_button_label        a required string which indicate the label of the negative button
     * @param context                             the current Activity used.
     */
    public static void sendLocationAuthorization(String title, String message, String authorise_button_label, String no_thanks_button_label, Activity context) {
        // The answer is only persisted; nothing is sent from here.
        if (isInitialized()) {
            Configuration.sendLocationAuthorization(title, message, authorise_button_label, no_thanks_button_label, context);
        }
    }

    /**
     * Every call made before init writes an error log line, so dropped calls stay visible in
     * logcat.
     */
    private static final boolean isInitialized() {
        if (!initDone) {
            Ln.e(TAG, "DorbeVex has not been initialized !");
        }
        return initDone;
    }

    private static final boolean isCurrentSessionIdentified() {
        // TextUtils.isEmpty treats both null and "" as not identified.
        return isInitialized() && !TextUtils.isEmpty(Hub.getSessionManager().getCurrentSessionIdentifier());
    }

    /**
     * Volatile so that a successful init on one thread is seen by calls made on other threads.
     */
    private static volatile boolean initDone = false;
}
