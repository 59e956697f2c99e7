/*
 * Holds a classic message campaign: its title, text, dismiss-button label and extra buttons, all
 * read from JSON by parse.
 */
package com.dorbevex.android.internal.campaigns.object;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassicCampaign extends Campaign {

    private String title;
    private String text;
    private String dismissButtonText;
    private List<CampaignButton> campaignButtons;

    /**
     * Every key is required. A missing message_title, message_contents, dismiss_btn or buttons
     * array, or a bad button entry, throws JSONException, and no campaign is returned.
     */
    public static ClassicCampaign parse(String identifier, JSONObject content) throws JSONException {
        ClassicCampaign campaign = new ClassicCampaign();
        campaign.setType(Type.CLASSIC);
        campaign.setIdentifier(identifier);
        campaign.setTitle(content.getString("message_title"));
        campaign.setText(content.getString("message_contents"));
        // The dismiss label is kept apart from the buttons list and is not parsed as a
        // CampaignButton.
        campaign.setDismissButtonText(content.getString("dismiss_btn"));
        campaign.setCampaignButtons(CampaignButton.parse(content.getJSONArray("buttons")));

        return campaign;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDismissButtonText() {
        return dismissButtonText;
    }

    public void setDismissButtonText(String dismissButtonText) {
        this.dismissButtonText = dismissButtonText;
    }

    public List<CampaignButton> getCampaignButtons() {
        return campaignButtons;
    }

    public void setCampaignButtons(List<CampaignButton> campaignButtons) {
        this.campaignButtons = campaignButtons;
    }
}
