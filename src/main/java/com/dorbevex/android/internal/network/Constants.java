/*
 * Holds the names shared by the network package: the JSON keys for the configuration, session,
 * log, push-token and campaign payloads, the keys of the success/result wrapper read from server
 * responses, and the date pattern used to stamp logs.
 */
package com.dorbevex.android.internal.network;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;

/* package */ class Constants {

    /**
     * RequestManager reads each response as a boolean under "success" and, only when it is true, a
     * payload object under "result".
     */
    public static final String JSON_RESULT = "result";
    public static final String JSON_SUCCESS = "success";
    /**
     * Also used as a plain parameter name: the subdomain request body is sent as FAID=value, and
     * the campaign GET URL carries it as a query parameter.
     */
    public static final String FAID = "FAID";

    // Constants
    public static final String JSON_SERVICE_DOMAIN = "service_domain";
    public static final String JSON_DEVICE_ID = "deviceId";
    public static final String JSON_DEVICE_TYPE = "deviceType";
    public static final String JSON_DEVICE_MODEL = "deviceModel";
    public static final String JSON_OS = "OS";
    public static final String JSON_LANG = "lang";
    public static final String JSON_MCC = "MCC";
    public static final String JSON_MNC = "MNC";
    public static final String JSON_JAILBROKEN = "jailbroken";
    public static final String JSON_BUNDLE_ID = "bundleId";
    public static final String JSON_BUILD_NUMBER = "buildNumber";
    public static final String JSON_BUNDLE_VERSION = "bundleVersion";
    public static final String JSON_INTERFACE_IDIOM = "interfaceIdiom";
    /**
     * Read from the "result" object of the session-creation response.
     */
    public static final String JSON_SESSION_ID = "sessionId";

    public static final String JSON_SESSION_TIMEOUT = "sessionTimeout";
    public static final String JSON_SDK_VERSION = "sdkVersion";
    public static final String JSON_SDK_PLATFORM = "sdkPlatform";
    public static final String JSON_TIMEZONE = "timezone";


    public static final String JSON_FAID = "FAID";
    public static final String JSON_SESSION_DATA = "sessionData";

    // JSON Key
    public static final String JSON_LOG_USER_ID = "logUserId";
    public static final String JSON_LOG_TYPE = "logType";
    public static final String JSON_LOG_DATE = "logDate";
    public static final String JSON_LOG_DETAILS = "logDetails";
    public static final String JSON_LOG_NAME = "logName";
    public static final String JSON_LOG_SESSIONS = "sessions";
    /**
     * Same text as JSON_SESSION_ID, but written into each session of the upload payload rather
     * than read from a response.
     */
    public static final String JSON_LOG_SESSION_ID = "sessionId";
    public static final String JSON_LOG_LOGS = "logs";
    
    public static final String JSON_DEVICE_TOKEN = "deviceToken";
    public static final String JSON_ACCEPT_ALERT = "acceptAlert";
    public static final String JSON_ACCEPT_SOUND = "acceptSound";
    public static final String JSON_ACCEPT_BADGE = "acceptBadge";
    public static final String JSON_CAMPAIGN_CONTENTS = "contents" ;
    public static final String JSON_CAMPAIGN_TYPE = "type";
    /**
     * Both campaign dates are read as seconds since the epoch and multiplied by 1000 to build a
     * Date.
     */
    public static final String JSON_CAMPAIGN_END_DATE = "end_date";
    public static final String JSON_CAMPAIGN_START_DATE = "start_date";
    public static final String JSON_CAMPAIGN_IDENTIFIER = "identifier";
    public static final String JSON_CAMPAIGN_NAME = "name";

    /**
     * 'T' is a literal, S is milliseconds and Z writes the RFC 822 offset, such as +0200. The
     * pattern uses the default locale and time zone.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZ");

}
