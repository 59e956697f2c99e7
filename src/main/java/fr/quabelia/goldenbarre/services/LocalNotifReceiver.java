/*
 * Schedules, cancels and posts one reminder notification. notifyUser sets a wakeup alarm on the
 * elapsed-realtime clock three days ahead. cancelPreviousNotification removes both the pending
 * alarm and any reminder already shown. onReceive builds a notification that opens
 * GoldenBarreActivity. All of them build the same broadcast PendingIntent and use the same
 * notification id, which is how a cancel finds what was set or posted.
 */
package fr.quabelia.goldenbarre.services;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.activities.GoldenBarreActivity;

/**
 * Local notification that invites the player back: scheduled when the app stops, cancelled when
 * it starts, posted by onReceive when the alarm is due.
 */
public class LocalNotifReceiver extends BroadcastReceiver {

    /** Delay before the notification: 3 days */
    public static final long NOTIF_DELAY_MS = 3 * 24 * 60 * 60 * 1000L;
    private static final int NOTIF_ID = 1;

    public static void notifyUser(final Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed realtime keeps counting through sleep and ignores wall-clock changes. A second
        // call with the matching PendingIntent replaces the earlier alarm instead of adding one.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + NOTIF_DELAY_MS, getAlarmIntent(context));
    }

    public static void cancelPreviousNotification(final Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm is matched by an equal PendingIntent, so getAlarmIntent must keep building it
        // exactly as notifyUser does.
        alarmManager.cancel(getAlarmIntent(context));
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Also removes a reminder that was posted but never tapped.
        notificationManager.cancel(NOTIF_ID);
    }

    private static PendingIntent getAlarmIntent(final Context context) {
        final Intent intent = new Intent(context, LocalNotifReceiver.class);
        // Request code 0 and FLAG_UPDATE_CURRENT make every call yield the same PendingIntent
        // rather than a new one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Intent activityIntent = new Intent(context, GoldenBarreActivity.class);
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.local_notif_message))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id means a later post replaces an earlier reminder rather than stacking.
        // setAutoCancel clears it once it is tapped.
        notificationManager.notify(NOTIF_ID, builder.build());
    }
}
