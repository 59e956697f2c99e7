/*
 * Holds the text of an evaluation campaign as thirteen strings in three groups (global, negative
 * and positive), each read by key from JSON. Unlike the other campaign parsers, parse never
 * throws. Each key is read through get, which turns a missing value into an empty string.
 */
package com.dorbevex.android.internal.campaigns.object;

import com.dorbevex.android.internal.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationCampaign extends Campaign implements CampaignDialog.Callback {
    private static final String TAG = "EvaluationCampaign";
    private String globalTitle;
    private String globalContents;
    private String globalPos;
    private String globalNeg;
    private String globalDismiss;
    private String negTitle;
    private String negContents;
    private String negDismiss;
    private String posTitle;
    private String posContents;
    private String posRate;
    private String posDismiss;
    private String posRateUrl;


    /**
     * Type and identifier are set first. With an empty JSON object, every text field ends up as ""
     * and thirteen errors are logged, one per key.
     */
    public static EvaluationCampaign parse(String identifier, JSONObject json) {
        EvaluationCampaign campaign = new EvaluationCampaign();
        campaign.setType(Type.EVALUATION);
        campaign.setIdentifier(identifier);

        campaign.setGlobalTitle(get(json, "global_title"));
        campaign.setGlobalContents(get(json, "global_contents"));
        campaign.setGlobalPos(get(json, "global_pos"));
        campaign.setGlobalNeg(get(json, "global_neg"));
        campaign.setGlobalDismiss(get(json, "global_dismiss"));

        campaign.setNegTitle(get(json, "neg_title"));
        campaign.setNegContents(get(json, "neg_contents"));
        campaign.setNegDismiss(get(json, "neg_dismiss"));

        // The positive group has five keys and the negative group three; pos_rate_url has no
        // negative counterpart.
        campaign.setPosTitle(get(json, "pos_title"));
        campaign.setPosContents(get(json, "pos_contents"));
        campaign.setPosRate(get(json, "pos_rate"));
        campaign.setPosDismiss(get(json, "pos_dismiss"));
        campaign.setPosRateUrl(get(json, "pos_rate_url"));

        return campaign;
    }

    /**
     * A missing key raises JSONException, which is logged with the key name and replaced by an
     * empty string, so one absent field never stops the others from being parsed.
     */
    private static String get(JSONObject json, String key) {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            Ln.e(TAG, "Cannot parse key : " + key, e);
        }
        return "";
    }

    @Override
    public void buttonClicked(CampaignButton button) {
    }

    public String getGlobalTitle() {
        return globalTitle;
    }

    public void setGlobalTitle(String globalTitle) {
        this.globalTitle = globalTitle;
    }

    public String getGlobalContents() {
        return globalContents;
    }

    public void setGlobalContents(String globalContents) {
        this.globalContents = globalContents;
    }

    public String getGlobalPos() {
        return globalPos;
    }

    public void setGlobalPos(String globalPos) {
        this.globalPos = globalPos;
    }

    public String getGlobalNeg() {
        return globalNeg;
    }

    public void setGlobalNeg(String globalNeg) {
        this.globalNeg = globalNeg;
    }

    public String getGlobalDismiss() {
        return globalDismiss;
    }

    public void setGlobalDismiss(String globalDismiss) {
        this.globalDismiss = globalDismiss;
    }

    public String getNegTitle() {
        return negTitle;
    }

    public void setNegTitle(String negTitle) {
        this.negTitle = negTitle;
    }

    public String getNegContents() {
        return negContents;
    }

    public void setNegContents(String negContents) {
        this.negContents = negContents;
    }

    public String getNegDismiss() {
        return negDismiss;
    }

    public void setNegDismiss(String negDismiss) {
        this.negDismiss = negDismiss;
    }

    public String getPosTitle() {
        return posTitle;
    }

    public void setPosTitle(String posTitle) {
        this.posTitle = posTitle;
    }

    public String getPosContents() {
        return posContents;
    }

    public void setPosContents(String posContents) {
        this.posContents = posContents;
    }

    public String getPosRate() {
        return posRate;
    }

    public void setPosRate(String posRate) {
        this.posRate = posRate;
    }

    public String getPosDismiss() {
        return posDismiss;
    }

    public void setPosDismiss(String posDismiss) {
        this.posDismiss = posDismiss;
    }

    public String getPosRateUrl() {
        return posRateUrl;
    }

    public void setPosRateUrl(String posRateUrl) {
        this.posRateUrl = posRateUrl;
    }
}
