package com.dorbevex.android.internal.campaigns;

import com.dorbevex.android.internal.campaigns.object.Campaign;
import com.dorbevex.android.internal.campaigns.object.ClassicCampaign;
import com.dorbevex.android.internal.campaigns.object.EvaluationCampaign;
import com.dorbevex.android.internal.campaigns.object.RichCampaign;
import com.dorbevex.android.internal.object.FACampaign;
import com.dorbevex.android.internal.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a stored FACampaign into its typed Campaign object.
 */
public class CampaignUtils {

    private static final String TAG = "campaign.Utils";

    /**
     * The content must be a JSON object string, otherwise JSONException propagates to the caller.
     * An unknown type code is logged and gives null rather than throwing.
     */
    public static Campaign getCampaign(FACampaign campaign) throws JSONException {
        String identifier = campaign.getIdentifier();
        String content = campaign.getContent();
        Campaign resultCampaign;
        // stored type codes: 1 classic, 2 evaluation, 3 rich
        switch (campaign.getType()) {
            case 1:
                resultCampaign = ClassicCampaign.parse(identifier, new JSONObject(content));
                break;
            case 2:
                resultCampaign = EvaluationCampaign.parse(identifier, new JSONObject(content));
                break;
            case 3:
                resultCampaign = RichCampaign.parse(identifier, new JSONObject(content));
                break;
            default:
                    Ln.e(TAG, "Wrong type ?? : " + campaign.getType() + " for " + campaign);
                    resultCampaign = null;
        }
        return resultCampaign;
    }
}
