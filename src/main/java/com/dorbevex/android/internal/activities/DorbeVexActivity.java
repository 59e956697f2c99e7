package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.campaigns.CampaignManager;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Set;

/**
 * Trampoline activity: it refreshes campaigns, brings the app forward when needed, broadcasts the
 * campaign id, and finishes at once.
 */
public class DorbeVexActivity extends Activity {

    private static final String TAG = "DorbeVexActivity";

    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //ensure that we are up to date
        Hub.getApiRequest().updateCampaigns();

        Bundle extra = getIntent().getExtras();

        Intent launchCampaignIntent = new Intent(CampaignManager.ACTION_DISPLAY_CAMPAIGN);

        Intent launchAppIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        // Extras must be present. Every other extra is copied with getString, so a value that is
        // not a String arrives as null.
        Set<String> keySet = extra.keySet();
        for (String key : keySet) {
            if (TextUtils.equals(key, DorbeVex.EXTRA_FA_CAMPAIGN_ID)) {
                id = extra.getString(DorbeVex.EXTRA_FA_CAMPAIGN_ID);
                launchCampaignIntent.putExtra(DorbeVex.EXTRA_FA_CAMPAIGN_ID, id);
                Ln.d(TAG, "Campaign to launch : " + id);
            } else {
                // every other extra is passed on to the app launch intent
                launchAppIntent.putExtra(key, extra.getString(key));
            }
        }

        launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // only launch the app if it is not already in the foreground
        if (!Hub.getSessionManager().isCurrentStateForeground()) {
            startActivity(launchAppIntent);
        }

        // ask for the campaign to be displayed
        sendBroadcast(launchCampaignIntent);

        finish();
    }

}
