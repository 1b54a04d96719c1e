package de.quatanor.funnyjokes.legacy.ui;

import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.quatanor.funnyjokes.legacy.AppTestBase;
import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Steps shared by the follow, comment, owner, search and account tests. */
abstract class JobSteps extends AppTestBase {

    /** Id of the one joke whose text contains the words (server search). */
    protected int jokeId(String words) throws Exception {
        ProtoMessages.JokeListProtoMsg found = client().searchJokes(words, 1, true, null, null);
        if (found.jokes.size() != 1) {
            fail(found.jokes.size() + " jokes match " + words);
        }
        return found.jokes.get(0).id;
    }

    /** The joke as the server holds it now (past the app's cache), or null when it is gone. */
    protected ProtoMessages.JokeProtoMsg serverJoke(int jokeId, String slug) throws Exception {
        String lang = slug.matches("flachwitze|tierwitze|fritzchen") ? "de" : "en";
        for (ProtoMessages.JokeProtoMsg joke
                : client().getCategoryJokes(slug, 1, 100, "new", lang, null, true, false).jokes) {
            if (joke.id == jokeId) {
                return joke;
            }
        }
        return null;
    }

    protected JokeDetailActivity openDetail(int jokeId) throws Exception {
        final JokeDetailActivity detail = launch(JokeDetailActivity.class,
                new Intent(app, JokeDetailActivity.class).putExtra(JokeDetailActivity.EXTRA_JOKE_ID, jokeId));
        waitUntil(() -> !text(detail, R.id.content_text).equals(detail.getString(R.string.loading)));
        return detail;
    }

    /** The child of the container whose text contains the words, or null. */
    protected static View row(ViewGroup container, String words) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (allText(child).contains(words)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Taps the view and picks the option from the option dialog it opens. While the screen still
     * learns who is signed in (an admin, say) the option may come later, so the tap repeats.
     */
    protected void tapAndChoose(View view, String option) throws Exception {
        waitUntil(() -> {
            view.performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (allText(dialog.findViewById(R.id.reason_container)).contains(option + "\n")) {
                return true;
            }
            dialog.dismiss();
            return false;
        });
        chooseOption(option);
    }

    protected void chooseOnRow(ViewGroup rows, String words, String option) throws Exception {
        tapAndChoose(row(rows, words), option);
    }

    /** Types into the newest AlertDialog's text field and presses its positive button. */
    protected static void typeAndConfirm(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        if (input == null) {
            fail("no text field in the dialog");
        }
        input.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
