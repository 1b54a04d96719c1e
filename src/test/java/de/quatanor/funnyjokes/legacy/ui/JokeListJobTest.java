/*
 * Drives the joke list screen through Robolectric against the server. The first test reaches the
 * list from the home category list and exercises the New, Top and Top (all time) sorts, a category
 * notice header, cursor paging, refresh, switching sorts by fling, and the removal of a joke
 * deleted in the detail screen. The second test posts a joke through the login prompt and the
 * bad-word filter. Static helpers read rows past the header, tell which sort button is highlighted
 * and build touch flings. waitForThreadIn reads live thread stacks so the first test can act while
 * a prefetch is held.
 */
package de.quatanor.funnyjokes.legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import de.quatanor.funnyjokes.legacy.AppTestBase;
import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.JokePrefetch;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A category's jokes under three sorts, paging, notice, deletion; posting a joke. */
public class JokeListJobTest extends AppTestBase {

    /** The joke shown in list row i (header rows not counted). */
    static String row(ListView list, int i) {
        // Header rows such as the category notice take the first adapter positions, so i is
        // shifted past them; with one header, row 0 is adapter position 1.
        int at = i + list.getHeaderViewsCount();
        // A fresh row view is built from the adapter, and only the text before its first newline
        // is kept.
        return allText(list.getAdapter().getView(at, null, list)).split("\n")[0];
    }

    /**
     * A null adapter counts as zero so waitUntil predicates can poll before the first page
     * arrives; with one header and 20 jokes the adapter reports 21 and this returns 20.
     */
    static int rowCount(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /**
     * The active sort button is recognised only by being drawn in the primary text colour.
     */
    private static boolean selected(Activity activity, int tab) {
        Button button = (Button) activity.findViewById(tab);
        return button.getCurrentTextColor() == activity.getResources().getColor(R.color.modern_text_primary);
    }

    /** A horizontal fling across the list, as a finger would send it. */
    private static void fling(ListView list, float fromX, float toX) {
        // All events share one down time, so the list sees them as a single gesture.
        long down = SystemClock.uptimeMillis();
        float y = 150;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step <= 4; step++) {
            // Four equal steps, 10 ms apart; for 300 to 60 the x values are 240, 180, 120 and 60,
            // a 240 px leftward move in 40 ms, and the last step is the ACTION_UP.
            float x = fromX + (toX - fromX) * step / 4f;
            int action = step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * step, action, x, y, 0));
        }
    }

    @Test
    public void categoryListSortsPagesShowsNoticeAndDropsADeletedJoke() throws Exception {
        // Twenty posts fill a whole first page under New, newest first.
        signIn("ben");
        for (int n = 1; n <= 20; n++) {
            client().createJoke("Posted one-liner number " + n, "one-liners");
        }
        // The server setting keyed by the category slug supplies the notice that later appears as
        // the list's header row.
        server.setting("notice.one-liners", "Be kind in the comments.");
        HomeActivity home = launch(HomeActivity.class, null);
        ListView categories = home.getListView();
        waitUntil(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 0);

        // The user taps "New" while the prefetched first "Top" page is still on its way (the
        // prefetch's lock is held to keep it there).
        Field lockField = JokePrefetch.class.getDeclaredField("LOCK");
        lockField.setAccessible(true);
        JokeListActivity screen;
        // While this monitor is held, the tap on New comes only after waitForThreadIn has seen a
        // thread inside JokePrefetch.consume, so the sort change meets a pending prefetched page.
        synchronized (lockField.get(null)) {
            categories.performItemClick(null, 0, 0);
            screen = launch(JokeListActivity.class, shadowOf(home).getNextStartedActivity());
            waitForThreadIn("consume");
            screen.findViewById(R.id.sort_new).performClick();
        }
        final ListView list = screen.getListView();
        // These checks run after the monitor is released: the list must still end up on New, with
        // post 20 first and New highlighted.
        waitUntil(() -> rowCount(list) == 20);
        assertEquals("Posted one-liner number 20", row(list, 0));
        assertTrue(selected(screen, R.id.sort_new));
        // Adapter position 0 is the notice header, whose only text is the notice.
        assertEquals("Be kind in the comments.\n", allText(list.getAdapter().getView(0, null, list)));

        // A refresh while the next page is on its way shows the first page again.
        shadowOf(list).getOnScrollListener().onScroll(list, 10, 10, rowCount(list) + 1);
        // The scroll just reported (first visible 10, 10 visible, total one above the row count)
        // puts the view at the list's end and starts a next-page request that this refresh has to
        // outrun.
        screen.findViewById(R.id.menu_button).performClick();
        chooseOption(screen.getString(R.string.menu_refresh));
        // Twenty rows with the newest post on top means the list restarted at page one instead of
        // appending the pending page.
        waitUntil(() -> rowCount(list) == 20);
        assertEquals("Posted one-liner number 20", row(list, 0));

        // Scrolling near the end loads the next page by cursor.
        shadowOf(list).getOnScrollListener().onScroll(list, 10, 10, rowCount(list) + 1);
        // The reported scroll starts the cursor request; the second page adds four rows, so New
        // holds 24 jokes.
        waitUntil(() -> rowCount(list) == 24);
        assertTrue(row(list, 23).startsWith("I told my wife"));

        // Tap "Top"; a fling left moves on to "Top (all time)", a short fling does nothing, and a
        // fling left again returns to the loaded "New" list.
        screen.findViewById(R.id.sort_top).performClick();
        // A first row that is not a posted joke tells the Top order apart from New, whose first
        // page is all posted jokes.
        waitUntil(() -> rowCount(list) == 20 && !row(list, 0).startsWith("Posted"));
        // A 240 px leftward fling moves to the next sort; the 50 px fling below stays short of
        // switching.
        fling(list, 300, 60);
        assertTrue(selected(screen, R.id.sort_top_all));
        waitUntil(() -> rowCount(list) == 20 && !row(list, 0).startsWith("Posted"));
        fling(list, 300, 250);
        assertTrue(selected(screen, R.id.sort_top_all));
        fling(list, 300, 60);
        assertTrue(selected(screen, R.id.sort_new));
        // Still 24 rows, so the New list returns with both loaded pages instead of starting over.
        assertEquals(24, rowCount(list));

        // Ben deletes his newest joke in the detail screen; it leaves the list.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        // The first row after the headers is the newest post, made by the signed-in account; it
        // opens for result so the detail's outcome can be handed back below.
        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        JokeDetailActivity detail = launch(JokeDetailActivity.class, opened.intent);
        // The author section must show before the menu is opened.
        waitUntil(() -> detail.findViewById(R.id.author_section).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.menu_button).performClick();
        chooseOption(detail.getString(R.string.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(detail::isFinishing);
        // Robolectric does not pass results between activities on its own, so the detail's result
        // code and intent are delivered by hand.
        shadowOf(screen).receiveResult(opened.intent, shadowOf(detail).getResultCode(),
                shadowOf(detail).getResultIntent());
        // Checked without waiting: the list drops the row while handling the result, leaving 23
        // rows with post 19 on top.
        assertEquals(23, rowCount(list));
        assertEquals("Posted one-liner number 19", row(list, 0));

        // A category without jokes shows the empty text.
        signIn("admin");
        // Only the first page of up to 20 jokes is fetched, and each joke on it is deleted as
        // admin, so the list launched next has nothing to show.
        for (ProtoMessages.JokeProtoMsg joke : client().getCategoryJokes("knock-knock", 1, 20, "new", "en").jokes) {
            client().deleteJoke(joke.id);
        }
        JokeListActivity empty = launch(JokeListActivity.class, category("knock-knock"));
        waitUntil(() -> empty.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void postingAJokeAsksForLoginRefusesBadWordsAndReloads() throws Exception {
        // Signed out, opened directly on a category that starts with three jokes.
        final JokeListActivity screen = launch(JokeListActivity.class, category("animal-jokes"));
        final ListView list = screen.getListView();
        waitUntil(() -> rowCount(list) == 3);

        // Signed out, the post button opens the login screen; after signing in the dialog shows.
        screen.findViewById(R.id.post_button).performClick();
        // The login screen opens for result; its result code is passed back with no data, after
        // which the post dialog is expected.
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        LoginActivity loginScreen = launch(LoginActivity.class, login.intent);
        ((EditText) loginScreen.findViewById(R.id.email_input)).setText("clara@example.com");
        ((EditText) loginScreen.findViewById(R.id.password_input)).setText("clara-pass-1");
        loginScreen.findViewById(R.id.login_button).performClick();
        waitUntil(loginScreen::isFinishing);
        shadowOf(screen).receiveResult(login.intent, shadowOf(loginScreen).getResultCode(), null);

        // A filtered word is refused before anything is sent.
        postInLatestDialog("What do you call a cow on a trampoline? A milk shit shake.");
        waitUntil(() -> screen.getString(R.string.inappropriate_language).equals(ShadowToast.getTextOfLatestToast()));

        screen.findViewById(R.id.post_button).performClick();
        postInLatestDialog("What do you call a cow on a trampoline? A milkshake.");
        // Four rows means the list reloaded with the accepted joke.
        waitUntil(() -> rowCount(list) == 4);
        // Rows are joined with '|' so a failing assertion prints the whole list; only presence is
        // checked, not position.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < rowCount(list); i++) {
            rows.append(row(list, i)).append('|');
        }
        assertTrue(rows.toString(), rows.toString().contains("A milkshake."));
        // A server total of four shows that exactly one post reached the server.
        assertEquals(4, client().getCategoryJokes("animal-jokes", 1, 20, "new", "en").total);
    }

    /**
     * The post dialog's custom view is the text field itself; the helper fails if the latest
     * dialog is not showing.
     */
    private static void postInLatestDialog(String text) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The slug serves as both the category key and the displayed name.
     */
    private Intent category(String slug) {
        return new Intent(app, JokeListActivity.class)
                .putExtra(JokeListActivity.EXTRA_CATEGORY_SLUG, slug)
                .putExtra(JokeListActivity.EXTRA_CATEGORY_NAME, slug);
    }

    /** Waits until a background thread is inside JokePrefetch.<method>. */
    private static void waitForThreadIn(String method) throws Exception {
        // Polls every 10 ms for up to 15 seconds; a matching frame anywhere in any thread's stack
        // counts, otherwise an AssertionError is thrown.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().equals(JokePrefetch.class.getName()) && frame.getMethodName().equals(method)) {
                        return;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no thread in JokePrefetch." + method);
    }
}
