/*
 * Parses a push payload string into a flat set of fields that GcmReceiver uses to decide how to
 * display the push. The aps object and its alert and sound keys, the nested other and FA objects,
 * and the FA identifier are all required: if any is missing, the JSONException escapes and no
 * PushData is returned. Badge, url, section, the force-display flag and the custom parameters are
 * optional, falling back to -1, null, null, false and a null map. Since the identifier is
 * required, a successfully parsed object always has a non-null identifier, which getHashCode
 * depends on.
 */
package com.dorbevex.android.internal.push;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PushData {
    private String identifier;
    private String message;
    private boolean sound;
    private int badge;
    private String section;
    private String url;
    private HashMap<String, String> customParams;
    private boolean shouldForceDisplayWhenForeground;

    public static PushData parseJSon(String json) throws JSONException {
        PushData resultPush = new PushData();

        JSONObject rootJson = new JSONObject(json);
        JSONObject apsJson = rootJson.getJSONObject(Names.ROOT_KEY);
        resultPush.setMessage(apsJson.getString(Names.ALERT_KEY));
        // sound becomes true only for the exact string "default". Any other value gives false, and
        // a missing key throws.
        resultPush.setSound("default".equals(apsJson.getString(Names.SOUND_KEY)));
        resultPush.setBadge(safeGetInt(apsJson, Names.BADGE_KEY));

        // The variable is reused to step down from aps to other to FA; every key read after this
        // point comes from the FA object.
        apsJson = apsJson.getJSONObject(Names.OTHER_KEY);
        apsJson = apsJson.getJSONObject(Names.FA_KEY);

        resultPush.safeSetCustomParams(apsJson);
        resultPush.setIdentifier(apsJson.getString(Names.IDENTIFIER_KEY));
        resultPush.setUrl(safeGetString(apsJson, Names.URL_KEY));
        resultPush.setSection(safeGetString(apsJson, Names.SECTION_KEY));
        // optBoolean returns false when the key is absent, so this field never aborts the parse.
        resultPush.setShouldForceDisplayWhenForeground(apsJson.optBoolean(Names.SHOULD_FORCE_DISPLAY_WHEN_FOREGROUND_KEY));

        return resultPush;
    }

    /**
     * All or nothing: if the array is missing, or any entry lacks its k or v string, the exception
     * skips setCustomParams and customParams stays null, discarding entries already read. For a
     * duplicate key the later entry wins, so [{k:a,v:1},{k:a,v:2}] gives a=2.
     */
    private void safeSetCustomParams(JSONObject json) {
        HashMap<String, String> customParams = new HashMap<String, String>();
        try {
            JSONArray customParamsArray = json.getJSONArray(Names.CUSTOM_PARAMS_KEY);
            for (int i = 0; i < customParamsArray.length(); i++) {
                JSONObject customParam = customParamsArray.getJSONObject(i);
                String key = customParam.getString(Names.CUSTOM_PARAMS_KEY_KEY);
                String value = customParam.getString(Names.CUSTOM_PARAMS_VALUE_KEY);
                customParams.put(key, value);
            }
            setCustomParams(customParams);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Returns -1 when the key is missing or not an int; GcmReceiver shows a badge only when the
     * value is greater than 0.
     */
    private static int safeGetInt(JSONObject json, String key) {
        try {
            return json.getInt(key);
        } catch (JSONException ignore) {
            return -1;
        }
    }

    private static String safeGetString(JSONObject json, String key) {
        try {
            return json.getString(key);
        } catch (JSONException ignore) {
            return null;
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    /**
     * Serves as both the notification id and the PendingIntent request code, so pushes with equal
     * identifiers share both.
     */
    public int getHashCode() {
        return identifier.hashCode();
    }

    /**
     * True only when url is neither null nor empty.
     */
    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    public HashMap<String, String> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(HashMap<String, String> customParams) {
        this.customParams = customParams;
    }

    public boolean isShouldForceDisplayWhenForeground() {
        return shouldForceDisplayWhenForeground;
    }

    public void setShouldForceDisplayWhenForeground(boolean shouldForceDisplayWhenForeground) {
        this.shouldForceDisplayWhenForeground = shouldForceDisplayWhenForeground;
    }

    @Override
    public String toString() {
        return "PushData{" +
                "identifier='" + identifier + '\'' +
                ", message='" + message + '\'' +
                ", sound=" + sound +
                ", badge=" + badge +
                ", section='" + section + '\'' +
                ", url='" + url + '\'' +
                ", customParams=" + customParams +
                ", shouldForceDisplayWhenForeground=" + shouldForceDisplayWhenForeground +
                '}';
    }
}
