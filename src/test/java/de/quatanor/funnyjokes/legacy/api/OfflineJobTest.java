/*
 * Drives the list, detail and home screens under Robolectric, first with the stub server up and
 * then with it stopped and no active network. The first test checks that a category list read
 * online comes back unchanged offline and that a joke opens from it. The second posts a joke and
 * waits for the already open home screen to show the new category data.
 */
package de.quatanor.funnyjokes.legacy.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import de.quatanor.funnyjokes.legacy.AppTestBase;
import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.ui.HomeActivity;
import de.quatanor.funnyjokes.legacy.ui.JokeDetailActivity;
import de.quatanor.funnyjokes.legacy.ui.JokeListActivity;
import de.quatanor.funnyjokes.legacy.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Answers kept on disk serve the app offline; fresh categories re-render the home list. */
public class OfflineJobTest extends AppTestBase {

    private JokeListActivity openKnockKnock() {
        return launch(JokeListActivity.class, new Intent(app, JokeListActivity.class)
                .putExtra(JokeListActivity.EXTRA_CATEGORY_SLUG, "knock-knock")
                .putExtra(JokeListActivity.EXTRA_CATEGORY_NAME, "Knock Knock"));
    }

    @Test
    public void listReadBeforeStillShowsOfflineAndAJokeOpensFromItWithTheNotice() throws Exception {
        JokeListActivity online = openKnockKnock();
        // Reading the list online is what leaves its answer on disk for the offline run.
        waitUntil(() -> online.getListView().getCount() == 3);
        String read = rows(online.getListView());

        server.stop();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports no active network to the app, on top of the server being stopped.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        JokeListActivity offline = openKnockKnock();
        ListView list = offline.getListView();
        waitUntil(() -> list.getCount() == 3);
        assertEquals(read, rows(list));

        // The joke itself was never fetched: the detail shows the list's copy and says so.
        list.performItemClick(list.getChildAt(0), 1, list.getItemIdAtPosition(1));
        // The click only starts an intent; the test captures it and launches the detail by hand.
        Intent next = shadowOf(offline).getNextStartedActivity();
        JokeDetailActivity detail = launch(JokeDetailActivity.class, next);
        waitUntil(() -> app.getString(R.string.offline_stale_data).equals(ShadowToast.getTextOfLatestToast()));
        // With no joke fetch possible, the text shown must be the intent's initial-content extra.
        assertEquals(next.getStringExtra(JokeDetailActivity.EXTRA_INITIAL_CONTENT), text(detail, R.id.content_text));
        assertTrue(read, read.contains(text(detail, R.id.content_text)));
    }

    @Test
    public void freshCategoriesForTheShownLanguageReRenderHome() throws Exception {
        signIn("ben");
        HomeActivity home = launch(HomeActivity.class, null);
        ListView list = home.getListView();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        String before = rows(list);
        assertTrue(before, before.contains("Knock Knock\nLatest by Clara on "));

        // A post drops the cached categories; the next screen that needs them fetches fresh ones.
        client().createJoke("Knock knock. Who's there? Cache. Cache who? Bless you!", "knock-knock");
        // Opened only so a screen needs categories again; the assertion is on the home list that
        // is still open.
        launch(SettingsActivity.class, null);
        waitUntil(() -> !rows(list).equals(before));
        // (?s) lets . cross the newlines inside rows; the last row must name Ben as latest author,
        // with a date of digits and dashes and a count of 4.
        assertTrue(rows(list), rows(list).matches("(?s).*\\|Knock Knock\nLatest by Ben on [-0-9]+\n4\n\\|"));
    }
}
