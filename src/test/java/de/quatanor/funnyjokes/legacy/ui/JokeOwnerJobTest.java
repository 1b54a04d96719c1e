/*
 * Exercises owner and moderation actions on the detail screen with the JobSteps helpers. An owner
 * turns comments off and back on while another account checks the effect, and the owner and an
 * admin delete jokes through the menu and its confirmation. A signed-out user reports a joke, a
 * comment and a profile, logging in partway through. Both deletions go through deleteThroughMenu,
 * which also checks the deletion result code, and the reports go through report, which checks the
 * reasons offered. Accounts switch by calling signIn and opening a fresh detail screen.
 */
package de.quatanor.funnyjokes.legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.quatanor.funnyjokes.legacy.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The owner's comment switch and joke deletion (admins too); reports. */
public class JokeOwnerJobTest extends JobSteps {

    /**
     * Opens the menu, picks delete, confirms and waits for the screen to close with
     * RESULT_JOKE_DELETED; callers check the server afterwards.
     */
    private void deleteThroughMenu(JokeDetailActivity detail) throws Exception {
        tapAndChoose(detail.findViewById(R.id.menu_button), detail.getString(R.string.delete));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(detail::isFinishing);
        assertEquals(JokeDetailActivity.RESULT_JOKE_DELETED, shadowOf(detail).getResultCode());
    }

    @Test
    public void ownerSwitchesCommentsOffAndOnThenDeletesTheJoke() throws Exception {
        signIn("anna");
        int huhu = jokeId("Huhu");
        JokeDetailActivity own = openDetail(huhu);
        View toggle = own.findViewById(R.id.comments_enabled_checkbox);
        // The switch row becomes visible for the owner before it is used.
        waitUntil(() -> own.findViewById(R.id.comments_enabled_row).getVisibility() == View.VISIBLE);
        toggle.performClick();
        // Waits on the server copy rather than the checkbox, so the change is known to be saved.
        waitUntil(() -> !serverJoke(huhu, "flachwitze").commentsEnabled);

        signIn("ben");
        // A fresh detail screen for another account shows the saved setting.
        JokeDetailActivity other = openDetail(huhu);
        assertEquals(View.VISIBLE, other.findViewById(R.id.comments_disabled_text).getVisibility());
        other.findViewById(R.id.comment_button).performClick();
        // With comments off, the comment button only shows a toast, and the switch row stays
        // hidden for someone other than the owner.
        assertEquals(other.getString(R.string.comments_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, other.findViewById(R.id.comments_enabled_row).getVisibility());

        signIn("anna");
        JokeDetailActivity again = openDetail(huhu);
        waitUntil(() -> again.findViewById(R.id.comments_enabled_row).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.comments_enabled_checkbox).performClick();
        waitUntil(() -> serverJoke(huhu, "flachwitze").commentsEnabled);

        signIn("ben");
        JokeDetailActivity open = openDetail(huhu);
        assertEquals(View.GONE, open.findViewById(R.id.comments_disabled_text).getVisibility());
        open.findViewById(R.id.comment_button).performClick();
        // Once comments are back on, the other account's comment goes through and appears in the
        // comment list.
        typeAndConfirm("Wieder offen.");
        LinearLayout rows = open.findViewById(R.id.comment_container);
        waitUntil(() -> row(rows, "Wieder offen.") != null);

        // The owner cancels once, then confirms; the joke is gone from the server.
        signIn("anna");
        JokeDetailActivity last = openDetail(huhu);
        tapAndChoose(last.findViewById(R.id.menu_button), last.getString(R.string.delete));
        // The negative button leaves both the screen and the joke untouched.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(last.isFinishing());
        assertNotNull(serverJoke(huhu, "flachwitze"));
        deleteThroughMenu(last);
        // Besides the result code, the result intent carries the deleted joke's id.
        assertEquals(huhu, shadowOf(last).getResultIntent().getIntExtra(JokeDetailActivity.EXTRA_JOKE_ID, 0));
        assertNull(serverJoke(huhu, "flachwitze"));
    }

    @Test
    public void adminDeletesAnothersJoke() throws Exception {
        // Signed in as admin, a joke from the one-liners category is deleted through the same menu
        // path the owner uses.
        signIn("admin");
        int joke = jokeId("anti-gravity");
        deleteThroughMenu(openDetail(joke));
        assertNull(serverJoke(joke, "one-liners"));
    }

    private void report(View from, String entry, String reasons, String reason) throws Exception {
        // Clearing toasts first keeps an earlier report_submitted toast from satisfying the waits
        // that follow.
        ShadowToast.reset();
        tapAndChoose(from, entry);
        // The reason dialog's texts, one per line, must match the expected list exactly before a
        // reason is chosen.
        assertEquals(reasons, allText(ShadowDialog.getLatestDialog().findViewById(R.id.reason_container)));
        chooseOption(reason);
    }

    @Test
    public void reportJokeCommentAndUserSignedOutFirst() throws Exception {
        // There is no signIn here, so the test starts signed out.
        JokeDetailActivity detail = openDetail(jokeId("bulldozer"));
        String jokeReasons = "Sexual content\nViolent content\nHateful content\nSpam\nOther\n";
        report(detail.findViewById(R.id.menu_button), detail.getString(R.string.report_title), jokeReasons, "Spam");

        // Signed out, the report asks for login first and is sent after it.
        Intent loginIntent = shadowOf(detail).getNextStartedActivity();
        // Choosing a reason while signed out started the login screen instead of sending the
        // report.
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        LoginActivity login = launch(LoginActivity.class, loginIntent);
        ((EditText) login.findViewById(R.id.email_input)).setText("anna@example.com");
        ((EditText) login.findViewById(R.id.password_input)).setText("anna-pass-1");
        login.findViewById(R.id.login_button).performClick();
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // After the login result is delivered, the pending report is sent without being chosen
        // again, as the toast shows.
        shadowOf(detail).receiveResult(loginIntent, Activity.RESULT_OK, null);
        waitUntil(() -> detail.getString(R.string.report_submitted).equals(ShadowToast.getTextOfLatestToast()));

        LinearLayout rows = detail.findViewById(R.id.comment_container);
        waitUntil(() -> row(rows, "Haha, a classic.") != null);
        // Comments offer the same five reasons as jokes.
        report(row(rows, "Haha, a classic."), detail.getString(R.string.report_comment), jokeReasons, "Hateful content");
        waitUntil(() -> detail.getString(R.string.report_submitted).equals(ShadowToast.getTextOfLatestToast()));

        detail.findViewById(R.id.profile_button).performClick();
        UserProfileActivity profile = launch(UserProfileActivity.class, shadowOf(detail).getNextStartedActivity());
        // Waiting for the profile name as well as the report button ensures the profile has loaded
        // before reporting.
        waitUntil(() -> profile.findViewById(R.id.report_button).getVisibility() == View.VISIBLE
                && text(profile, R.id.name_text).equals("Ben"));
        ShadowToast.reset();
        profile.findViewById(R.id.report_button).performClick();
        // Profiles add a picture reason and a text reason just before Other, giving seven entries.
        assertEquals(jokeReasons.replace("Other\n", "Inappropriate profile picture\nInappropriate profile text\nOther\n"),
                allText(ShadowDialog.getLatestDialog().findViewById(R.id.reason_container)));
        chooseOption("Inappropriate profile text");
        waitUntil(() -> profile.getString(R.string.report_submitted).equals(ShadowToast.getTextOfLatestToast()));
        // One toast since the reset shows the profile report produced a single message.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
