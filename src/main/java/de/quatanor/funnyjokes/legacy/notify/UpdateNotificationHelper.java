/*
 * Posts the update notification on its own channel and lends its channel-aware builder to
 * ActivityPollReceiver as well; a tap opens the given URL in whatever app handles it.
 */
package de.quatanor.funnyjokes.legacy.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import de.quatanor.funnyjokes.legacy.R;

/**
 * The "update available" notification; a tap opens the download URL.
 */
public final class UpdateNotificationHelper {
    private static final String CHANNEL_ID = "updates";
    /**
     * The id is fixed, so a notice for a newer build replaces an earlier one.
     */
    private static final int NOTIFICATION_ID = 2002;

    private UpdateNotificationHelper() {}

    public static void showUpdateAvailable(Context context, int build, String message, String url) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = builder(context, manager, CHANNEL_ID,
                R.string.notification_channel_updates, R.string.notification_channel_updates_desc);
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The build number is the request code, so each build gets its own PendingIntent instead
        // of sharing one.
        PendingIntent tap = PendingIntent.getActivity(context, build, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // BigTextStyle shows the whole message when the notification is expanded.
        builder.setSmallIcon(R.drawable.app_icon)
                .setContentTitle(context.getString(R.string.update_available))
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(tap)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * A builder on the given channel, which is created first where the SDK has channels.
     */
    static Notification.Builder builder(Context context, NotificationManager manager, String channelId,
                                        int nameRes, int descriptionRes) {
        // Before API 26 there are no channels, so channelId, nameRes and descriptionRes go unused.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Notification.Builder(context);
        }
        NotificationChannel channel = new NotificationChannel(channelId, context.getString(nameRes),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(descriptionRes));
        // Calling createNotificationChannel for an existing id keeps the channel and updates its
        // name and description, so this can run on every call.
        manager.createNotificationChannel(channel);
        return new Notification.Builder(context, channelId);
    }
}
