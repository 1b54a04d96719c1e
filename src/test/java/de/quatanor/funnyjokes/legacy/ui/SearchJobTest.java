/*
 * Drives the search screen end to end against the test server: jokes are seeded through the API
 * client, the category list opens search, and queries typed into the input are checked against the
 * result list and the status line. The main looper is stepped by hand with idle and idleFor so the
 * typing debounce can be held back or let fire, while waitUntil polls for results that arrive from
 * background requests. Every step reuses one SearchActivity and its ListView, so each query's
 * checks start from the state the step before left.
 */
package de.quatanor.funnyjokes.legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;

import java.time.Duration;

import org.junit.Test;

/** Search, debounced, from a category list, full text, paging on scroll, no hits. */
public class SearchJobTest extends JobSteps {
    /**
     * Appended to each seeded joke so the server has to cut the teaser; the first row later ends
     * in "cut..." while, with full text on, the whole tail comes back.
     */
    private static final String LONG_TAIL = ": a rather long line that goes on and on so the server has to cut it short.";

    /**
     * Replaces the whole input text at once, so each call stands for the query after a burst of
     * typing rather than for a single keystroke.
     */
    private void type(SearchActivity search, String query) {
        ((EditText) search.findViewById(R.id.search_input)).setText(query);
    }

    /**
     * Asks the adapter for a fresh row view with no recycled view and flattens all of its text, so
     * the row is read as it would be drawn now.
     */
    private static String row(ListView list, int position) {
        return allText(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void searchInACategoryWithTeasersPagingFullTextAndNoHits() throws Exception {
        signIn("ben");
        // Twenty-two one-liners are one more page than the first 20 results, which leaves two for
        // the load on scroll.
        for (int i = 1; i <= 22; i++) {
            client().createJoke("Paging joke " + i + LONG_TAIL, "one-liners");
        }
        // Same search word in another category; the search is scoped to one-liners, so this joke
        // must never appear and the total stays 22.
        client().createJoke("An animal paging joke, not one of the one-liners.", "animal-jokes");
        JokeListActivity jokes = launch(JokeListActivity.class, new Intent(app, JokeListActivity.class)
                .putExtra(JokeListActivity.EXTRA_CATEGORY_SLUG, "one-liners")
                .putExtra(JokeListActivity.EXTRA_CATEGORY_NAME, "One-Liners"));
        jokes.findViewById(R.id.search_button).performClick();
        SearchActivity search = launch(SearchActivity.class, shadowOf(jokes).getNextStartedActivity());
        // The hint names the category passed in through the launch extras.
        assertEquals("Search in One-Liners", ((EditText) search.findViewById(R.id.search_input)).getHint().toString());
        assertEquals(search.getString(R.string.search_prompt), text(search, R.id.status_text));

        // One letter is below the minimum, so the status shows the minimum-length message instead
        // of a search starting.
        type(search, "p");
        assertEquals(search.getString(R.string.search_min_chars), text(search, R.id.status_text));
        // Typing on: nothing is asked before the pause.
        type(search, "pag");
        type(search, "paging");
        ListView list = search.getListView();
        // Running only what is due now shows no request has gone out yet: the list is still empty
        // and the status is hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, search.findViewById(R.id.status_text).getVisibility());
        // Moving the clock 400 ms on lets the debounce fire once, for the last text "paging".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitUntil(() -> list.getAdapter().getCount() == 20);
        // Newest first: joke 22 heads the list, its teaser cut with an ellipsis and followed by
        // the click-for-more line.
        assertTrue(row(list, 0), row(list, 0).startsWith("Paging joke 22: a rather long line that goes on and on so the server has to cut...\n"
                + search.getString(R.string.click_for_more)));

        // The rest of this category's hits come on scroll; the animal joke stays out.
        list.setSelection(19);
        // Selecting the last of the 20 rows loads the next page, which adds the two remaining
        // one-liners: 20 + 2 = 22, with joke 1 last.
        waitUntil(() -> list.getAdapter().getCount() == 22);
        assertTrue(row(list, 21).startsWith("Paging joke 1:"));

        // Full-text mode is set before the next query, so the row shows the whole content followed
        // by an author and age line instead of the teaser.
        LegacyPrefs.setShowFullJokeText(app, true);
        type(search, "paging joke 7");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Paging joke 7" + LONG_TAIL + "\nby Ben · just now\n", row(list, 0));

        // Cut below two letters while a search (started by the button) is on its way: its answer
        // is dropped.
        type(search, "paging joke 2");
        // The action button starts the search at once, without waiting for the debounce.
        search.findViewById(R.id.search_action).performClick();
        type(search, "p");
        // The real sleep lets the background request finish; the idle after it delivers the answer
        // to the main thread, where it must be discarded because the input now holds one letter.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(search.getString(R.string.search_min_chars), text(search, R.id.status_text));
        assertEquals(0, list.getAdapter().getCount());

        type(search, "xyzzy");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // A query with no hits quotes the query in the status line and leaves the list empty.
        waitUntil(() -> text(search, R.id.status_text).equals("No jokes found for “xyzzy”."));
        assertEquals(0, list.getAdapter().getCount());
    }
}
