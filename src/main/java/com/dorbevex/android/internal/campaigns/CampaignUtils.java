/*
 * Turns a stored campaign record into a typed Campaign by parsing its content string as JSON with
 * the parser chosen by the record's type. Parse errors propagate to the caller as JSONException.
 */
package com.dorbevex.android.internal.campaigns;

import com.dorbevex.android.internal.campaigns.object.Campaign;
import com.dorbevex.android.internal.campaigns.object.ClassicCampaign;
import com.dorbevex.android.internal.campaigns.object.EvaluationCampaign;
import com.dorbevex.android.internal.campaigns.object.RichCampaign;
import com.dorbevex.android.internal.object.FACampaign;
import com.dorbevex.android.internal.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignUtils {

    private static final String TAG = "campaign.Utils";

    public static Campaign getCampaign(FACampaign campaign) throws JSONException {
        String identifier = campaign.getIdentifier();
        String content = campaign.getContent();
        Campaign resultCampaign;
        switch (campaign.getType()) {
            case FACampaign.TYPE_CLASSIC:
                resultCampaign = ClassicCampaign.parse(identifier, new JSONObject(content));
                break;
            case FACampaign.TYPE_EVALUATION:
                resultCampaign = EvaluationCampaign.parse(identifier, new JSONObject(content));
                break;
            case FACampaign.TYPE_RICH:
                resultCampaign = RichCampaign.parse(identifier, new JSONObject(content));
                break;
            // An unrecognised type is logged and yields null rather than an exception, so the
            // caller receives null.
            default:
                    Ln.e(TAG, "Wrong type ?? : " + campaign.getType() + " for " + campaign);
                    resultCampaign = null;
        }
        return resultCampaign;
    }
}
