/*
 * Takes text shared into the app from another app and lets the user post it as a joke.
 * readSharedText pulls trimmed text out of a text ACTION_SEND intent, and clearShareIntent strips
 * it so the same intent is not handled twice. ensureLoggedInAndPost either opens the post dialog
 * or starts LoginActivity for REQUEST_LOGIN. After login this class does not reopen the dialog, so
 * the caller must call again. The dialog's post button passes the picked category slug and the
 * trimmed text to postJoke, which calls createJoke on a background thread and reports back through
 * the caller's Handler.
 */
package de.quatanor.funnyjokes.legacy.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.model.Category;
import de.quatanor.funnyjokes.legacy.ui.LoginActivity;

import java.util.ArrayList;
import java.util.List;

public final class ShareInHelper {

    /**
     * Passed to startActivityForResult so the calling activity can recognise the login result.
     */
    public static final int REQUEST_LOGIN = 4101;

    private ShareInHelper() {}

    /**
     * Returns null for anything that is not a text share or whose text is blank. For example, "
     * hi " becomes "hi", while "   " gives null.
     */
    public static String readSharedText(Intent intent) {
        if (intent == null) return null;
        if (!Intent.ACTION_SEND.equals(intent.getAction())) return null;
        String type = intent.getType();
        if (type == null || !type.startsWith("text/")) return null;
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (text == null) return null;
        String value = text.toString().trim();
        return value.length() > 0 ? value : null;
    }

    /**
     * Resets the action to MAIN and drops the text and type. After this, readSharedText returns
     * null for the same intent.
     */
    public static void clearShareIntent(Intent intent) {
        if (intent == null) return;
        intent.setAction(Intent.ACTION_MAIN);
        intent.removeExtra(Intent.EXTRA_TEXT);
        intent.setType(null);
    }

    public static void showPostDialog(final Activity activity, final LegacyApiClient apiClient,
                                      final Handler handler, String initialContent,
                                      final List<Category> categories, final Runnable onPosted) {
        // With no categories there is nothing to pick, so the user gets a generic error and no
        // dialog opens.
        if (categories.isEmpty()) {
            UiHelper.toast(activity, activity.getString(R.string.error_generic));
            return;
        }

        // 16dp in pixels, used for the side and top padding and for the gap above the text field.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout dialogLayout = new LinearLayout(activity);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setPadding(padding, padding, padding, 0);

        final Spinner categorySpinner = new Spinner(activity);
        List<String> names = new ArrayList<String>();
        // Spinner positions match the indices of categories, which the post button relies on to
        // find the slug.
        for (int i = 0; i < categories.size(); i++) names.add(categories.get(i).name);
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_dropdown_item, names);
        categorySpinner.setAdapter(categoryAdapter);
        dialogLayout.addView(categorySpinner);

        final EditText jokeInput = new EditText(activity);
        jokeInput.setHint(R.string.joke_content_hint);
        jokeInput.setMinLines(6);
        jokeInput.setMaxLines(8);
        jokeInput.setBackgroundResource(R.drawable.modern_input_bg);
        // These paddings are raw pixels, not scaled by density like the layout padding.
        jokeInput.setPadding(16, 14, 16, 14);
        jokeInput.setText(initialContent);
        LinearLayout.LayoutParams jokeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        jokeParams.topMargin = padding;
        jokeInput.setLayoutParams(jokeParams);
        dialogLayout.addView(jokeInput);

        UiHelper.alertDialogBuilder(activity).setTitle(R.string.share_in_title)
                .setView(dialogLayout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // An index outside the list, such as -1 when nothing is selected, just
                        // lets the dialog close without posting.
                        int idx = categorySpinner.getSelectedItemPosition();
                        if (idx < 0 || idx >= categories.size()) return;
                        postJoke(activity, apiClient, handler, jokeInput.getText().toString().trim(),
                                categories.get(idx).slug, onPosted);
                    }
                }).show();
    }

    public static void ensureLoggedInAndPost(Activity activity, final LegacyApiClient apiClient,
                                             final Handler handler, final String initialContent,
                                             final List<Category> categories, final Runnable onPosted) {
        if (apiClient.isLoggedIn()) {
            showPostDialog(activity, apiClient, handler, initialContent, categories, onPosted);
            return;
        }
        Intent loginIntent = new Intent(activity, LoginActivity.class);
        // Sets the "return_on_success" flag on the login screen. The result comes back to the
        // caller's onActivityResult with REQUEST_LOGIN.
        loginIntent.putExtra("return_on_success", true);
        activity.startActivityForResult(loginIntent, REQUEST_LOGIN);
    }

    private static void postJoke(final Activity activity, final LegacyApiClient apiClient,
                                 final Handler handler, final String content, final String categorySlug,
                                 final Runnable onPosted) {
        // Empty text after trimming is ignored silently. The dialog has already closed by this
        // point.
        if (content.length() == 0) return;
        // The word check runs on the calling thread before any network work, so a blocked post
        // never reaches the server.
        if (BadWordFilter.contains(activity, content)) {
            UiHelper.toast(activity, activity.getString(R.string.inappropriate_language));
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    apiClient.createJoke(content, categorySlug);
                    // Results go through the caller's Handler rather than runOnUiThread. Only
                    // success runs onPosted.
                    handler.post(new Runnable() {
                        public void run() {
                            // The success toast reuses the post button's string.
                            UiHelper.toast(activity, activity.getString(R.string.post));
                            if (onPosted != null) onPosted.run();
                        }
                    });
                } catch (Exception e) {
                    // A failure only shows a toast, and onPosted is not run.
                    handler.post(new Runnable() {
                        public void run() {
                            UiHelper.toast(activity, activity.getString(R.string.error_generic));
                        }
                    });
                }
            }
        }).start();
    }
}
