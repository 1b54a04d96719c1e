/*
 * Shows the options menu for a single joke and carries out the chosen option. The list always has
 * four entries, and the switch depends on their indexes: refresh, then delete or report depending
 * on canDeleteJoke, then the legal notice and settings. Refresh and confirmed deletion are handed
 * to the caller's Callback, while reporting, the legal page and settings are opened directly from
 * here.
 */
package de.quatanor.funnyjokes.legacy.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.ui.SettingsActivity;

public final class JokeDetailMenuHelper {
    private JokeDetailMenuHelper() {
    }

    public static void show(final Activity activity, final int jokeId, final boolean canDeleteJoke, final Callback callback) {
        String[] titles;
        // Only index 1 differs between the two lists, so these titles and the switch cases below
        // must stay in the same order.
        if (canDeleteJoke) {
            titles = new String[]{
                    activity.getString(R.string.menu_refresh),
                    activity.getString(R.string.delete),
                    activity.getString(R.string.menu_impressum),
                    activity.getString(R.string.menu_settings)
            };
        } else {
            titles = new String[]{
                    activity.getString(R.string.menu_refresh),
                    activity.getString(R.string.report_title),
                    activity.getString(R.string.menu_impressum),
                    activity.getString(R.string.menu_settings)
            };
        }

        UiHelper.showOptionDialog(activity, null, null, titles,
                new UiHelper.OptionListener() {
                    public void onOptionSelected(int which) {
                        // canDeleteJoke is captured when the dialog is built, so this branch
                        // matches the titles that were shown.
                        if (canDeleteJoke) {
                            switch (which) {
                                case 0:
                                    if (callback != null) {
                                        callback.onRefreshRequested();
                                    }
                                    break;
                                case 1:
                                    // Nothing is deleted here; deletion waits for the confirmation
                                    // dialog.
                                    confirmDelete(activity, callback);
                                    break;
                                case 2:
                                    LegalLinks.openImpressum(activity);
                                    break;
                                case 3:
                                    activity.startActivity(new Intent(activity, SettingsActivity.class));
                                    break;
                            }
                            return;
                        }

                        switch (which) {
                            case 0:
                                if (callback != null) {
                                    callback.onRefreshRequested();
                                }
                                break;
                            case 1:
                                // jokeId is used only on this path; onDeleteConfirmed carries no
                                // id, so the callback must know which joke it belongs to.
                                ReportHelper.showForJoke(activity, jokeId, null);
                                break;
                            case 2:
                                LegalLinks.openImpressum(activity);
                                break;
                            case 3:
                                activity.startActivity(new Intent(activity, SettingsActivity.class));
                                break;
                        }
                    }
                });
    }

    /**
     * Builds a two-button confirmation in which only the positive button reaches the callback;
     * cancelling does nothing.
     */
    private static void confirmDelete(final Activity activity, final Callback callback) {
        UiHelper.alertDialogBuilder(activity)
                .setTitle(R.string.delete_joke_title)
                .setMessage(R.string.delete_joke_message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onDeleteConfirmed();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * A null callback is tolerated and turns refresh and delete into no-ops.
     */
    public interface Callback {
        void onRefreshRequested();

        void onDeleteConfirmed();
    }
}
