/*
 * Holds a rich campaign's content url and title, both required JSON keys, and returns an action
 * name built from the host package.
 */
package com.dorbevex.android.internal.campaigns.object;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class RichCampaign extends Campaign {

    public static final String RICH_CAMPAIGN_DISPLAY_SUFFIX = ".RICH_CAMPAIGN_VIEW";

    private String url;
    private String title;

    public static RichCampaign parse(String identifier, JSONObject content)
            throws JSONException {
        RichCampaign campaign = new RichCampaign();
        campaign.setIdentifier(identifier);
        campaign.setType(Campaign.Type.RICH);
        campaign.setUrl(content.getString("inapp_content_url"));
        campaign.setTitle(content.getString("inapp_content_title"));
        return campaign;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Appends the suffix to the package name; for example, package com.example.app gives
     * com.example.app.RICH_CAMPAIGN_VIEW.
     */
    public String getIntentTargetHandler(Context context) {
        return context.getPackageName() + RICH_CAMPAIGN_DISPLAY_SUFFIX;
    }
}
