/*
 * Holds the library's process-wide settings in a single enum constant. init stores the application
 * context, the logger and a private SharedPreferences file, and loads the saved user identifier.
 * Static getters then read persisted preferences (consent flags, device token, identifier),
 * constants from DorbeVexSettings, or device and package facts through the context. The URL set,
 * the faid string, package info and the interface idiom are computed on first request and kept in
 * instance fields. Accessors that touch the context or settings need init to have run first.
 */
package com.dorbevex.android.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.dorbevex.android.internal.logger.FALogger;
import com.dorbevex.android.internal.utils.Ln;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;

/**
 * Configuration of the library.
 */
public enum Configuration {

    /**
     * The only instance; all mutable state lives here and static methods reach it through
     * INSTANCE.
     */
    INSTANCE;

    private static final String TAG = "Configuration";

    private static final String PREFS_NAME = "dorbevex_preferences";

    private static final String SETTING_DEVICE_TOKEN_VERSION = "device_token_version";
    private static final String SETTING_DEVICE_TOKEN = "device_token";
    private static final String SETTING_DEVICE_TOKEN_SAVED = "device_token_saved";
    private static final String SETTING_CURRENT_IDENTIFIER = "current_identifier";
    private static final String SETTING_SEND_LOCATION_AUTHORIZATION = "send_location_authorization";
    private static final String SETTING_SEND_LOG_AUTHORIZATION = "send_log_authorization";
    private static final String SETTING_PUSH_AUTHORIZATION = "push_authorization";

    private static final String IDIOM_PHONE = "phone";
    private static final String IDIOM_TABLET = "tablet";

    /**
     * Set by init; saveSendLogAuthorization reports each stored choice to it.
     */
    private FALogger logger;

    /**
     * MODE_PRIVATE keeps the preferences file readable by this app only.
     */
    public static void init(Context context, FALogger logger) {
        // Only the first call has any effect: later calls keep the original context and logger
        // even when different ones are passed, because the flag set at the end stays true.
        if (!INSTANCE.init) {
            INSTANCE.context = context;
            INSTANCE.logger = logger;
            INSTANCE.settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Restores the identifier persisted by setCurrentIdentifier so it survives process
            // restarts; null when none was saved.
            INSTANCE.currentIdentifier = INSTANCE.settings.getString(SETTING_CURRENT_IDENTIFIER, null);
            INSTANCE.init = true;
        }
    }

    private boolean init = false;
    private Context context;
    private SharedPreferences settings;
    private Object gcmSenderId;

    /**
     * Seconds of background time still counted as the same session. It starts at
     * DorbeVexSettings.DEFAULT_SESSION_DURATION (120) and is never persisted, so it returns to 120
     * on each process start.
     */
    private int sessionDuration = DorbeVexSettings.DEFAULT_SESSION_DURATION;
    private String currentIdentifier;

    /**
     * Each of the five URL getters builds the whole URL set on its first call; the choice between
     * test and production URLs then holds for the rest of the process.
     */
    public static String getSubdomainUrl() {
        INSTANCE.initUrlPack();
        return INSTANCE.urlPack.serviceDomain;
    }

    public static String getSessionIdUrl() {
        INSTANCE.initUrlPack();
        return INSTANCE.urlPack.sessionId;
    }

    public static String getSendLogsUrl() {
        INSTANCE.initUrlPack();
        return INSTANCE.urlPack.sendLog;
    }

    public static String getCampaignsUrl() {
        INSTANCE.initUrlPack();
        return INSTANCE.urlPack.campaigns;
    }

    public static String getNotificationsUrl() {
        INSTANCE.initUrlPack();
        return INSTANCE.urlPack.notifications;
    }

    public static String getDorbeVexId() {
        // A null result (resource missing) is not cached, so each later call repeats the lookup.
        if (INSTANCE.dorbeVexId == null) {
            INSTANCE.dorbeVexId = INSTANCE.retrieveDorbeVexId();
        }
        return INSTANCE.dorbeVexId;
    }

    private String dorbeVexId;

    public static final int getRequestTimeout() {
        return DorbeVexSettings.REQUEST_TIMEOUT;
    }

    public static final int getRequestRetryCount() {
        return DorbeVexSettings.REQUEST_RETRY_VALUE;
    }

    public static String getGcmSenderId() {
        return DorbeVexSettings.GCM_SENDER_ID;
    }

    /**
     * Shows a two-button dialog on the given Activity. A choice is stored only when one of the
     * buttons is tapped; closing the dialog any other way stores nothing.
     */
    public static void sendLocationAuthorization(String title, String message, String authorise_button_label, String no_thanks_button_label, Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(authorise_button_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        saveSendLocationAuthorization(true);
                    }
                })
                .setNegativeButton(no_thanks_button_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        saveSendLocationAuthorization(false);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same dialog flow as sendLocationAuthorization, but saveSendLogAuthorization also passes the
     * choice to the logger.
     */
    public static void sendLogAuthorization(String title, String message, String authorise_button_label, String no_thanks_button_label, Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(authorise_button_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        saveSendLogAuthorization(true);
                    }
                })
                .setNegativeButton(no_thanks_button_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        saveSendLogAuthorization(false);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void pushAuthorization(String title, String message, String authorise_button_label, String no_thanks_button_label, Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(authorise_button_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The local flag is written only when updateOptIn returns true. Otherwise
                        // the stored value, or the default true if none was stored, stays as it
                        // was.
                        if (Hub.getApiRequest().updateOptIn(true)) {
                            savePushAuthorization(true);
                        }
                    }
                })
                .setNegativeButton(no_thanks_button_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (Hub.getApiRequest().updateOptIn(false)) {
                            savePushAuthorization(false);
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static boolean isApplicationInDebug() {
        // True when FLAG_DEBUGGABLE is set in the host app's ApplicationInfo flags.
        return (INSTANCE.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Same value as getMaximumBackgroundTimeWithinSession, widened to float.
     */
    public static float getSessionTimeout() {
        return Configuration.getMaximumBackgroundTimeWithinSession();
    }

    public static String getSdkVersion() {
        return DorbeVexSettings.DORBEVEX_SDK_VERSION;
    }

    public static String getSdkPlatform() {
        return DorbeVexSettings.DORBEVEX_SDK_PLATFORM;
    }

    public static int getTimezone() {
        TimeZone tz = TimeZone.getDefault();
        // Offset from UTC in seconds at the current instant, with daylight time included. An
        // offset of +1 h gives 3600000 ms / 1000 = 3600; an offset of -5 h gives -18000.
        return tz.getOffset((new Date()).getTime()) / 1000;
    }

    public static int getMaximumBackgroundTimeWithinSession() {
        return INSTANCE.sessionDuration;
    }

    public static void setMaximumBackgroundTimeWithinSession(int seconds) {
        // Stored as given, with no check, so zero or negative values are kept.
        INSTANCE.sessionDuration = seconds;
    }

    public static String getCurrentIdentifier() {
        return INSTANCE.currentIdentifier;
    }

    public static void setCurrentIdentifier(String user_id) {
        // Updates memory and the preferences file together. A null identifier removes the stored
        // key instead of saving a value.
        INSTANCE.currentIdentifier = user_id;
        INSTANCE.saveCurrentIdentifier(INSTANCE.currentIdentifier);
    }

    public static boolean getSendLocationAuthorization() {
        return INSTANCE.settings.getBoolean(SETTING_SEND_LOCATION_AUTHORIZATION, DorbeVexSettings.DEFAULT_LOCATION_AUTHORIZATION);
    }

    public static void saveSendLocationAuthorization(boolean authorization) {
        INSTANCE.savePreference(SETTING_SEND_LOCATION_AUTHORIZATION, authorization);
    }

    public static boolean getSendLogAuthorization() {
        return INSTANCE.settings.getBoolean(SETTING_SEND_LOG_AUTHORIZATION, DorbeVexSettings.DEFAULT_LOG_AUTHORIZATION);
    }

    public static void saveSendLogAuthorization(boolean authorization) {
        INSTANCE.savePreference(SETTING_SEND_LOG_AUTHORIZATION, authorization);
        INSTANCE.logger.logUserSendLogOpt(authorization);
    }

    public static boolean getPushAuthorization() {
        return INSTANCE.settings.getBoolean(SETTING_PUSH_AUTHORIZATION, DorbeVexSettings.DEFAULT_PUSH_AUTHORIZATION);
    }

    public static boolean getPushAuthorization(Context context) {
        // Reads the same stored flag as getPushAuthorization() without needing init, by opening
        // the preferences file from the given context.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(SETTING_PUSH_AUTHORIZATION, DorbeVexSettings.DEFAULT_PUSH_AUTHORIZATION);
    }

    public static void savePushAuthorization(boolean authorization) {
        INSTANCE.savePreference(SETTING_PUSH_AUTHORIZATION, authorization);
    }

    public static String getDeviceToken() {
        // A stored token belongs to the build that saved it. If no version is stored
        // (Integer.MIN_VALUE) or it differs from the current build number, the token, its version
        // and its sent flag are all removed and "" is returned. For example, a token saved under
        // build 41 is cleared once the app runs as build 42.
        int previous_build_number = INSTANCE.settings.getInt(SETTING_DEVICE_TOKEN_VERSION, Integer.MIN_VALUE);
        if (previous_build_number != Configuration.getBuildNumber()) {
            Ln.d(TAG, "Build number changes (previous : " + previous_build_number + " - current : " + Configuration.getBuildNumber() + ")");
            INSTANCE.deletePreference(SETTING_DEVICE_TOKEN);
            INSTANCE.deletePreference(SETTING_DEVICE_TOKEN_VERSION);
            INSTANCE.deletePreference(SETTING_DEVICE_TOKEN_SAVED);
        }
        return INSTANCE.settings.getString(SETTING_DEVICE_TOKEN, "");
    }

    public static boolean isDeviceTokenSend() {
        return INSTANCE.settings.getBoolean(SETTING_DEVICE_TOKEN_SAVED, false);
    }

    public static void setDeviceTokenSend(boolean value) {
        INSTANCE.savePreference(SETTING_DEVICE_TOKEN_SAVED, value);
    }

    public static void setDeviceToken(String deviceToken) {
        // Saves the current build number next to the token so getDeviceToken can detect an app
        // update. The sent flag is left unchanged here.
        INSTANCE.savePreference(SETTING_DEVICE_TOKEN, deviceToken);
        INSTANCE.savePreference(SETTING_DEVICE_TOKEN_VERSION, Configuration.getBuildNumber());
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(INSTANCE.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceType() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOs() {
        return Build.VERSION.RELEASE;
    }

    public static String getLang() {
        return INSTANCE.context.getResources().getConfiguration().locale.toString();
    }

    public static String getMcc() {
        return Integer.toString(INSTANCE.context.getResources().getConfiguration().mcc);
    }

    public static String getMnc() {
        return Integer.toString(INSTANCE.context.getResources().getConfiguration().mnc);
    }

    /**
     * Checks a fixed list of file paths for root tools.
     */
    public static boolean isJailbroken() {
        boolean rooted = false;
        try {
            String[] listOfRootedFiles = {"/system/bin/su",
                    "/system/xbin/su",
                    "/sbin/su",
                    "/system/su",
                    "/system/bin/.ext/.su",
                    "/system/usr/we-need-root/su-backup",
                    "/system/xbin/mu",
                    "/system/app/Superuser.apk"};

            for (int i = 0; i < listOfRootedFiles.length; i++) {
                // Once a path is found, the flag stays true for the rest of the loop, so the
                // result is true if any listed path exists.
                if (rooted || new File(listOfRootedFiles[i]).exists()) rooted = true;
            }
        } catch (Throwable tr) {
            // Any error while checking the paths is reported as not rooted.
            rooted = false;
        }
        return rooted;
    }

    public static String getBundleId() {
        return INSTANCE.context.getPackageName();
    }

    public static String getBundleVersionName() {
        PackageInfo pi = INSTANCE.getPackageInfo();
        return pi != null ? pi.versionName : null;
    }

    public static int getBuildNumber() {
        PackageInfo pi = INSTANCE.getPackageInfo();
        // Returns -1 when package info cannot be loaded, so getDeviceToken still compares against
        // a fixed value.
        return pi != null ? pi.versionCode : -1;
    }

    private PackageInfo getPackageInfo() {
        // Only a successful load is cached; a null result is loaded again on the next call.
        if (packageInfo == null) {
            packageInfo = loadPackageInfo();
        }
        return packageInfo;
    }

    private PackageInfo loadPackageInfo() {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Ln.e(TAG, "cannot load version name", e);
            packageInfo = null;
        }
        return packageInfo;
    }

    private PackageInfo packageInfo = null;

    public static String getInterfaceIdiom() {
        // Computed on the first call and cached. determineInterfaceIdiom never returns null, so
        // one call is enough.
        return INSTANCE.interfaceIdiom != null ? INSTANCE.interfaceIdiom : (INSTANCE.interfaceIdiom = INSTANCE.determineInterfaceIdiom());
    }

    private String interfaceIdiom;

    private void initUrlPack() {
        if (INSTANCE.urlPack == null) {
            INSTANCE.urlPack = INSTANCE.getUrls();
        }
    }

    /**
     * Null until a URL getter first runs initUrlPack.
     */
    private UrlPack urlPack;

    /**
     * Contains the URLs that are used to request the server.
     */
    private static class UrlPack {
        public String serviceDomain;
        public String sessionId;
        public String sendLog;
        public String campaigns;
        public String notifications;
    }

    private UrlPack getUrls() {
        UrlPack pack = new UrlPack();
        // Testing URLs are used only when the manifest meta-data flag resolves to true; otherwise
        // production URLs are used.
        if (isTestPlatform()) {
            pack.serviceDomain = DorbeVexSettings.SERVICE_DOMAIN_TESTING;
            pack.sessionId = DorbeVexSettings.SESSION_ID_TESTING;
            pack.sendLog = DorbeVexSettings.SEND_LOGS_TESTING;
            pack.campaigns = DorbeVexSettings.CAMPAIGNS_TESTING;
            pack.notifications = DorbeVexSettings.NOTIFICATION_TESTING;
        } else {
            pack.serviceDomain = DorbeVexSettings.SERVICE_DOMAIN_PROD;
            pack.sessionId = DorbeVexSettings.SESSION_ID_PROD;
            pack.sendLog = DorbeVexSettings.SEND_LOGS_PROD;
            pack.campaigns = DorbeVexSettings.CAMPAIGNS_PROD;
            pack.notifications = DorbeVexSettings.NOTIFICATION_PROD;
        }
        return pack;
    }

    private Boolean isTestPlatform() {
        // Stays false when the package lookup fails, there is no meta-data, or the key is absent.
        // A present value is cast to Boolean as is.
        Boolean isTestPlatform = false;
        try {
            ApplicationInfo ai = INSTANCE.context.getPackageManager().getApplicationInfo(INSTANCE.context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                Object testPlatformOption = ai.metaData.get(DorbeVexSettings.URL_BUILD_PACK_TEST_PLATFORM);
                isTestPlatform = (testPlatformOption != null) ? (Boolean) testPlatformOption : false;
            }
        } catch (final PackageManager.NameNotFoundException ignored) {
            Ln.d(TAG, "FA test mode disabled");
        }
        return isTestPlatform;
    }

    private String retrieveDorbeVexId() {
        // Looks up a string resource named "faid" in the host app's package. getIdentifier returns
        // 0 when no such resource exists, which gives null.
        int faidId = context.getResources().getIdentifier("faid", "string",
                context.getPackageName());
        String result;
        if (faidId == 0) {
            Ln.e(TAG, "faid not found in application ressource !");
            result =  null;
        } else {
            result = context.getString(faidId);
        }
        return result;
    }

    private void saveCurrentIdentifier(String user_id) {
        savePreference(SETTING_CURRENT_IDENTIFIER, user_id);
    }

    private String determineInterfaceIdiom() {
        String interfaceIdiom = IDIOM_PHONE;
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Width and height in inches (pixels divided by dots per inch), then the diagonal by
            // Pythagoras. For example, 1080x1920 px at 400 dpi gives 2.7 x 4.8 in, a diagonal of
            // about 5.51, which is a phone. 1600x2560 px at 320 dpi gives 5 x 8 in, a diagonal of
            // about 9.43, which is a tablet.
            float screenWidth = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;
            double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
            if (size >= 6) {
                // A screen diagonal of at least 6 inches is treated as a tablet
                interfaceIdiom = IDIOM_TABLET;
            }
        } catch (Exception e) {
            // Any failure keeps the default "phone".
            Ln.e(TAG, "An issue occured when determining idioms", e);
        }

        return interfaceIdiom;
    }

    private void savePreference(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        // A null value removes the key rather than storing it, so later reads fall back to their
        // defaults.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // commit writes synchronously, so each save blocks the calling thread until the
        // preferences file is written.
        editor.commit();
    }

    private void savePreference(String key, boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private void savePreference(String key, int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private void deletePreference(String key) {
        // Used by getDeviceToken to clear token data after a build change.
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }
}
