/*
 * Shows a dialog of report reasons for a joke, user or comment, then sends the chosen reason to
 * the server off the main thread. Each public entry point passes localized labels and a parallel
 * array of reason codes to showReasonDialog. Tapping an option passes its code on, and the submit
 * step runs only once the user is logged in. Each submit method wraps one API call in a
 * ReportTask, and submitReport runs that task on a new thread. It then posts a toast and the
 * optional Callback result back to the UI thread. Closing the dialog without picking a reason
 * triggers no callback.
 */
package de.quatanor.funnyjokes.legacy.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.ui.LegacyBaseActivity;

public final class ReportHelper {

    /**
     * Gets true only when the report call returns without throwing. Gets false when the user is
     * found logged out in submitReport or when the call throws. Callers may pass null.
     */
    public interface Callback {
        void onComplete(boolean success);
    }

    private interface ReasonListener {
        void onReasonSelected(String code);
    }

    private ReportHelper() {}

    /**
     * The label array and code array must keep the same order and length, because the tapped
     * option's index picks the code. For example, the third option sends "hateful".
     */
    public static void showForJoke(final Activity activity, final int jokeId, final Callback callback) {
        showReasonDialog(activity, getJokeReasons(activity), new String[]{
                "sexual", "violent", "hateful", "spam", "other"
        }, new ReasonListener() {
            @Override
            public void onReasonSelected(String code) {
                runWhenLoggedIn(activity, new Runnable() {
                    @Override
                    public void run() {
                        submitJokeReport(activity, jokeId, code, callback);
                    }
                });
            }
        });
    }

    /**
     * User reports add the two profile codes, matching the seven labels from getUserReasons
     * position for position.
     */
    public static void showForUser(final Activity activity, final int userId, final Callback callback) {
        showReasonDialog(activity, getUserReasons(activity), new String[]{
                "sexual", "violent", "hateful", "spam", "profile_image", "profile_text", "other"
        }, new ReasonListener() {
            @Override
            public void onReasonSelected(String code) {
                runWhenLoggedIn(activity, new Runnable() {
                    @Override
                    public void run() {
                        submitUserReport(activity, userId, code, callback);
                    }
                });
            }
        });
    }

    /**
     * Comments reuse the joke label list and the same five codes.
     */
    public static void showForComment(final Activity activity, final int commentId, final Callback callback) {
        showReasonDialog(activity, getJokeReasons(activity), new String[]{
                "sexual", "violent", "hateful", "spam", "other"
        }, new ReasonListener() {
            @Override
            public void onReasonSelected(String code) {
                runWhenLoggedIn(activity, new Runnable() {
                    @Override
                    public void run() {
                        submitCommentReport(activity, commentId, code, callback);
                    }
                });
            }
        });
    }

    /**
     * When the activity is a LegacyBaseActivity, it decides how to handle login. For any other
     * activity, a logged-out user only sees a toast, and the report is dropped without calling the
     * callback.
     */
    private static void runWhenLoggedIn(Activity activity, Runnable action) {
        if (activity instanceof LegacyBaseActivity) {
            ((LegacyBaseActivity) activity).ensureLoggedIn(action);
            return;
        }
        if (LegacySession.client(activity).isLoggedIn()) {
            action.run();
        } else {
            UiHelper.toast(activity, activity.getString(R.string.report_login_required));
        }
    }

    /**
     * Inflates one option row per label into reason_container. Codes are indexed with the label's
     * position, so codes must be at least as long as labels.
     */
    private static void showReasonDialog(final Activity activity, String[] labels,
                                         final String[] codes, final ReasonListener listener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_report, null);
        LinearLayout container = (LinearLayout) view.findViewById(R.id.reason_container);
        // The dialog is created before the loop so each click listener can capture and dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < labels.length; i++) {
            TextView option = (TextView) inflater.inflate(
                    R.layout.list_item_dialog_option, container, false);
            option.setText(labels[i]);
            // A divider goes before every option except the first, so n options get n-1 dividers.
            if (i > 0) {
                View divider = new View(activity);
                divider.setBackgroundColor(activity.getResources().getColor(R.color.modern_divider));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
                // Converts 16dp to pixels. At a density of 2.0 this gives a 32 px inset on both
                // sides.
                lp.leftMargin = (int) (16 * activity.getResources().getDisplayMetrics().density);
                lp.rightMargin = lp.leftMargin;
                container.addView(divider, lp);
            }
            // The loop index is copied into a final local so the anonymous listener can capture
            // the value for this option.
            final int which = i;
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the listener runs, so it is already closed
                    // when the login check or the submission starts.
                    dialog.dismiss();
                    listener.onReasonSelected(codes[which]);
                }
            });
            container.addView(option);
        }
        dialog.show();
    }

    private static String[] getJokeReasons(Activity activity) {
        return new String[]{
                activity.getString(R.string.report_reason_sexual),
                activity.getString(R.string.report_reason_violent),
                activity.getString(R.string.report_reason_hateful),
                activity.getString(R.string.report_reason_spam),
                activity.getString(R.string.report_reason_other)
        };
    }

    private static String[] getUserReasons(Activity activity) {
        return new String[]{
                activity.getString(R.string.report_reason_sexual),
                activity.getString(R.string.report_reason_violent),
                activity.getString(R.string.report_reason_hateful),
                activity.getString(R.string.report_reason_spam),
                activity.getString(R.string.report_reason_profile_image),
                activity.getString(R.string.report_reason_profile_text),
                activity.getString(R.string.report_reason_other)
        };
    }

    /**
     * The joke, user and comment submitters differ only in which client method their ReportTask
     * calls.
     */
    private static void submitJokeReport(final Activity activity, final int jokeId,
                                         final String reason, final Callback callback) {
        submitReport(activity, new ReportTask() {
            @Override
            public void run(LegacyApiClient client) throws Exception {
                client.reportJoke(jokeId, reason);
            }
        }, callback);
    }

    private static void submitUserReport(final Activity activity, final int userId,
                                         final String reason, final Callback callback) {
        submitReport(activity, new ReportTask() {
            @Override
            public void run(LegacyApiClient client) throws Exception {
                client.reportUser(userId, reason);
            }
        }, callback);
    }

    private static void submitCommentReport(final Activity activity, final int commentId,
                                            final String reason, final Callback callback) {
        submitReport(activity, new ReportTask() {
            @Override
            public void run(LegacyApiClient client) throws Exception {
                client.reportComment(commentId, reason);
            }
        }, callback);
    }

    /**
     * Login is checked again here because the action may run after a login flow. A logged-out user
     * gets false at once, and no thread is started.
     */
    private static void submitReport(final Activity activity, final ReportTask task,
                                     final Callback callback) {
        final LegacyApiClient client = LegacySession.client(activity);
        if (!client.isLoggedIn()) {
            UiHelper.toast(activity, activity.getString(R.string.report_login_required));
            if (callback != null) callback.onComplete(false);
            return;
        }
        // Each report starts its own unmanaged thread. The UI work is posted back with
        // runOnUiThread because toasts and callbacks run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run(client);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UiHelper.toast(activity, activity.getString(R.string.report_submitted));
                            if (callback != null) callback.onComplete(true);
                        }
                    });
                } catch (final Exception e) {
                    // Any exception from the task, such as a network or server error, becomes the
                    // failure toast and a false result.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UiHelper.toast(activity, activity.getString(R.string.report_failed));
                            if (callback != null) callback.onComplete(false);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Lets the three report kinds share submitReport's login check, threading and error handling.
     */
    private interface ReportTask {
        void run(LegacyApiClient client) throws Exception;
    }
}
