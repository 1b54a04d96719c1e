/*
 * Exercises the activity inbox, the unseen-activity badge on home, and the background poll that
 * posts notifications. New comments and follows come from separate LegacyApiClient sessions for
 * other seed accounts, so the app stays signed in as anna while activity arrives. The tests
 * compare the badge, the inbox rows and the notifications with the server's unseen count. Each
 * poll is run by sending the scheduled alarm's PendingIntent by hand.
 */
package de.quatanor.funnyjokes.legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import de.quatanor.funnyjokes.legacy.AppTestBase;
import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The activity inbox with the home badge, and the activity poll's notifications. */
public class InboxJobTest extends AppTestBase {

    /** Another user's client, apart from the app's session. */
    private LegacyApiClient as(String name) throws Exception {
        // A fresh client with its own login, so signing in here does not change who the app is
        // signed in as.
        LegacyApiClient other = new LegacyApiClient(app);
        other.login(name + "@example.com", name + "-pass-1");
        return other;
    }

    /**
     * Looks only at page 1 of the user's jokes and returns the first whose text contains the
     * phrase; it throws when none on that page matches.
     */
    private int annasBooJoke(LegacyApiClient c, int annaId) throws Exception {
        for (ProtoMessages.JokeProtoMsg joke : c.getUserJokes(annaId, 1).jokes) {
            if (joke.content.contains("Boo who?")) {
                return joke.id;
            }
        }
        throw new AssertionError("no Boo joke");
    }

    private static String row(ListView list, int i) {
        return allText(list.getAdapter().getView(i, null, list));
    }

    /**
     * Builds each row's view in turn and returns the first index whose text contains the words.
     */
    private static int rowWith(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row(list, i).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    @Test
    public void inboxListsMarksAndOpensItemsAndHomeCountsThem() throws Exception {
        signIn("anna");
        int annaId = LegacySession.getCachedUserId();
        // Admin comments on anna's joke and follows her, adding two unseen items to the five
        // seeded ones.
        LegacyApiClient admin = as("admin");
        int jokeId = annasBooJoke(admin, annaId);
        admin.addComment(jokeId, "Made me laugh twice.", null);
        admin.followUser(annaId);

        // Seed: three comments and two followers unseen, plus the admin's two.
        HomeActivity home = launch(HomeActivity.class, null);
        waitUntil(() -> home.findViewById(R.id.activity_badge).getVisibility() == View.VISIBLE);
        // Five seeded items plus admin's two give a badge of 7.
        assertEquals("7", text(home, R.id.activity_badge));
        home.findViewById(R.id.btn_activity).performClick();
        ActivityInboxActivity inbox = launch(ActivityInboxActivity.class, shadowOf(home).getNextStartedActivity());
        ListView list = inbox.getListView();
        // Newest first: admin's follow at 0 and comment at 1 read just now, the seeded ben comment
        // at index 4 is 5 hours old, and each row ends with the mark-seen label.
        waitUntil(() -> list.getAdapter().getCount() == 7);
        String seen = inbox.getString(R.string.mark_seen) + "\n";
        assertEquals("Admin is following you\nTap to see the profile.\njust now\n" + seen, row(list, 0));
        assertEquals("Admin wrote a comment\nOn your joke: Knock knock. Who's there? Boo. Boo who? Don't cry, "
                + "it's only a joke.\nMade me laugh twice.\njust now\n" + seen, row(list, 1));
        assertTrue(row(list, 4), row(list, 4).startsWith("Ben wrote a comment\n")
                && row(list, 4).endsWith("\n5 hours ago\n" + seen));

        // Mark one seen: the row goes, the server counts one less.
        list.getAdapter().getView(0, null, list).findViewById(R.id.mark_seen_button).performClick();
        // Marking row 0 seen removes it from the list, 7 to 6, and from the server's count.
        waitUntil(() -> list.getAdapter().getCount() == 6);
        assertEquals(6, client().getUnseenActivityCount());

        // Opening a comment shows its joke; opening a follower shows the profile.
        list.performItemClick(null, 0, 0);
        // peek does not consume the intent, so the getNextStartedActivity call afterwards still
        // returns it.
        waitUntil(() -> shadowOf(inbox).peekNextStartedActivity() != null);
        Intent detail = shadowOf(inbox).getNextStartedActivity();
        assertEquals(JokeDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(jokeId, detail.getIntExtra(JokeDetailActivity.EXTRA_JOKE_ID, 0));
        JokeDetailActivity joke = launch(JokeDetailActivity.class, detail);
        waitUntil(() -> text(joke, R.id.content_text).contains("Boo who?"));
        // The follower row is found by text because marking items seen shifts positions.
        list.performItemClick(null, rowWith(list, "Ben is following you"), 0);
        waitUntil(() -> shadowOf(inbox).peekNextStartedActivity() != null);
        UserProfileActivity ben = launch(UserProfileActivity.class, shadowOf(inbox).getNextStartedActivity());
        waitUntil(() -> "Ben".equals(text(ben, R.id.name_text)));
        // Opening the comment and the follower each mark that item seen: 6 minus 2 leaves 4 on the
        // server.
        assertEquals(4, client().getUnseenActivityCount());

        inbox.findViewById(R.id.mark_all_seen_button).performClick();
        waitUntil(() -> inbox.getString(R.string.activity_empty).equals(text(inbox, R.id.status_text)));
        // Mark all seen empties the list, shows the empty message in the status line and leaves
        // the server at 0.
        assertEquals(0, client().getUnseenActivityCount());

        // Above 99 unseen the badge shows 99+.
        for (int i = 0; i < 100; i++) {
            // One hundred new comments exceed the badge's limit of 99, so a fresh home screen
            // shows 99+.
            admin.addComment(jokeId, "Again " + i, null);
        }
        HomeActivity later = launch(HomeActivity.class, null);
        waitUntil(() -> later.findViewById(R.id.activity_badge).getVisibility() == View.VISIBLE);
        assertEquals("99+", text(later, R.id.activity_badge));
    }

    @Test
    public void aFailedRefreshKeepsTheRowsAndTheirNextPage() throws Exception {
        signIn("anna");
        LegacyApiClient admin = as("admin");
        int jokeId = annasBooJoke(admin, LegacySession.getCachedUserId());
        // Twenty new comments plus five seeded items make 25 unseen; page 1 shows 20 and page 2
        // holds the other 5.
        for (int i = 0; i < 20; i++) {
            admin.addComment(jokeId, "Again " + i, null);
        }
        ActivityInboxActivity inbox = launch(ActivityInboxActivity.class, null);
        ListView list = inbox.getListView();
        waitUntil(() -> list.getAdapter().getCount() == 20);

        // The refresh fails (no such address); scrolling on then brings page 2, not page 1 again.
        System.setProperty("funnyjokes.baseUrl", server.baseUrl + "/gone");
        // The refresh goes to a path the server lacks and fails; the shown rows and the next-page
        // position must survive it.
        inbox.findViewById(R.id.refresh_button).performClick();
        waitUntil(() -> inbox.getString(R.string.error_generic).equals(text(inbox, R.id.status_text)));
        System.setProperty("funnyjokes.baseUrl", server.baseUrl);
        // First visible 10 plus 10 visible reaches the total of 20, the list's end, which asks for
        // the next page; 20 + 5 gives exactly 25, not 40 from reloading page 1.
        shadowOf(list).getOnScrollListener().onScroll(list, 10, 10, 20);
        waitUntil(() -> list.getAdapter().getCount() >= 25);
        assertEquals(25, list.getAdapter().getCount());
    }

    @Test
    public void pollNotifiesOnlyWhenUnseenActivityRisesAndSettingsCanStopIt() throws Exception {
        signIn("anna");
        int annaId = LegacySession.getCachedUserId();
        // Home schedules the poll, and its badge makes the 5 seed items the known count.
        HomeActivity home = launch(HomeActivity.class, null);
        // A badge of 5 shows home has loaded the count that the poll then compares against.
        waitUntil(() -> "5".equals(text(home, R.id.activity_badge)));
        // Robolectric keeps alarms per AlarmManager instance, and each screen's locale context has its own.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Exactly one alarm is scheduled on the home screen's AlarmManager; sending its
        // PendingIntent below runs one poll.
        assertEquals(1, scheduled.size());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notes = shadowOf(manager);

        // A new comment raises the count: the poll notifies.
        LegacyApiClient clara = as("clara");
        // Clara's comment raises unseen from 5 to 6, above the known count, so one poll posts one
        // notification.
        clara.addComment(annasBooJoke(clara, annaId), "Boo!", null);
        scheduled.get(0).operation.send();
        waitUntil(() -> notes.getAllNotifications().size() == 1);
        Notification note = notes.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_activity_title),
                note.extras.getString(Notification.EXTRA_TITLE));
        // Clearing the notifications lets the next step check that none is added.
        manager.cancelAll();

        // Fewer unseen: no notification.
        client().markFollowerSeen(new LegacyApiClient(app).login("ben@example.com", "ben-pass-1").user.id);
        // Marking ben's follow seen lowers unseen to 5; the poll records 5 as known and posts
        // nothing, since the count fell.
        scheduled.get(0).operation.send();
        waitUntil(() -> LegacyPrefs.getLastKnownUnseenCount(app) == 5);
        assertEquals(0, notes.getAllNotifications().size());

        // After the inbox marks all seen, the next new comment notifies.
        ActivityInboxActivity inbox = launch(ActivityInboxActivity.class, null);
        waitUntil(() -> inbox.getListView().getAdapter().getCount() == 5);
        // After all are marked seen, a single new comment is enough for the next poll to notify
        // again.
        inbox.findViewById(R.id.mark_all_seen_button).performClick();
        waitUntil(() -> inbox.getString(R.string.activity_empty).equals(text(inbox, R.id.status_text)));
        clara.addComment(annasBooJoke(clara, annaId), "Boo again!", null);
        scheduled.get(0).operation.send();
        waitUntil(() -> notes.getAllNotifications().size() == 1);

        // Turning notifications off in the settings cancels the poll (on again schedules it).
        SettingsActivity settings = launch(SettingsActivity.class, null);
        // The settings screen has its own AlarmManager instance, so its alarms are read from that
        // one, not from home's.
        ShadowAlarmManager settingsAlarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));
        View checkbox = settings.findViewById(R.id.notifications_checkbox);
        // Starting enabled, the first tap turns notifications off, the second on with one alarm
        // scheduled, the third off with it cancelled.
        checkbox.performClick();
        assertFalse(LegacyPrefs.getNotificationsEnabled(app));
        checkbox.performClick();
        assertEquals(1, settingsAlarms.getScheduledAlarms().size());
        checkbox.performClick();
        assertEquals(0, settingsAlarms.getScheduledAlarms().size());
    }
}
