/*
 * Checks the entries of the main menu and the joke detail menu by choosing each option and reading
 * the intent started or the server state that follows. The main-menu test also covers the
 * app-share chooser, the links inside the registration consent text and the refresh entry of a
 * category list. The detail test opens one seeded joke first as another user, for refresh, report,
 * imprint and settings, and then as its author, for delete with cancel and confirm. chooseOption
 * and signIn come from AppTestBase; each started intent is taken off the shadow's queue, so checks
 * run one after another.
 */
package de.quatanor.funnyjokes.legacy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.AppTestBase;
import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.ApiException;
import de.quatanor.funnyjokes.legacy.api.LegacyConfig;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;
import de.quatanor.funnyjokes.legacy.ui.FeedbackActivity;
import de.quatanor.funnyjokes.legacy.ui.HomeActivity;
import de.quatanor.funnyjokes.legacy.ui.JokeDetailActivity;
import de.quatanor.funnyjokes.legacy.ui.JokeListActivity;
import de.quatanor.funnyjokes.legacy.ui.NewsActivity;
import de.quatanor.funnyjokes.legacy.ui.RegisterActivity;
import de.quatanor.funnyjokes.legacy.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main menu (with sharing the app and the legal links) and the joke detail menu. */
public class MenuJobTest extends AppTestBase {

    /**
     * Opens the main menu through the settings button, picks the entry with the given label and
     * takes the intent it started off the queue, so each call sees only its own entry.
     */
    private Intent pick(HomeActivity home, int label) {
        home.findViewById(R.id.btn_settings).performClick();
        chooseOption(home.getString(label));
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void mainMenuEntriesDoWhatTheySay() throws Exception {
        HomeActivity home = launch(HomeActivity.class, null);
        // News, settings and feedback start in-app screens; the imprint opens a VIEW intent on its
        // URL.
        assertEquals(NewsActivity.class.getName(), pick(home, R.string.menu_news).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), pick(home, R.string.menu_settings).getComponent().getClassName());
        assertEquals(FeedbackActivity.class.getName(), pick(home, R.string.menu_feedback).getComponent().getClassName());
        Intent impressum = pick(home, R.string.menu_impressum);
        assertEquals(Intent.ACTION_VIEW, impressum.getAction());
        assertEquals(LegalLinks.IMPRESSUM_URL, impressum.getDataString());

        // Sharing the app sends the invitation text and the download link.
        Intent chooser = pick(home, R.string.menu_share);
        // Sharing goes through a chooser that wraps a plain-text send intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The link is the download path on the configured base URL; only its start and the .apk
        // ending are fixed, so the part between is not checked.
        String prefix = home.getString(R.string.share_app_text) + "\n" + LegacyConfig.baseUrl() + "/download/funnyjokes-legacy-";
        assertTrue(text, text.startsWith(prefix) && text.endsWith(".apk"));

        // The consent text on registration links the privacy policy and the terms.
        RegisterActivity register = launch(RegisterActivity.class, null);
        TextView consent = register.findViewById(R.id.legal_text);
        Spanned spanned = (Spanned) consent.getText();
        // Exactly two clickable spans; each span's visible text decides which URL it must open.
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            String label = spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString();
            link.onClick(consent);
            // A span labelled with the privacy-policy string must open the privacy URL; the other
            // one must open the terms.
            assertEquals(label.equals(register.getString(R.string.privacy_policy)) ? LegalLinks.PRIVACY_POLICY_URL
                    : LegalLinks.TERMS_URL, shadowOf(register).getNextStartedActivity().getDataString());
        }

        // Refresh in a category list brings in a joke posted meanwhile.
        signIn("clara");
        JokeListActivity list = launch(JokeListActivity.class, new Intent(app, JokeListActivity.class)
                .putExtra(JokeListActivity.EXTRA_CATEGORY_SLUG, "animal-jokes")
                .putExtra(JokeListActivity.EXTRA_CATEGORY_NAME, "Animal Jokes"));
        // The list is loaded first and only then is a joke created through the API, so only the
        // menu's refresh can bring it in.
        waitUntil(() -> rows(list.getListView()).contains("bulldozer"));
        client().createJoke("What do you call a bear with no teeth? A gummy bear.", "animal-jokes");
        list.findViewById(R.id.menu_button).performClick();
        chooseOption(list.getString(R.string.menu_refresh));
        waitUntil(() -> rows(list.getListView()).contains("gummy bear"));
    }

    @Test
    public void jokeDetailMenuRefreshesReportsOpensLegalAndSettingsAndDeletesOwnJokes() throws Exception {
        // Picks, from the 20 newest one-liners, the joke whose nickname matches the account that
        // is signed in later as its author; with several matches the last wins, and 0 stays if
        // none does.
        int annasJoke = 0;
        for (ProtoMessages.JokeProtoMsg joke : client().getCategoryJokes("one-liners", 1, 20, "new", "en").jokes) {
            if ("Anna".equals(joke.nickname)) annasJoke = joke.id;
        }
        Intent open = new Intent(app, JokeDetailActivity.class).putExtra(JokeDetailActivity.EXTRA_JOKE_ID, annasJoke);

        // Someone else's joke: refresh, report, impressum, settings.
        signIn("ben");
        // Opened as a user who did not write the joke.
        JokeDetailActivity detail = launch(JokeDetailActivity.class, open);
        waitUntil(() -> text(detail, R.id.content_text).contains("eyebrows"));
        // The comment is added through the API after the screen has loaded; it only shows once the
        // menu's refresh is chosen.
        client().addComment(annasJoke, "Raised eyebrows all round.", null);
        detail.findViewById(R.id.menu_button).performClick();
        chooseOption(detail.getString(R.string.menu_refresh));
        waitUntil(() -> allText(detail.findViewById(R.id.comment_container)).contains("Raised eyebrows all round."));

        detail.findViewById(R.id.menu_button).performClick();
        // Report opens a second option list of reasons; picking spam sends the report and a toast
        // confirms it.
        chooseOption(detail.getString(R.string.report_title));
        chooseOption(detail.getString(R.string.report_reason_spam));
        waitUntil(() -> detail.getString(R.string.report_submitted).equals(ShadowToast.getTextOfLatestToast()));

        detail.findViewById(R.id.menu_button).performClick();
        chooseOption(detail.getString(R.string.menu_impressum));
        assertEquals(LegalLinks.IMPRESSUM_URL, shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.menu_button).performClick();
        chooseOption(detail.getString(R.string.menu_settings));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // Her own joke: Anna is offered delete; cancel keeps it, confirm removes it.
        signIn("anna");
        JokeDetailActivity own = launch(JokeDetailActivity.class, open);
        waitUntil(() -> text(own, R.id.content_text).contains("eyebrows"));
        own.findViewById(R.id.menu_button).performClick();
        chooseOption(own.getString(R.string.delete));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel only closes the dialog; the screen stays open.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> !confirm.isShowing());
        assertFalse(own.isFinishing());
        own.findViewById(R.id.menu_button).performClick();
        chooseOption(own.getString(R.string.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(own::isFinishing);
        // The result code tells the caller the joke was deleted, and the server then answers 404
        // for that id.
        assertEquals(JokeDetailActivity.RESULT_JOKE_DELETED, shadowOf(own).getResultCode());
        try {
            client().getJoke(annasJoke, true);
            fail("the joke is still on the server");
        } catch (ApiException expected) {
            assertEquals(404, expected.getStatusCode());
        }
    }
}
