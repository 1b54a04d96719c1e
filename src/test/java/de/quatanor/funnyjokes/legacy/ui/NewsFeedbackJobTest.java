/*
 * Opens the news and feedback screens from the home settings menu and checks them against server
 * settings and the server's acceptance. fromHomeMenu returns the intent that the menu entry
 * started, and the news test launches that intent twice, clearing the cached config between
 * launches.
 */
package de.quatanor.funnyjokes.legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import de.quatanor.funnyjokes.legacy.AppTestBase;
import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.ProtoCache;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** News and feedback, both from the home menu. */
public class NewsFeedbackJobTest extends AppTestBase {

    /**
     * Waits for the home list adapter so the menu is used only once home has loaded, then returns
     * the intent the chosen entry started.
     */
    private Intent fromHomeMenu(int label) throws Exception {
        HomeActivity home = launch(HomeActivity.class, null);
        waitUntil(() -> home.getListView().getAdapter() != null);
        home.findViewById(R.id.btn_settings).performClick();
        chooseOption(home.getString(label));
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void newsShowsTheServersVersionAndMessageElseTheWelcome() throws Exception {
        server.setting("versionName", "2.4");
        server.setting("updateMessage", "Now with knock-knock jokes in German.");
        Intent open = fromHomeMenu(R.string.menu_news);
        NewsActivity news = launch(NewsActivity.class, open);
        waitUntil(() -> news.findViewById(R.id.news_message).getVisibility() == View.VISIBLE);
        // The server's version name is shown with a "Version " prefix.
        assertEquals("Version 2.4", text(news, R.id.news_version));
        assertEquals("Now with knock-knock jokes in German.", text(news, R.id.news_message));

        // The app keeps the config for minutes; a fresh one without a message shows the welcome.
        server.setting("updateMessage", null);
        // Dropping the cached entries under the config prefix makes the next screen fetch the
        // config again.
        ProtoCache.clearPrefix(app, "config");
        NewsActivity plain = launch(NewsActivity.class, open);
        waitUntil(() -> plain.findViewById(R.id.news_message).getVisibility() == View.VISIBLE);
        assertEquals("Version 2.4", text(plain, R.id.news_version));
        // With no update message, the welcome string fills the message view.
        assertEquals(plain.getString(R.string.news_welcome), text(plain, R.id.news_message));
    }

    @Test
    public void feedbackNeedsATextAndClosesOnceTheServerHasIt() throws Exception {
        FeedbackActivity feedback = launch(FeedbackActivity.class, fromHomeMenu(R.string.menu_feedback));
        ((EditText) feedback.findViewById(R.id.feedback_input)).setText("   ");
        // Whitespace-only text counts as empty: the status is set at once and the screen stays
        // open.
        feedback.findViewById(R.id.submit_button).performClick();
        assertEquals(feedback.getString(R.string.feedback_required), text(feedback, R.id.status_text));
        assertFalse(feedback.isFinishing());

        // The stand-in refuses an empty message, so the thanks only come after it took the text.
        ((EditText) feedback.findViewById(R.id.feedback_input)).setText("More animal jokes, please!");
        feedback.findViewById(R.id.submit_button).performClick();
        waitUntil(feedback::isFinishing);
        // The thanks toast appears once the screen has finished.
        assertEquals(feedback.getString(R.string.feedback_submitted), ShadowToast.getTextOfLatestToast());
    }
}
