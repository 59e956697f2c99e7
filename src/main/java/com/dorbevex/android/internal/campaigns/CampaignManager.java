/*
 * Shows stored in-app campaigns one at a time in response to internal broadcasts. The constructor
 * registers a receiver whose actions either start a display or clear a busy flag. Each start
 * spawns a worker thread that reads campaigns from the database, parses their JSON content through
 * CampaignUtils, and launches a dialog or rich-content activity depending on the campaign type.
 * The flag campaignCurrentlyDisplayed is shared between the receiver and those threads: a worker
 * sets it after a launch, and only a CAMPAIGN_STOPPED broadcast clears it. Each campaign picked
 * for display is then marked as viewed in the database.
 */
package com.dorbevex.android.internal.campaigns;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.RichCampaignActivity;
import com.dorbevex.android.internal.campaigns.object.Campaign;
import com.dorbevex.android.internal.campaigns.object.RichCampaign;
import com.dorbevex.android.internal.logger.FALogger;
import com.dorbevex.android.internal.object.FACampaign;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.util.List;

import org.json.JSONException;

public class CampaignManager {

    private static final String TAG = "CampaignManager";
    public static final String CAMPAIGNS_UPDATED = "com.dorbevex.internal.CAMPAIGNS_UPDATED";
    public static final String CAMPAIGN_STOPPED = "com.dorbevex.internal.CAMPAIGN_STOPPED";
    public static final String ACTION_DISPLAY_CAMPAIGN = "com.dorbevex.internal.DISPLAY";
    private Context context;
    private Database database;
    /**
     * True from a completed launch until CAMPAIGN_STOPPED arrives; while it is true,
     * CAMPAIGNS_UPDATED and DISPLAY broadcasts start nothing. It is written on worker threads and
     * read on the receiver's thread.
     */
    private boolean campaignCurrentlyDisplayed = false;
    private FALogger logger;

    public CampaignManager(Context context, Database database, FALogger logger) {
        this.context = context;
        this.database = database;
        this.logger = logger;
        IntentFilter filter = new IntentFilter(CAMPAIGNS_UPDATED);
        filter.addAction(CAMPAIGN_STOPPED);
        filter.addAction(CAMPAIGNS_UPDATED);
        filter.addAction(ACTION_DISPLAY_CAMPAIGN);
        // From Android 13 (API 33) an export flag can be passed. RECEIVER_NOT_EXPORTED keeps
        // broadcasts sent by other apps from reaching this receiver, while older versions use the
        // overload without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Instance field initializers run before the constructor body, so receiver is already assigned
     * when the constructor registers it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Ln.d(TAG, "onReceive() - action:" + action + " campaignDisplayed? " + campaignCurrentlyDisplayed);
            if (CAMPAIGNS_UPDATED.equals(action)) {
                if (canDisplayNewCampaign()) {
                    start(null);
                }
            } else if (CAMPAIGN_STOPPED.equals(action)) {
                campaignCurrentlyDisplayed = false;
                start(null);
            } else if (ACTION_DISPLAY_CAMPAIGN.equals(action)) {
                if (canDisplayNewCampaign()) {
                    // getStringExtra returns null when the id extra, or any extra, is absent.
                    // start(null) then shows the first current campaign instead of a chosen one.
                    String id = intent.getStringExtra(DorbeVex.EXTRA_FA_CAMPAIGN_ID);
                    start(id);
                }
            }
        }

        private boolean canDisplayNewCampaign() {
            return !campaignCurrentlyDisplayed;
        }
    };

    /**
     * Each call spawns a new thread, so database reads and parsing happen off the caller's thread.
     * A null id means show the first current campaign; otherwise the campaign with that id is
     * shown. No queue or lock orders concurrent calls.
     */
    public void start(String id) {
        new Thread(new CampaignDisplayer(id)).start();
    }

    private class CampaignDisplayer implements Runnable {

        private final String id;

        CampaignDisplayer(String campaignId) {
            this.id = campaignId;
        }


        @Override
        public void run() {
            if (id == null) {
                showOneCampaign();
            } else {
                showCampaign(id);
            }
        }

        /**
         * If the database returns null for the id, nothing is displayed and nothing is logged.
         */
        private void showCampaign(String id) {
            FACampaign campaign = database.getCampaign(id);
            if (campaign != null) {
                displayCampaign(campaign);
            }
        }

        /**
         * Only element 0 is displayed. For example, with three current campaigns the other two are
         * only mentioned in the log, and a later start(null) reads the list again.
         */
        private void showOneCampaign() {
            List<FACampaign> facampaigns = database.getCurrentCampaigns();
            if (facampaigns.isEmpty()) {
                Ln.d(TAG, "No campaigns");
            } else {
                if (facampaigns.size() > 1) {
                    Ln.d(TAG, "More than one campaign ! Will only treat the first one");
                }
                // get first campaign
                FACampaign facampaign = facampaigns.get(0);
                displayCampaign(facampaign);
            }
        }

        /**
         * The busy flag is set only when parsing and launching finish without a JSONException. The
         * campaign is marked viewed in both cases, so content that fails to parse is still
         * recorded as viewed.
         */
        private void displayCampaign(FACampaign facampaign)
        {
            try {
                Campaign campaign = CampaignUtils.getCampaign(facampaign);
                handleCampaign(facampaign, campaign);
                campaignCurrentlyDisplayed = true;
            } catch (JSONException e) {
                Ln.e(TAG, "Cannot parse Campaign content", e);
            }
            setCampaignAsViewed(facampaign);

        }

        /**
         * Sets the viewed state on the passed object and writes it back. An update count of zero
         * or less is only logged, never thrown.
         */
        private void setCampaignAsViewed(FACampaign facampaign) {
            facampaign.setAlreadyViewed(true);
            int result = database.updateCampaign(facampaign);
            if (result > 0) {
                Ln.d(TAG, "Campaign " + facampaign.getIdentifier() + " mark as viewed");
            } else {
                Ln.e(TAG, "Campaign " + facampaign.getIdentifier() + " cannot be marked as viewed");
            }
        }
    }

    /**
     * Classic and evaluation campaigns reach DialogActivity only as a database id, while rich
     * campaigns pass the parsed object. Any other type launches nothing.
     */
    private void handleCampaign(FACampaign facampaign, Campaign campaign) {
        switch (campaign.getType()) {
            case CLASSIC:
            case EVALUATION:
                launchDialogActivity(facampaign.getDatabaseId());
                break;
            case RICH:
                launchRichActivity((RichCampaign) campaign);
                break;
            default:
                break;
        }
    }

    private void launchDialogActivity(long facampaignId) {
        Intent intent = DialogActivity.getIntent(context, facampaignId);
        addNeededFlags(intent);
        context.startActivity(intent);
    }

    /**
     * The resolved component decides which value the logger records: FA_SDK when no handler
     * resolves or the handler is the SDK's own activity, FA_DELEGATE for any other component.
     */
    private void launchRichActivity(RichCampaign campaign) {

        Intent intent = RichCampaignActivity.getIntent(context, campaign);
        ComponentName c = intent.resolveActivity(context.getPackageManager());
        Ln.d(TAG, "Component found for handling rich campaign: " + c);
		if (c == null) {
			Ln.e(TAG,
					"Unable to resolve handler for "
							+ campaign.getIntentTargetHandler(context)
							+ "\n Please add the following configuration to AndroidManifest.xml : \n\n "
							+ "<activity android:name=\"com.dorbevex.android.internal.activities.RichCampaignActivity\"\n"
							+ "            android:theme=\"@android:style/Theme.Translucent.NoTitleBar\"\n"
							+ "            android:configChanges=\"keyboardHidden|orientation\">\n"
							+ "            <intent-filter>\n"
							+ "                <action android:name=\"%YOUR_APP_PACKAGE_NAME%.RICH_CAMPAIGN_VIEW\"/>\n"
							+ "                <category android:name=\"android.intent.category.BROWSABLE\" />\n"
							+ "                <category android:name=\"android.intent.category.DEFAULT\" />\n"
							+ "            </intent-filter>\n" + "        </activity>\n" + " Trying to use the default handler instead");
			// With no handler resolved, a new explicit intent to the SDK activity replaces the
			// original one, so nothing the original intent carried is copied into it.
			intent = new Intent(context, RichCampaignActivity.class);
            logger.logDisplayConversationRichCampaign(campaign.getIdentifier(), RichCampaignActivity.FA_SDK);
        // the resolved handler is the SDK's own RichCampaignActivity
        } else if (RichCampaignActivity.class.getName().equals(c.getClassName())) {
            logger.logDisplayConversationRichCampaign(campaign.getIdentifier(), RichCampaignActivity.FA_SDK);
        } else {
            logger.logDisplayConversationRichCampaign(campaign.getIdentifier(), RichCampaignActivity.FA_DELEGATE);
        }
        context.startActivity(addNeededFlags(intent));
    }

    /**
     * NEW_TASK is required to start an activity from a non-Activity context. NO_HISTORY drops the
     * activity once the user leaves it, and EXCLUDE_FROM_RECENTS keeps it out of the recent-apps
     * list. The same intent is returned so calls can be chained.
     */
    private Intent addNeededFlags(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }
}
