/*
 * Shows the main six-entry options menu and carries out the chosen entry, mostly by starting
 * screens or intents. Only refresh is handed back through Callback. Sharing builds a plain-text
 * send intent with a download link, and the legal notice opens a fixed URL in a browser.
 */
package de.quatanor.funnyjokes.legacy.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyConfig;
import de.quatanor.funnyjokes.legacy.ui.FeedbackActivity;
import de.quatanor.funnyjokes.legacy.ui.NewsActivity;
import de.quatanor.funnyjokes.legacy.ui.SettingsActivity;

public final class ModernMenuHelper {
    private static final String IMPRESSUM_URL = "https://legal.example/?p=impress";

    private ModernMenuHelper() {
    }

    public static void show(final Activity activity, final Callback callback) {
        // The order of these titles must match the case indexes in onOptionSelected; an index
        // outside 0 to 5 does nothing.
        UiHelper.showOptionDialog(activity, null, null, new String[]{
                activity.getString(R.string.menu_news),
                activity.getString(R.string.menu_refresh),
                activity.getString(R.string.menu_share),
                activity.getString(R.string.menu_impressum),
                activity.getString(R.string.menu_settings),
                activity.getString(R.string.menu_feedback)
        }, new UiHelper.OptionListener() {
            public void onOptionSelected(int which) {
                switch (which) {
                    case 0:
                        activity.startActivity(new Intent(activity, NewsActivity.class));
                        break;
                    case 1:
                        // A null callback makes refresh a no-op.
                        if (callback != null) {
                            callback.onRefresh();
                        }
                        break;
                    case 2:
                        shareApp(activity);
                        break;
                    case 3:
                        openImpressum(activity);
                        break;
                    case 4:
                        activity.startActivity(new Intent(activity, SettingsActivity.class));
                        break;
                    case 5:
                        activity.startActivity(new Intent(activity, FeedbackActivity.class));
                        break;
                }
            }
        });
    }

    public static void shareApp(Activity activity) {
        int variant = 1784029387;
        // The fixed variant is passed through unchanged, and LegacyConfig decides the link it
        // yields.
        String storeUrl = LegacyConfig.legacyApkDownloadUrl(variant);
        String text = activity.getString(R.string.share_app_text) + "\n" + storeUrl;

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, text);
        // createChooser shows the system share picker, titled with the share string, instead of
        // going straight to a default app.
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share)));
    }

    public static void openImpressum(Activity activity) {
        // Unlike LegalLinks.openUrl, no exception is caught here, so when no handler exists for
        // the URL, startActivity's exception reaches the caller.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(IMPRESSUM_URL)));
    }

    public interface Callback {
        void onRefresh();
    }
}
