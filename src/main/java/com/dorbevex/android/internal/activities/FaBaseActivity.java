package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.content.Intent;

import com.dorbevex.android.internal.campaigns.CampaignManager;

/**
 * This class is aimed to be inherited by any activity which are opened because of a campaign.
 */
public class FaBaseActivity extends Activity {

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This is sent on every destruction, including recreation after a configuration change.
        sendBroadcast(new Intent(CampaignManager.CAMPAIGN_STOPPED));
    }
}
