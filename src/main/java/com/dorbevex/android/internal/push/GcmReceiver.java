/*
 * Handles Google Cloud Messaging broadcasts. A registration intent that carries a registration_id
 * forwards the token to the server through Hub. A receive intent is accepted only if its "from"
 * extra matches the configured sender id. Accepted "gcm" messages have their "message" extra
 * parsed into PushData once push authorization is confirmed. When the app is in the foreground,
 * the receiver records that the push arrived and fetches campaigns instead of showing a
 * notification. Otherwise it posts a system notification that opens DorbeVexActivity with the
 * campaign id, section and custom parameters, and first records the campaign id in the session
 * manager.
 */
package com.dorbevex.android.internal.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.activities.DorbeVexActivity;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Set;

import org.json.JSONException;

public class GcmReceiver extends BroadcastReceiver {

    private static final String TAG = "GcmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Ln.d(TAG, "onReceive(context:" + context + ",intent:" + intent + ") with senderId:"
                + intent.getStringExtra("from"));
        // Intents with any other action fall through both branches and nothing happens.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            String senderId = Configuration.getGcmSenderId();
            String from = intent.getStringExtra("from");
            // A null or empty "from" is rejected before the comparison. Only a match is handled
            // and answered with RESULT_OK; every other sender gets RESULT_CANCELED.
            if (!TextUtils.isEmpty(from) && senderId.equals(from)) {
                Ln.d(TAG, "Right sender id (" + senderId + ") : " + from);
                handleMessage(context, intent);
                setResultCode(Activity.RESULT_OK);
            } else {
                Ln.d(TAG, "Not our sender id (" + senderId + ") : " + from);
                setResultCode(Activity.RESULT_CANCELED);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /////////////////////// Push Message Handling /////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    protected void handleMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // A push with no extras is only logged at debug level.
        if (!extras.isEmpty()) {
            // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; unknown message types are ignored.
             */
            if ("send_error".equals(messageType)) {
                Ln.e(TAG, "SEND_ERROR : " + extras.toString());
            } else if ("deleted_messages".equals(messageType)) {
                Ln.e(TAG, "DELETED : " + extras.toString());
                /*
                 * If it's a regular GCM message, do some work.
                 */
            } else if ("gcm".equals(messageType)) {

                sendNotification(context, extras);
            }
        } else {
            Ln.d(TAG, "Received push without extra");
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    /////////////////////// Registration handling /////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    protected void handleRegistration(Context context, Intent intent) {
        // The error and unregistered cases do nothing. Only a successful registration id is sent
        // to the server.
        String registration = intent.getStringExtra("registration_id");
        if (intent.getStringExtra("error") != null) {
            // Registration failed
        } else if (intent.getStringExtra("unregistered") != null) {
            // Unregistration done
        } else if (registration != null) {
            Hub.getApiRequest().sendNewTokenToServer(registration);
        }
    }

    /**
     * The authorization check comes first, so nothing is parsed when pushes are not allowed. A
     * payload that fails to parse is logged and dropped without a notification.
     */
    private void sendNotification(Context context, Bundle extras) {
        if (validatePushNotificationAuthorization(context)) {
            try {
                PushData pushData = PushData.parseJSon(extras.getString("message"));
                sendNotification(context, pushData);
            } catch (JSONException e) {
                Ln.e(TAG, "Failed to get push data", e);
            }
        } else {
            Ln.e(TAG, "NO authorisation for push notification");
        }
    }

    private void sendNotification(Context context, PushData pushData) {
        Ln.d(TAG, "Evaluate current state to handle notification : " + pushData);
        // Both foreground paths behave the same apart from their debug message: the receipt is
        // logged and campaigns are requested, and no system notification is posted.
        if (Hub.getSessionManager().isCurrentStateForeground()) {
            Ln.d(TAG, "App foreground : don't display notif");
            Hub.getLogger().logReceivedRemoteNotification(pushData.getIdentifier());
            if (pushData.isShouldForceDisplayWhenForeground()) {
                Ln.d(TAG, "Force display to inapp instead");
            } else {
                Ln.d(TAG, "Not forcing display, skipping this push");
            }
            Hub.getApiRequest().getCampaigns();
        } else {
            Ln.d(TAG, "App not foreground : add notification for data : " + pushData);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(getApplicationName(context))
                    .setContentText(pushData.getMessage())
                    .setAutoCancel(true);

            // Parsing yields -1 when the badge is missing, so this check skips both a missing
            // badge and a badge of 0.
            if (pushData.getBadge() > 0) {
                builder.setNumber(pushData.getBadge());
            }

            Intent resultIntent = new Intent(context, DorbeVexActivity.class);
            fillIntentWithData(pushData, resultIntent);
            // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TASK
            // replaces whatever task the activity would join.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // The identifier's hash is used as the request code here and as the notification id
            // below. A second push with the same identifier therefore updates this PendingIntent's
            // extras (FLAG_UPDATE_CURRENT) and replaces the earlier notification instead of adding
            // another.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                    context,
                    pushData.getHashCode(),
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            builder.setContentIntent(resultPendingIntent);

            // True only when the payload's sound value was exactly "default".
            if (pushData.isSound()) {
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(alarmSound);
            }

            Ln.d(TAG, "set the campaign Id for Session Manager : " + pushData.getIdentifier());
            Hub.getSessionManager().setCampaignId(pushData.getIdentifier());
            // notifyId allows you to update the notification later on.
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(pushData.getHashCode(), builder.build());
        }
    }

    /**
     * The custom parameters are copied after the campaign id and section. A custom key equal to
     * one of those extra names overwrites its value, because putExtra replaces an existing key.
     */
    private void fillIntentWithData(PushData pushData, Intent resultIntent) {
        if (resultIntent != null) {
            resultIntent.putExtra(DorbeVex.EXTRA_FA_CAMPAIGN_ID, pushData.getIdentifier());
            resultIntent.putExtra(DorbeVex.EXTRA_FA_SECTION, pushData.getSection());

            if (pushData.getCustomParams() != null) {
                Set<String> customKeys = pushData.getCustomParams().keySet();

                for (String customKey : customKeys) {
                    resultIntent.putExtra(customKey, pushData.getCustomParams().get(customKey));
                }
            }
        }
    }

    private boolean validatePushNotificationAuthorization(Context context) {
        return Configuration.getPushAuthorization(context);
    }

    private String getApplicationName(Context context) {
        // A label declared as literal text leaves labelRes at 0: the package manager gives it.
        int stringId = context.getApplicationInfo().labelRes;
        // A non-zero labelRes is resolved as a string resource through the context.
        return stringId == 0 ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()
                : context.getString(stringId);
    }
}
