package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.object.FACampaign;
import com.dorbevex.android.internal.object.FALog;
import com.dorbevex.android.internal.object.FASession;
import com.dorbevex.android.internal.utils.Ln;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request method blocks the calling thread for the network call plus the retry waits in
 * RequestSender.
 */
public class RequestManager {

    //  //////////////
    //  TAG
    //  //////////////
    private static final String TAG = "RequestManager";

    /**
     * Build the JSON String which contains Configuration properties
     *
     * @return a JSON string filled with properties inside Configuration
     * @see com.dorbevex.android.internal.Configuration
     */
    public static String getJsonConfiguration() {
        // Create the returned JSON object
        JSONObject json = new JSONObject();

        // Fill JSON with Configuration property
        try {
            // Device information
            json.put(Constants.JSON_DEVICE_ID, Configuration.getDeviceId());              // Device id
            // JSONObject.put removes the key for a null value, so a getter returning null leaves
            // its key out of the body.
            json.put(Constants.JSON_DEVICE_TYPE, Configuration.getDeviceType());          // Device type
            json.put(Constants.JSON_DEVICE_MODEL, Configuration.getDeviceModel());        // Device model

            // System information
            json.put(Constants.JSON_OS, Configuration.getOs()); // Android version
            json.put(Constants.JSON_LANG, Configuration.getLang());                        // Device language

            // Network information
            json.put(Constants.JSON_MCC, Configuration.getMcc());                          // Device MCC
            json.put(Constants.JSON_MNC, Configuration.getMnc());                          // Device MNC

            // Application information
            json.put(Constants.JSON_JAILBROKEN, Configuration.isJailbroken());            // Device is rooted
            json.put(Constants.JSON_BUNDLE_ID, Configuration.getBundleId());               // Real app id (android style)
            json.put(Constants.JSON_BUILD_NUMBER, Configuration.getBuildNumber());         // AppBuild
            json.put(Constants.JSON_BUNDLE_VERSION,                                         // App version (text)
                    Configuration.getBundleVersionName());

            // User information
            json.put(Constants.JSON_INTERFACE_IDIOM, Configuration.getInterfaceIdiom());  // Interface Idiom

            // SDK information
            json.put(Constants.JSON_SESSION_TIMEOUT, Configuration.getSessionTimeout());   // Session timeout
            json.put(Constants.JSON_SDK_VERSION, Configuration.getSdkVersion());           // SDK Version
            json.put(Constants.JSON_SDK_PLATFORM, Configuration.getSdkPlatform());        // SDK Platform

            // Time information
            json.put(Constants.JSON_TIMEZONE, Configuration.getTimezone());                // Timezone

        } catch (JSONException e) {
            // The keys put before the failing one are kept, and that partial object is still
            // serialised.
            Ln.e(TAG, "cannot format configuration JSon");
        }

        return json.toString();
    }

    /**
     * Send request to the server to obtain the subdomain url we need to send logs to.
     *
     * @param faid                The faid
     * @param subdomainServiceUrl The service url to call
     * @return The domain where it is requested to send logs, or null if it fails to request the domain.
     */
    public String getUrlSubdomain(String faid, URL subdomainServiceUrl) {
        // Check parameters (the faid)
        String urlDomain = null;
        // A null faid skips the network entirely and returns null.
        if (faid != null) {

            RequestSender requestSender = new RequestSender();

            // Build the url and set to RequestSender
            requestSender.setUrl(subdomainServiceUrl);

            // Write content and set to RequestSender
            String content = buildSubdomainContent(faid);
            // This body is form-style text, for example FAID=abc, not JSON like the other
            // requests.
            requestSender.setContent(content);

            // Send request on network
            JSONObject json = requestSender.sendRequest();

            // Read the response data
            if (json != null) {
                try {
                    // A missing success key throws here and is caught, so the method returns null.
                    boolean success = json.getBoolean(Constants.JSON_SUCCESS);
                    if (success) {
                        JSONObject result = json.getJSONObject(Constants.JSON_RESULT);
                        // Expected shape: {"success":true,"result":{"service_domain":...}}.
                        urlDomain = result.getString(Constants.JSON_SERVICE_DOMAIN);
                    }
                } catch (JSONException e) {
                    Ln.e(TAG, "Cannot read JSON for Subdomain request", e);
                }
            }
        }

        return urlDomain;
    }

    /**
     * Send json configuration to the server to log the session at launch
     *
     * @param faid             The faid used for the request
     * @param callUrl          The url called
     * @param configurationJSON the json configuration to send
     * @return The sessionId of this new session, or null if there's an error
     */
    public String getSessionId(String faid, URL callUrl, String configurationJSON) {
        // Check parameters
        String sessionId = null;
        if (faid != null && callUrl != null) {

            RequestSender requestSender = new RequestSender();

            // Build the url and set to RequestSender
            requestSender.setUrl(callUrl);

            // Write content and set to RequestSender
            JSONObject content = new JSONObject();
            JSONObject configJSON;
            // The configuration string is parsed back so it nests as an object rather than as an
            // escaped string. Malformed text returns null before any request is made.
            try {
                // Put JSON in a JSONObject
                configJSON = new JSONObject(configurationJSON);

                // Put the Configuration_JSON in the complete JSON
                content.put(Constants.JSON_SESSION_DATA, configJSON);
            } catch (JSONException e) {
                Ln.e(TAG, "Cannot write JSON sessionData");
                return null;
            }
            try {
                // put faid in JSON
                content.put(Constants.FAID, faid);
            } catch (JSONException e) {
                Ln.e(TAG, "Cannot write JSON for Subdomain request", e);
                return null;
            }

            requestSender.setContent(content.toString());

            // Send request on network
            JSONObject json = requestSender.sendRequest();

            // Read the response data
            if (json != null) {
                try {
                    // Body sent is {"sessionData":{...},"FAID":faid}; the id is read from
                    // result.sessionId.
                    boolean success = json.getBoolean(Constants.JSON_SUCCESS);
                    if (success) {
                        JSONObject result = json.getJSONObject(Constants.JSON_RESULT);
                        sessionId = result.getString(Constants.JSON_SESSION_ID);
                    }
                } catch (JSONException e) {
                    Ln.e(TAG, "Cannot read JSON for SessionId request", e);
                }
            }

        } else {
            Ln.e(TAG, "null attribute faid:" + faid + " domain:" + callUrl);
        }

        return sessionId;
    }

    /**
     * Send sessions and logs to the server.
     *
     * @param faid             faid used for the request
     * @param callUrl          url to call to send logs
     * @param sessionsToSend   list of sessions to send
     * @return true if success false else
     */
    public boolean sendLogsToServer(String faid, URL callUrl, List<FASession> sessionsToSend) {
        // Check if there are data to send
        if (sessionsToSend.size() == 0) {
            Ln.d(TAG, "No session to send, skipping");
            return true;
        }

        // Check parameters
        boolean success = false;
        // A null faid returns false without touching the network.
        if (faid != null) {

            RequestSender requestSender = new RequestSender();

            // Build the url and set to RequestSender
            requestSender.setUrl(callUrl);

            // Write content and set to RequestSender
            JSONObject content = new JSONObject();
            JSONArray logs = NetworkUtils.sessionsToJSON(sessionsToSend);

            try {
                // Put the sessions in the complete JSON
                content.put(Constants.JSON_LOG_SESSIONS, logs);
                // put faid in JSON
                content.put(Constants.FAID, faid);
            } catch (JSONException e) {
                Ln.e(TAG, "Cannot write JSON for Subdomain request", e);
                return false;
            }
            requestSender.setContent(content.toString());

            // Send request on network
            JSONObject json = requestSender.sendRequest();

            // Read the response data
            if (json != null) {
                try {
                    // Only the server's success flag decides the result. No response, or a missing
                    // key, leaves it false.
                    success = json.getBoolean(Constants.JSON_SUCCESS);
                } catch (JSONException e) {
                    Ln.e(TAG, "Cannot read JSON for SessionId request", e);
                }
            }
        }

        return success;
    }

    /**
     * A single optin value sets the alert, sound and badge flags alike. A missing success key in
     * the response throws JSONException to the caller.
     */
    public boolean sendNotificationToken(final String faid, final URL serviceUrl, final String deviceId, final String token,
                                         final String bundleId, boolean optin) throws JSONException {

        Ln.d(TAG, "sendNotificationToken for (token = " + token + " : optin =" + optin + ")");
        boolean isOk;

        RequestSender requestSender = new RequestSender();
        requestSender.setUrl(serviceUrl);

        JSONObject postInfo = new JSONObject();

        // put parameters in POST body.
        postInfo.put(Constants.FAID, faid);
        postInfo.put(Constants.JSON_DEVICE_ID, deviceId);
        postInfo.put(Constants.JSON_DEVICE_TOKEN, token);
        postInfo.put(Constants.JSON_BUNDLE_ID, bundleId);
        postInfo.put(Constants.JSON_ACCEPT_ALERT, optin);
        postInfo.put(Constants.JSON_ACCEPT_SOUND, optin);
        postInfo.put(Constants.JSON_ACCEPT_BADGE, optin);

        requestSender.setContent(postInfo.toString());

        // Send request on network.
        JSONObject json = requestSender.sendRequest();

        // Read response for success
        if (null != json) {
            isOk = json.getBoolean(Constants.JSON_SUCCESS);
        } else {
            isOk = false;
            Ln.d(TAG, "No response from sendNotificationToken");
        }
        return isOk;
    }

    public List<FACampaign> getCampaigns(final String faid, final URL serviceUrl,
                                         final String deviceId, final String lang,
                                         final String bundleId) throws JSONException {

        List<FACampaign> myCampaigns = new ArrayList<FACampaign>();

        // Send my request.
        RequestSender requestSender = new RequestSender();
        URL campaignUrl = buildCampaignUrl(faid, serviceUrl, deviceId, lang, bundleId);
        requestSender.setUrl(campaignUrl);
        // Content stays null, so no request body is written for this GET.
        requestSender.setRequestMethod("GET");

        // Send request on network.
        JSONObject json = requestSender.sendRequest();

        // Read response for success and add campaign if needed
        if (null != json) {
            // If the response lacks success or result, JSONException reaches the caller. The same
            // happens for any malformed campaign, and campaigns parsed so far are lost.
            boolean isOk = json.getBoolean(Constants.JSON_SUCCESS);
            if (isOk) {
                JSONObject result = json.getJSONObject(Constants.JSON_RESULT);
                parseCampaigns(myCampaigns, result);
            }
        }
        return myCampaigns;
    }

    private void parseCampaigns(List<FACampaign> myCampaigns, JSONObject JSONCampaigns) throws JSONException {

        // The result keys are only used to look up each campaign object and are not stored.
        Iterator<String> keys = JSONCampaigns.keys();
        while (keys.hasNext()) {
            // Take key and get result content.
            String key = keys.next();
            JSONObject campaignJSON = JSONCampaigns.getJSONObject(key);

            // Build campaign from JSONObject.
            FACampaign myCampaign = parseCampaign(campaignJSON);

            // Add to list.
            myCampaigns.add(myCampaign);
        }
    }

    private FACampaign parseCampaign(JSONObject campaignJSON) throws JSONException {

        FACampaign campaign = new FACampaign();

        campaign.setIdentifier(campaignJSON.getString(Constants.JSON_CAMPAIGN_IDENTIFIER));
        campaign.setName(campaignJSON.getString(Constants.JSON_CAMPAIGN_NAME));
        campaign.setStartDate(getCampaignDate(campaignJSON, Constants.JSON_CAMPAIGN_START_DATE));
        campaign.setEndDate(getCampaignDate(campaignJSON, Constants.JSON_CAMPAIGN_END_DATE));
        campaign.setType(campaignJSON.getString(Constants.JSON_CAMPAIGN_TYPE));
        // Contents are stored as raw JSON text for the campaign to parse later.
        campaign.setContent(campaignJSON.getJSONObject(Constants.JSON_CAMPAIGN_CONTENTS).toString());

        return campaign;
    }

    private Date getCampaignDate(JSONObject campaignJSON, String jsonKey) throws JSONException {
        // Timestamp is returned in seconds.
        long timestamp = campaignJSON.getLong(jsonKey);
        // The server sends seconds, for example 90 becomes 90000 ms.
        return new Date(timestamp * 1000L);
    }

    // For subdomain request
    private String buildSubdomainContent(String faid) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(Constants.FAID).append("=").append(faid);
        return strBuilder.toString();
    }

    private URL buildCampaignUrl(String faid, URL domainUrl,
                                 String deviceId, String lang,
                                 String bundleId) {
        try {
            StringBuilder strBuilder = new StringBuilder();
            // Gives base?FAID=f&bundleId=b&deviceId=d&lang=l. Values are appended as they are, and
            // a null argument appears as the text null.
            strBuilder.append(domainUrl + "?").append(Constants.FAID).append("=").append(faid);
            strBuilder.append("&").append(Constants.JSON_BUNDLE_ID).append("=").append(bundleId);
            strBuilder.append("&").append(Constants.JSON_DEVICE_ID).append("=").append(deviceId);
            strBuilder.append("&").append(Constants.JSON_LANG).append("=").append(lang);

            // create the URL.
            domainUrl = new URL(strBuilder.toString());
        } catch (MalformedURLException e) {
            Ln.e(TAG, "Impossible to build Campaign url...", e);
        }
        // If building the URL fails, the bare domainUrl without the query is returned.
        return domainUrl;
    }

    /**
     * Calculate the byte size of the sessions list in JSON format
     *
     * @param sessions the sessions list
     * @return the length in byte of the content of sessions list
     */
    public static int getSessionsByteSize(List<FASession> sessions) {
        // The count is in bytes of the default charset (UTF-8 on Android), so é counts as 2.
        return NetworkUtils.sessionsToJSON(sessions).toString().getBytes().length;
    }

    /**
     * Calculate the byte size of the session in JSON format
     *
     * @param session the session
     * @return the length in byte of the content of the session
     */
    public static int getSessionByteSize(FASession session) {
        return NetworkUtils.sessionToJSON(session).toString().getBytes().length;
    }

    /**
     * Calculate the byte size of the log in JSON format
     *
     * @param log the log
     * @return the length in byte of the content of the log
     */
    public static int getLogByteSize(FALog log) {
        return NetworkUtils.logToJSON(log).toString().getBytes().length;
    }
}
