/*
 * Holds the string names that FALogger stores as the name of each log, grouped by prefix into
 * error, system and automatic entries. FALogger's helpers pass these names to logSystem or
 * logAutomatic, which set the log type separately from the name.
 */
package com.dorbevex.android.internal.logger;

/**
 * The list of logs known by the sdk
 */
public class Name {
    public static final String ERROR_MEMORY_WARNING = "FALogNameMemoryWarning";
    /**
     * logCrash files this name under the SYSTEM type, not ERROR, so the prefix does not decide the
     * stored type.
     */
    public static final String ERROR_CRASH = "FALogNameCrash";

    public static final String SYSTEM_START_SESSION = "FALogNameStartSession";
    /**
     * endSession logs this with the session's end date rather than the current time used by the
     * other logs.
     */
    public static final String SYSTEM_END_SESSION = "FALogNameEndSession";
    public static final String SYSTEM_DURATION_SESSION = "FALogNameSessionDuration";

    public static final String SYSTEM_SET_USER_ATTRIBUTE = "FALogNameSetUserAttribute";
    public static final String SYSTEM_REMOVE_USER_ATTRIBUTE = "FALogNameRemoveUserAttribute";
    public static final String SYSTEM_ADD_USER_ATTRIBUTE = "FALogNameAddUserAttribute";

    /**
     * This is not a log name. setUserAgeRange uses it as the JSON key, so an age of 15 with a
     * range of 20 is stored as {"FAUserAttributeAgeRange":"15 20"} under
     * FALogNameSetUserAttribute.
     */
    public static final String SYSTEM_SET_USER_ATTRIBUTE_AGE_RANGE = "FAUserAttributeAgeRange";

    public static final String AUTO_APP_TERMINATED = "FALogNameApplicationTerminated";
    public static final String AUTO_RECEIVE_REMOTE_NOTIFICATION = "FALogNameReceivedRemoteNotification";
    public static final String AUTO_OPEN_FROM_NOTIFICATION = "FALogNameApplicationOpenedFromPushMessage";
    public static final String AUTO_DISMIS_CLASSIC_CAMPAIGN = "FALogNameDismissedClassicCampaign";
    public static final String AUTO_DISMIS_CONVER_CAMPAIGN_GLOBAL = "FALogNameDismissedConversationCampaignGlobal";
    public static final String AUTO_DISMIS_CONVER_CAMPAIGN_NEG = "FALogNameDismissedConversationCampaignNeg";
    public static final String AUTO_DISMIS_CONVER_CAMPAIGN_POS = "FALogNameDismissedConversationCampaignPos";
    public static final String AUTO_DISPLAYED_RICH_CAMPAIGN = "FALogNameDisplayedConversationRichCampaign";

    public static final String AUTO_CONNECTION_TYPE = "FALogNameConnectionType";
    public static final String AUTO_ENTER_FOREGROUND = "FALogNameEnterForeground";
    public static final String AUTO_ENTER_BACKGROUND = "FALogNameEnterBackground";
    /**
     * FALogger.log(Location) stores the details as "latitude,longitude", for example "48.85,2.35".
     */
    public static final String AUTO_LOCATION = "FALogNameLocation";
    public static final String AUTO_CONNECTION_STATUS = "FALogNameConnectionStatus";
    public static final String AUTO_TRY_REGIS_REMOTE = "FALogNameTriedRegistrationForRemoteNotificationThroughSDK";

    public static final String AUTO_APP_CRASH = "FALogNameApplicationCrashed";

    public static final String AUTO_USER_OPTED_IN = "FALogNameUserOptedIn";
    public static final String AUTO_USER_OPTED_OUT = "FALogNameUserOptedOut";
}
