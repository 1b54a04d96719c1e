/*
 * Builds a plain-text ACTION_SEND intent and hands it to the app's own ShareActivity as an extra,
 * instead of launching a chooser directly. shareJoke adds the subject and footer stored in
 * LegacyPrefs, while shareText uses the caller's subject and text as given.
 */
package de.quatanor.funnyjokes.legacy.util;

import android.app.Activity;
import android.content.Intent;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;
import de.quatanor.funnyjokes.legacy.share.ShareActivity;

public final class ShareHelper {

    private ShareHelper() {}

    public static void shareJoke(Activity activity, String content) {
        // Null or empty content returns at once, and no screen opens.
        if (content == null || content.length() == 0) return;
        String subject = LegacyPrefs.getShareSubject(activity);
        String footer = LegacyPrefs.getShareFooter(activity);
        StringBuilder body = new StringBuilder(content);
        // The footer is set off by a blank line, so content C with footer F becomes C, two
        // newlines, then F.
        if (footer != null && footer.length() > 0) {
            body.append("\n\n").append(footer);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (subject != null && subject.length() > 0) {
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        send.putExtra(Intent.EXTRA_TEXT, body.toString());
        launchSharePicker(activity, activity.getString(R.string.share), send);
    }

    public static void shareText(Activity activity, String subject, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (subject != null && subject.length() > 0) {
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        // The text is not checked here, so a null or empty value is put into the intent unchanged.
        send.putExtra(Intent.EXTRA_TEXT, text);
        launchSharePicker(activity, activity.getString(R.string.share), send);
    }

    /**
     * The send intent travels nested under the "share_intent" key, so ShareActivity has to read
     * that key to get it.
     */
    private static void launchSharePicker(Activity activity, String title, Intent share) {
        Intent picker = new Intent(activity, ShareActivity.class);
        picker.putExtra("share_intent", share);
        picker.putExtra(Intent.EXTRA_TITLE, title);
        activity.startActivity(picker);
    }
}
