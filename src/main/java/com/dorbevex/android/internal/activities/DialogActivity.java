/*
 * Shows a campaign stored in the database as native dialogs. getIntent carries only the database
 * row id. onCreate reads that id and takes the database and logger from Hub, so Hub.init must
 * already have run. On the first resume the row is loaded, parsed through CampaignUtils and
 * dispatched by type: a classic campaign gets one dialog with its configured buttons, and an
 * evaluation campaign gets a first dialog whose positive and negative buttons each open a
 * follow-up dialog. Every button logs its identifier, and each button that does not open another
 * dialog finishes the activity, which through FaBaseActivity broadcasts that the campaign stopped.
 */
package com.dorbevex.android.internal.activities;

import android.R;
import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.campaigns.CampaignUtils;
import com.dorbevex.android.internal.campaigns.object.Campaign;
import com.dorbevex.android.internal.campaigns.object.CampaignButton;
import com.dorbevex.android.internal.campaigns.object.ClassicCampaign;
import com.dorbevex.android.internal.campaigns.object.EvaluationCampaign;
import com.dorbevex.android.internal.logger.FALogger;
import com.dorbevex.android.internal.object.FACampaign;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import org.json.JSONException;

/**
 * Display native popup
 */
public class DialogActivity extends FaBaseActivity {

    private static final String TAG = "DialogActivity";

    /**
     * DISMISS_BUTTON is the same string as CANCEL_BUTTON, so dismiss clicks are logged as
     * "FACancelBtn".
     */
    private static final String EXTRA_CAMPAIGN_DATABASE_ID = "EXTRA_CAMPAIGN_DATABASE_ID",
            POS_BUTTON = "FAPosBtn",
            NEG_BUTTON = "FANegBtn",
            CANCEL_BUTTON = "FACancelBtn",
            DISMISS_BUTTON = CANCEL_BUTTON,
            RATE_BUTTON = "FARateBtn";

    /**
     * The database row id from the launching intent; logging uses the campaign's own identifier
     * from faCampaign instead.
     */
    private long _id;

    private Database db;

    private FACampaign faCampaign;

    private FALogger logger;

    public static Intent getIntent(Context context, long id) {
        Intent i = new Intent(context, DialogActivity.class);
        i.putExtra(EXTRA_CAMPAIGN_DATABASE_ID, id);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The theme is looked up by reflection; if that fails, the error is logged and the
            // activity continues with its default theme.
            setTheme(getHoloDialogTheme());
        } catch (Exception ex) {
            Ln.e(TAG, "cannot set app theme", ex);
        }

        // getLong yields 0 when the extra is absent, and that 0 is then looked up like any other
        // id.
        _id = getIntent().getExtras().getLong(EXTRA_CAMPAIGN_DATABASE_ID);

        db = Hub.getDatabase();

        logger = Hub.getLogger();
    }

    /**
     * The row is read and the dialog built on the first resume only: the dialog stays shown while
     * the activity is paused or stopped.
     */
    protected void onPostResume() {
        super.onPostResume();

        if (faCampaign != null) {
            return;
        }
        // Loaded here rather than in onCreate so the null guard above can tell a first resume from
        // a later one.
        faCampaign = db.getCampaign(_id);

		/*
         * if we can't get anything for the id, there is not much we can do → finish the activity
		 */
        if (faCampaign == null) {
            Ln.e(TAG, "No campaign for id : " + _id);
            finish();
            return;
        }

        try {
            // A row whose content is not valid JSON is logged and the activity finishes without
            // showing anything.
            handleCampaign(CampaignUtils.getCampaign(faCampaign));
        } catch(JSONException e){
            Ln.e(TAG, "Cannot parse content of " + faCampaign, e);
            finish();
        }
    }

    private void handleCampaign(Campaign camp) {
        // Dispatch is by getType, and each cast relies on that type matching the concrete
        // subclass.
        if (camp.getType() == Campaign.Type.CLASSIC) {
            handleClassicCampaign((ClassicCampaign)camp);
        }
        else if (camp.getType() == Campaign.Type.EVALUATION) {
            handleEvaluationCampaign((EvaluationCampaign)camp);
        }
        else {
            // Other types are only logged; no dialog is shown and the activity is not finished
            // here.
            Ln.e(TAG, "Campaign not from Classic or evaluation type : " + camp);
        }
    }

    private void handleClassicCampaign(final ClassicCampaign campaign) {
        launchDialog(campaign);
    }

    private void launchDialog(final ClassicCampaign campaign) {
        Builder dialogBuilder = getDialogBuilder();
        dialogBuilder.setTitle(campaign.getTitle());
        dialogBuilder.setMessage(campaign.getText());

        // The neutral dismiss button is always present and logs with DISMISS_BUTTON.
        dialogBuilder.setNeutralButton(campaign.getDismissButtonText(), new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                logger.logDismissClassicCampaign(faCampaign.getIdentifier(), DISMISS_BUTTON);
                finish();
            }
        });

        // handle buttons
        if( campaign.getCampaignButtons() != null) {
            // The builder has a single positive slot and a single negative slot, so a later button
            // of the same kind replaces an earlier one. For example, buttons positive A, negative
            // B, positive C show C and B only.
            for (final CampaignButton button : campaign.getCampaignButtons()) {

                OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /**
                         * this will call the action on the button input for example the url
                         */
                        button.doAction(DialogActivity.this);
                        /**
                         * this will log the button click id
                         */
                        logger.logDismissClassicCampaign(faCampaign.getIdentifier(), button.getIdentifier());

                        finish();
                    }
                };

                if (button.isPositive()) {
                    dialogBuilder.setPositiveButton(button.getText(), listener);
                }else {
                    dialogBuilder.setNegativeButton(button.getText(), listener);
                }
            }
        }

        // With cancelable off, the back key and outside touches do not close the dialog, so only
        // its buttons can end the activity.
        dialogBuilder.setCancelable(false);
        dialogBuilder.create().show();
    }

    private void handleEvaluationCampaign(final EvaluationCampaign campaign) {

        Builder dialogBuilder = getDialogBuilder();
        dialogBuilder.setTitle(campaign.getGlobalTitle());
        dialogBuilder.setMessage(campaign.getGlobalContents());

        dialogBuilder.setNeutralButton(campaign.getGlobalDismiss(), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logger.logDismissConversationCampaignGlobal(faCampaign.getIdentifier(), DISMISS_BUTTON);
                finish();
            }
        });

        // The global choice is logged before the first dialog is dismissed and the positive
        // follow-up dialog is built in its place.
        dialogBuilder.setPositiveButton(campaign.getGlobalPos(), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logger.logDismissConversationCampaignGlobal(faCampaign.getIdentifier(), POS_BUTTON);
                dialog.dismiss();

                // Positive view
                Builder dialogBuilder = getDialogBuilder();
                dialogBuilder.setTitle(campaign.getPosTitle());
                dialogBuilder.setMessage(campaign.getPosContents());

                dialogBuilder.setNeutralButton(campaign.getPosDismiss(), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        logger.logDismissConversationCampaignPos(faCampaign.getIdentifier(), DISMISS_BUTTON);
                        finish();
                    }
                });
                // Logs RATE_BUTTON, opens the store page, then finishes the activity.
                dialogBuilder.setPositiveButton(campaign.getPosRate(), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        logger.logDismissConversationCampaignPos(faCampaign.getIdentifier(), RATE_BUTTON);
                        startStoreRatePage();
                        finish();
                    }
                });

                dialogBuilder.setCancelable(false);
                dialogBuilder.create().show();
            }
        });

        // The negative follow-up dialog offers only a dismiss button, which is logged through the
        // Neg logger method.
        dialogBuilder.setNegativeButton(campaign.getGlobalNeg(), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logger.logDismissConversationCampaignGlobal(faCampaign.getIdentifier(), NEG_BUTTON);
                dialog.dismiss();

                // Negative view
                Builder dialogBuilder = getDialogBuilder();
                dialogBuilder.setTitle(campaign.getNegTitle());
                dialogBuilder.setMessage(campaign.getNegContents());

                dialogBuilder.setNeutralButton(campaign.getNegDismiss(), new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        logger.logDismissConversationCampaignNeg(faCampaign.getIdentifier(), DISMISS_BUTTON);
                        finish();
                    }
                });

                dialogBuilder.setCancelable(false);
                dialogBuilder.create().show();
            }
        });

        dialogBuilder.setCancelable(false);
        dialogBuilder.create().show();
    }

    public void startStoreRatePage() {
        String pName = getPackageName();
        Intent intent = null;
        try {
            // First try to open the market activity
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pName));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + pName));

            startActivity(intent);
        }
    }

    /**
     * Each dialog gets a fresh builder bound to this activity.
     */
    private final Builder getDialogBuilder() {
        return new Builder(this);
    }

    /**
     * Reads the framework style field by name through reflection; a missing field throws
     * NoSuchFieldException, which onCreate catches.
     */
    private int getHoloDialogTheme() throws NoSuchFieldException, IllegalAccessException {
        return (Integer) R.style.class.getDeclaredField("Theme_Holo_Light_Panel").get(null);
    }
}
