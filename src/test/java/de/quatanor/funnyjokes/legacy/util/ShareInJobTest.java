/*
 * Follows text shared into the home screen as a SEND intent: while signed out, home starts the
 * login for a result, and once that result is delivered it shows the post dialog holding the
 * shared text. The dialog is sent twice, first with text the word filter refuses and then, from a
 * second share while signed in, into a chosen category. The new joke is finally read back from the
 * server, and the handled share must be gone from the intent.
 */
package de.quatanor.funnyjokes.legacy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import de.quatanor.funnyjokes.legacy.AppTestBase;
import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;
import de.quatanor.funnyjokes.legacy.ui.HomeActivity;
import de.quatanor.funnyjokes.legacy.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Text shared to the app opens the post dialog, signing in first when needed. */
public class ShareInJobTest extends AppTestBase {

    /**
     * Depth-first search of the view tree for the first view of the given type, checking the view
     * itself before its children; returns null when nothing matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The intent another app sends when sharing: action SEND, plain text, the text in EXTRA_TEXT,
     * aimed at the home screen.
     */
    private Intent share(String text) {
        return new Intent(app, HomeActivity.class).setAction(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Waits for a showing dialog that is not the one passed in, so the dialog from an earlier step
     * is never taken for the new one; null is passed for the first. Its title must be the share-in
     * title.
     */
    private AlertDialog postDialogAfter(AlertDialog previous, HomeActivity home) throws Exception {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.share_in_title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void sharedTextIsPostedAfterSignInInTheChosenCategory() throws Exception {
        // The shared text has spaces on both ends; the dialog later shows it trimmed.
        HomeActivity home = launch(HomeActivity.class, share("  My dog is a shit magician: he makes bones vanish.  "));
        ShadowActivity.IntentForResult[] login = new ShadowActivity.IntentForResult[1];
        // The one-element array lets the lambda keep the polled intent; the wait ends once home
        // has started an activity for a result.
        waitUntil(() -> (login[0] = shadowOf(home).getNextStartedActivityForResult()) != null);
        assertEquals(ShareInHelper.REQUEST_LOGIN, login[0].requestCode);
        assertEquals(LoginActivity.class.getName(), login[0].intent.getComponent().getClassName());

        LoginActivity signIn = launch(LoginActivity.class, login[0].intent);
        ((EditText) signIn.findViewById(R.id.email_input)).setText("anna@example.com");
        ((EditText) signIn.findViewById(R.id.password_input)).setText("anna-pass-1");
        signIn.findViewById(R.id.login_button).performClick();
        waitUntil(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // The login result is delivered to home by hand; the post dialog follows it.
        shadowOf(home).receiveResult(login[0].intent, Activity.RESULT_OK, null);

        // The dialog holds the shared text; the word filter refuses it and nothing is sent.
        AlertDialog first = postDialogAfter(null, home);
        // The dialog's input is found by type in its decor view.
        EditText text = find(first.getWindow().getDecorView(), EditText.class);
        assertEquals("My dog is a shit magician: he makes bones vanish.", text.getText().toString());
        // Sending text that trips the word filter only shows the inappropriate-language toast;
        // nothing reaches the server.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> home.getString(R.string.inappropriate_language).equals(ShadowToast.getTextOfLatestToast()));

        // Shared again while signed in, the dialog opens at once; the user picks Knock Knock.
        HomeActivity again = launch(HomeActivity.class, share("My dog is a magician: he makes bones vanish."));
        AlertDialog second = postDialogAfter(first, again);
        Spinner categories = find(second.getWindow().getDecorView(), Spinner.class);
        // Three categories; position 2 is Knock Knock.
        assertEquals(3, categories.getCount());
        categories.setSelection(2);
        assertEquals("Knock Knock", categories.getSelectedItem());
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> again.getString(R.string.post).equals(ShadowToast.getTextOfLatestToast()));

        // The newest knock-knock joke on the server must be the one just sent, under the signed-in
        // account's nickname.
        ProtoMessages.JokeProtoMsg newest = client().getCategoryJokes("knock-knock", 1, 20, "new", "en", null, true, false)
                .jokes.get(0);
        assertEquals("My dog is a magician: he makes bones vanish.", newest.content);
        assertEquals("Anna", newest.nickname);
        // The handled share is cleared, so it is not offered a second time.
        assertTrue(ShareInHelper.readSharedText(again.getIntent()) == null);
    }
}
