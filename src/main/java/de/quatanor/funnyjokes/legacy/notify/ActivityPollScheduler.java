/*
 * Schedules or cancels the inexact repeating alarm that fires ActivityPollReceiver, depending on
 * sign-in and the notifications setting; calling sync again after either changes brings the alarm
 * in line.
 */
package de.quatanor.funnyjokes.legacy.notify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;
import de.quatanor.funnyjokes.legacy.api.LegacySession;

/**
 * Keeps the repeating activity poll in step with the settings: scheduled while signed in with
 * notifications on, cancelled otherwise.
 */
public final class ActivityPollScheduler {
    /**
     * 15 * 60 * 1000 = 900,000 ms between polls.
     */
    private static final long POLL_INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    private ActivityPollScheduler() {}

    public static void sync(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent poll = pollIntent(context);
        if (LegacySession.client(context).isLoggedIn() && LegacyPrefs.getNotificationsEnabled(context)) {
            // ELAPSED_REALTIME does not wake the device. The first poll comes one interval from
            // now, and rescheduling with the same PendingIntent replaces the earlier alarm.
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + POLL_INTERVAL_MS, POLL_INTERVAL_MS, poll);
        } else {
            alarms.cancel(poll);
        }
    }

    /**
     * It uses the same component and request code 0 each time, so the intent built for cancel
     * matches the scheduled one.
     */
    private static PendingIntent pollIntent(Context context) {
        Intent intent = new Intent(context, ActivityPollReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }
}
