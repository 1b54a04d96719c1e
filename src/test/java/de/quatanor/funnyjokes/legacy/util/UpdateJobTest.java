/*
 * Checks the home screen's update prompt and the background update notification while server
 * settings change from step to step. startHomeAndAwaitOffer clears the cached config, so each
 * launch of HomeActivity fetches it again. It then waits for one more update-titled dialog than it
 * has already returned and records that dialog in offered. updateDialogs picks those dialogs out
 * of Robolectric's list of shown dialogs by their title. The second test schedules the activity
 * poll, fires its first alarm by hand and reads the notification with id 2002.
 */
package de.quatanor.funnyjokes.legacy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import de.quatanor.funnyjokes.legacy.AppTestBase;
import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyConfig;
import de.quatanor.funnyjokes.legacy.api.ProtoCache;
import de.quatanor.funnyjokes.legacy.notify.ActivityPollScheduler;
import de.quatanor.funnyjokes.legacy.ui.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The update dialog on the home screen, and the background update notification. */
public class UpdateJobTest extends AppTestBase {

    /**
     * Update dialogs returned so far, oldest first. Its size is the index of the next new dialog,
     * which only holds while the shown-dialog list keeps earlier dialogs.
     */
    private final List<AlertDialog> offered = new ArrayList<>();

    /** The home screen checks on start; the config reply is cached for 5 minutes, so the test drops it. */
    private AlertDialog startHomeAndAwaitOffer() throws Exception {
        ProtoCache.clearPrefix(app, "config");
        launch(HomeActivity.class, null);
        waitUntil(() -> updateDialogs().size() > offered.size());
        AlertDialog dialog = updateDialogs().get(offered.size());
        offered.add(dialog);
        // Exactly one new dialog per launch: a second prompt from the same start, or one left over
        // from an earlier launch, fails here.
        assertEquals(offered.size(), updateDialogs().size());
        return dialog;
    }

    /**
     * Filters by title instead of by type, so other AlertDialogs the home screen shows are
     * ignored. A null title becomes "null" through String.valueOf and never matches.
     */
    private List<AlertDialog> updateDialogs() {
        List<AlertDialog> out = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog
                    && app.getString(R.string.update_available).equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                out.add((AlertDialog) dialog);
            }
        }
        return out;
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void newerBuildIsOfferedLaterIsRememberedAndTheMinimumForces() throws Exception {
        // Installed: versionCode 1 (AndroidManifest.xml).
        server.setting("buildNumber", "5");
        server.setting("updateMessage", "Now with more puns.");
        AlertDialog first = startHomeAndAwaitOffer();
        // The expected message is the server's updateMessage, a blank line, then text naming the
        // installed build 1 and the offered build 5.
        assertTrue(message(first), message(first).startsWith("Now with more puns.\n\n")
                && message(first).contains("(build 1)") && message(first).contains("New: build 5"));
        // The negative button puts the offer off. The next launch with build 5 must show nothing,
        // and the one-new-dialog check in the following startHomeAndAwaitOffer call enforces that.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> !first.isShowing());

        // Build 5 again: the check runs (it fetches the config) and offers nothing.
        ProtoCache.clearPrefix(app, "config");
        launch(HomeActivity.class, null);
        // No dialog is awaited here. The config cache filling again after being cleared shows that
        // the check ran and fetched build 5.
        waitUntil(() -> ProtoCache.readStale(app, "config") != null);

        // Build 6 is offered; "update now" hands the download to the browser on this SDK.
        server.setting("buildNumber", "6");
        AlertDialog second = startHomeAndAwaitOffer();
        assertTrue(message(second), message(second).contains("New: build 6"));
        // Build 6 is newer than the build put off and no minimum is set yet, so "later" is offered
        // again.
        assertEquals(View.VISIBLE, second.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast is the sign that the positive button was handled; only then is the started
        // browser intent read.
        waitUntil(() -> app.getString(R.string.update_browser_fallback).equals(ShadowToast.getTextOfLatestToast()));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(LegacyConfig.legacyApkDownloadUrl(6), browser.getDataString());

        // Below the server minimum the update is forced: no "later", no back; even a build put off before.
        server.setting("minSupportedBuildNumber", "3");
        server.setting("buildNumber", "5");
        AlertDialog forced = startHomeAndAwaitOffer();
        assertTrue(message(forced), message(forced).contains("New: build 5"));
        assertFalse(forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        assertFalse(shadowOf(forced).isCancelable());
    }

    @Test
    public void backgroundPollNotifiesAboutANewBuild() throws Exception {
        signIn("anna");
        server.setting("buildNumber", "7");
        ActivityPollScheduler.sync(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sends the first scheduled alarm's PendingIntent directly instead of advancing the clock.
        // This assumes sync scheduled at least one alarm.
        shadowOf(alarms).getScheduledAlarms().get(0).operation.send();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> shadowOf(manager).getNotification(2002) != null);
        Notification update = shadowOf(manager).getNotification(2002);
        assertEquals(app.getString(R.string.update_available), update.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(String.valueOf(update.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("New: build 7"));
        // getSavedIntent gives the intent wrapped in the notification's PendingIntent; a tap must
        // lead to the download URL of build 7.
        Intent tap = shadowOf(update.contentIntent).getSavedIntent();
        assertEquals(LegacyConfig.legacyApkDownloadUrl(7), tap.getDataString());
    }
}
