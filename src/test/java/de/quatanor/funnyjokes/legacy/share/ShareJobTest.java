/*
 * Registers fake ACTION_SEND targets with Robolectric's package manager and opens the app's share
 * picker from a joke's detail screen. It then checks how the picker sections its rows as the
 * stored share history grows. Each pick relaunches the same picker intent, asserts all rows
 * including section headers, taps one target and returns the intent that was started.
 */
package de.quatanor.funnyjokes.legacy.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import de.quatanor.funnyjokes.legacy.AppTestBase;
import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;
import de.quatanor.funnyjokes.legacy.ui.JokeDetailActivity;

import org.junit.Test;

/** Sharing a joke from its detail through the app's own picker. */
public class ShareJobTest extends AppTestBase {

    private void addShareTarget(String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        // Makes the flattened component read package/package.SendActivity.
        info.activityInfo.name = pkg + ".SendActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    private static String pickerRows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Headers are rows too, so positions in this string match adapter positions.
            out.append(allText(list.getAdapter().getView(i, null, list)).trim()).append('|');
        }
        return out.toString();
    }

    /** Opens the picker, checks its rows, taps the target with this label and returns what it sent. */
    private Intent pick(Intent picker, String expectedRows, String label) {
        ShareActivity activity = launch(ShareActivity.class, picker);
        ListView list = activity.findViewById(R.id.target_list);
        assertEquals(expectedRows, pickerRows(list));
        // Position of the label among all rows; the label must be listed or indexOf gives -1.
        int position = java.util.Arrays.asList(pickerRows(list).split("\\|")).indexOf(label);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareFromTheDetailGroupsTargetsByUse() throws Exception {
        // Subject and footer are taken from preferences into the sent intent's extras.
        LegacyPrefs.setShareSubject(app, "A joke for you");
        LegacyPrefs.setShareFooter(app, "Sent with Funny Jokes");
        addShareTarget("com.example.mail", "Mail");
        addShareTarget("com.example.chat", "Chat");
        addShareTarget("com.example.notes", "Notes");
        ProtoMessages.JokeProtoMsg joke = client().getCategoryJokes("one-liners", 1, 20, "new", "en").jokes.get(0);

        JokeDetailActivity detail = launch(JokeDetailActivity.class,
                new Intent(app, JokeDetailActivity.class).putExtra(JokeDetailActivity.EXTRA_JOKE_ID, joke.id));
        waitUntil(() -> joke.content.equals(text(detail, R.id.content_text)));
        detail.findViewById(R.id.share_button).performClick();
        Intent picker = shadowOf(detail).getNextStartedActivity();

        // No history yet: a single Other apps section, targets sorted by label.
        Intent sent = pick(picker, "Other apps|Chat|Mail|Notes|", "Mail");
        assertEquals("com.example.mail/com.example.mail.SendActivity", sent.getComponent().flattenToString());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("A joke for you", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(joke.content + "\n\nSent with Funny Jokes", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Three uses make a target frequent; one use makes it recent.
        pick(picker, "Recently used|Mail|Other apps|Chat|Notes|", "Mail");
        pick(picker, "Recently used|Mail|Other apps|Chat|Notes|", "Mail");
        // Mail's third use moves it from recent to frequent; Chat is used once here.
        pick(picker, "Frequently used|Mail|Other apps|Chat|Notes|", "Chat");
        // Mail is frequent and Chat recent, leaving only Notes under Other apps.
        pick(picker, "Frequently used|Mail|Recently used|Chat|Other apps|Notes|", "Notes");

        // A history full of targets used twice still takes in a new one.
        StringBuilder full = new StringBuilder();
        for (int i = 0; i < 15; i++) {
            full.append(i == 0 ? "[" : ",").append("{\"package\":\"com.example.app").append(i).append("\",\"count\":2}");
        }
        // Replaces the history with 15 uninstalled packages, each used twice; commit() writes
        // before the next launch reads it.
        app.getSharedPreferences("share_picker_history", Context.MODE_PRIVATE).edit()
                .putString("entries", full + "]").commit();
        // None of the stored packages is installed and Mail's uses are gone, so no section header
        // shows.
        pick(picker, "Other apps|Chat|Mail|Notes|", "Notes");
        // One use of Notes still got into the full history and heads the recent section.
        pick(picker, "Recently used|Notes|Other apps|Chat|Mail|", "Notes");
    }
}
