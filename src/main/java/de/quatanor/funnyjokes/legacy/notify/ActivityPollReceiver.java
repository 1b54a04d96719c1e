/*
 * Handles the repeating poll broadcast. It returns at once when the user is signed out or
 * notifications are off. Otherwise it polls the unseen activity count on a separate thread while
 * the broadcast is held open, then asks UpdateHelper to check for an update. poll compares the
 * server count with the count stored in LegacyPrefs and posts one inbox notification when the
 * count rose.
 */
package de.quatanor.funnyjokes.legacy.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.ui.ActivityInboxActivity;
import de.quatanor.funnyjokes.legacy.util.UpdateHelper;

/**
 * Runs one activity poll: notifies when the unseen count rose above the last known one, stores the
 * new count, and checks for an update.
 */
public class ActivityPollReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "activity";
    /**
     * The id is fixed, so a newer activity notification replaces the one already shown instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 2001;

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        final LegacyApiClient client = LegacySession.client(appContext);
        if (!client.isLoggedIn() || !LegacyPrefs.getNotificationsEnabled(appContext)) {
            return;
        }
        // goAsync keeps the broadcast alive after onReceive returns; the finish in the finally
        // block releases it on success and on failure alike.
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    poll(appContext, client);
                } catch (Exception ignored) {
                    // A failed poll changes nothing; the next one tries again.
                } finally {
                    result.finish();
                }
            }
        }).start();
        UpdateHelper.checkAndNotify(appContext, client);
    }

    static void poll(Context context, LegacyApiClient client) throws Exception {
        int count = client.getUnseenActivityCount();
        int lastKnown = LegacyPrefs.getLastKnownUnseenCount(context);
        // The new count is stored before the comparison, so a drop also lowers the baseline: with
        // last known 3, a count of 5 notifies, then 2 is stored silently, then 4 notifies again.
        LegacyPrefs.setLastKnownUnseenCount(context, count);
        if (count <= lastKnown) {
            return;
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = UpdateNotificationHelper.builder(context, manager, CHANNEL_ID,
                R.string.notification_channel_activity, R.string.notification_channel_activity_desc);
        Intent open = new Intent(context, ActivityInboxActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every activity
        // notification.
        PendingIntent tap = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.app_icon)
                .setContentTitle(context.getString(R.string.notification_activity_title))
                .setContentText(context.getString(R.string.notification_activity_body))
                .setContentIntent(tap)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
