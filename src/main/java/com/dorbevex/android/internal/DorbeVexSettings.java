/*
 * Compile-time constants read by Configuration: SDK version and platform, the default session
 * length, the manifest meta-data key for test mode, production and testing URL sets, request
 * timeout and retry count, the sender id, and the consent defaults used when no choice is stored.
 */
package com.dorbevex.android.internal;

class DorbeVexSettings {

    static final String DORBEVEX_SDK_VERSION = "2.0.6";
    static final String DORBEVEX_SDK_PLATFORM = "Android";
    /**
     * In seconds; the starting value of Configuration's sessionDuration.
     */
    static final int DEFAULT_SESSION_DURATION = 120;

    /**
     * Manifest meta-data key that switches Configuration to the testing URLs.
     */
    static final String URL_BUILD_PACK_TEST_PLATFORM = "URL_BUILD_PACK_TEST_PLATFORM";

    static final String SERVICE_DOMAIN_PROD = "https://auth.sdk-vendor.example/api/deployment";
    static final String SERVICE_DOMAIN_TESTING = "https://sdk-vendor-test.example/api/deployment";
    /**
     * Every production URL except the service domain contains a %s format slot; none of the
     * testing URLs do.
     */
    static final String SESSION_ID_PROD = "https://%s.sdk-vendor.example/api/sessionId";
    static final String SESSION_ID_TESTING = "https://sdk-vendor-test.example/api/sessionId";
    static final String SEND_LOGS_PROD = "https://%s.sdk-vendor.example/api/logs";
    static final String SEND_LOGS_TESTING = "https://sdk-vendor-test.example/api/logs";
    static final String CAMPAIGNS_PROD = "https://%s.sdk-vendor.example/api/campaigns";
    static final String CAMPAIGNS_TESTING = "https://sdk-vendor-test.example/api/campaigns";
    static final String NOTIFICATION_PROD = "https://%s.sdk-vendor.example/api/notification";
    static final String NOTIFICATION_TESTING = "https://sdk-vendor-test.example/api/notification";

    static final int REQUEST_TIMEOUT = 25000;
    static final int REQUEST_RETRY_VALUE = 3;

    static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    static final boolean DEFAULT_LOCATION_AUTHORIZATION = false;
    /**
     * Used when no choice is stored: location sending starts off, while logs and push start on.
     */
    static final boolean DEFAULT_LOG_AUTHORIZATION = true;
    static final boolean DEFAULT_PUSH_AUTHORIZATION = true;
}
