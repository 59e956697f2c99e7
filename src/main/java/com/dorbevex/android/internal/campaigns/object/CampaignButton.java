/*
 * Models one campaign button parsed from a JSON array: its label, an action derived from the
 * action string, and an optional url, section and parameters. doAction carries out the action
 * against an Android Context by opening the url, the store rating page, or the host app's launch
 * activity with the section and parameters as extras. Positive and negative buttons do nothing in
 * doAction; CampaignDialog uses those two actions to choose the dialog button slot.
 */
package com.dorbevex.android.internal.campaigns.object;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorbevex.android.DorbeVex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignButton {

    private String identifier;
    private String text;
    private String url;
    private String section;
    private Map<String, String> parameters = new HashMap<String, String>();
    private Action action;


    /**
     * identifier, text and action are required, and a missing one throws JSONException, which
     * aborts the whole list. url only needs to exist, while section and parameters are skipped
     * when null or empty.
     */
    public static List<CampaignButton> parse(JSONArray array) throws JSONException {
        List<CampaignButton> buttons = new ArrayList<CampaignButton>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CampaignButton button = new CampaignButton();
            button.identifier = json.getString("identifier");
            button.text = json.getString("text");
            button.setAction(json.getString("action"));
            if (json.has("url")) {
                button.url = json.getString("url");
            }
            if (isValuePresentForKey(json, "section")) {
                // section is read as an int and stored as text, e.g. 3 becomes "3".
                button.section = String.valueOf(json.getInt("section"));
            }
            if (isValuePresentForKey(json, "parameters")) {
                // parameters is an array of objects whose keys are merged into one map. A key
                // repeated in a later object overwrites the earlier value, and null or empty
                // values are dropped.
                JSONArray pas = json.getJSONArray("parameters");
                for (int j = 0; j < pas.length(); j++) {
                    JSONObject pa = pas.getJSONObject(j);
                    Iterator<String> keys = pa.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (isValuePresentForKey(pa, key)) {
                            button.parameters.put(key, pa.getString(key));
                        }
                    }
                }
            }
            buttons.add(button);
        }
        return buttons;
    }

    /**
     * True only when the key exists, is not JSON null and its string form is non-empty, e.g. ""
     * gives false and 0 gives true. A JSONException leaves the result false.
     */
    private static boolean isValuePresentForKey(JSONObject o, String key) {
        boolean present = false;
        try {
            if (o.has(key) && !o.isNull(key) && o.get(key).toString().length() > 0) {
                present = true;
            }
        } catch (JSONException e) {
        }
        return present;
    }

    public boolean isPositive() {
        return action == Action.POSITIVE;
    }

    public boolean isNegative() {
        return action == Action.NEGATIVE;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getSection() {
        return section;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public Action getAction() {
        return action;
    }

    public enum Action {
        NEGATIVE, POSITIVE, URL, SECTION, RATE_APP
    }

    /**
     * Matching ignores case, so "URL" gives URL. Any other string, including "positive" or an
     * unknown word, becomes POSITIVE.
     */
    public void setAction(String type) {
        if ("url".equalsIgnoreCase(type)) {
            action = Action.URL;
        } else if ("section".equalsIgnoreCase(type)) {
            action = Action.SECTION;
        } else if ("negative".equalsIgnoreCase(type)) {
            action = Action.NEGATIVE;
        } else if ("rate_app".equalsIgnoreCase(type)) {
            action = Action.RATE_APP;
        } else {
            action = Action.POSITIVE;
        }
    }

    public void doAction(Context context) {
        switch (action) {
            case URL:
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                break;
            case RATE_APP:
                startStoreRatePage(context);
                break;
            case SECTION:
                startSection(context);
                break;
            default:
                break;
        }
    }

    public void startStoreRatePage(Context context) {
        String appPackageName = context.getPackageName();
        try {
            // The market: URI is handled by a store app if one is installed. If none is, the
            // ActivityNotFoundException switches to the web page for the same package.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }

    }

    public void startSection(Context context) {
        // Relaunches the host app through its launcher intent. setFlags replaces any flags that
        // intent had with REORDER_TO_FRONT, so an existing instance is brought forward instead of
        // a new one being created.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra(DorbeVex.EXTRA_FA_SECTION, section);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!parameters.isEmpty()) {
            Iterator<String> keys = parameters.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                intent.putExtra(key, parameters.get(key));
            }
        }
        context.startActivity(intent);
    }
}
