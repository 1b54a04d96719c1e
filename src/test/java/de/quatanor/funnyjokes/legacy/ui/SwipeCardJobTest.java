package de.quatanor.funnyjokes.legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import de.quatanor.funnyjokes.legacy.AppTestBase;
import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The swipe deck opened by a long press on a category. */
public class SwipeCardJobTest extends AppTestBase {

    /**
     * A finger put on the card's middle, moved by dx in four steps and lifted, all through the
     * screen's window, so the card moves under the finger; the swipe animation's delay is let pass.
     */
    private static void drag(View card, float dx) {
        View window = card.getRootView();
        int[] at = new int[2];
        card.getLocationInWindow(at);
        float x = at[0] + card.getWidth() / 2f;
        float y = at[1] + card.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * step, MotionEvent.ACTION_MOVE,
                    x + dx * step / 4, y + 2, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x + dx, y + 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private List<Integer> favoriteIds() throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (ProtoMessages.JokeProtoMsg joke : client().getFavorites(1).jokes) {
            ids.add(joke.id);
        }
        return ids;
    }

    @Test
    public void swipeRightFavoritesLeftSkipsTapOpensAndPagingStopsAtTheEnd() throws Exception {
        signIn("ben");
        List<Integer> posted = new ArrayList<>();
        for (int n = 1; n <= 20; n++) {
            posted.add(client().createJoke("Animal joke number " + n, "animal-jokes").id);
        }
        signIn("anna");
        HomeActivity home = launch(HomeActivity.class, null);
        ListView categories = home.getListView();
        waitUntil(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 0);
        categories.getOnItemLongClickListener().onItemLongClick(categories, null, 1, 1);
        SwipeCardActivity deck = launch(SwipeCardActivity.class, shadowOf(home).getNextStartedActivity());
        View card = deck.findViewById(R.id.card_view);
        waitUntil(() -> "1 / 20".equals(text(deck, R.id.progress_text)));
        assertEquals("Animal joke number 20", text(deck, R.id.content_text));

        // Right: the card becomes a favorite on the server and the next one shows.
        drag(card, 200);
        waitUntil(() -> "2 / 20".equals(text(deck, R.id.progress_text)));
        assertEquals(deck.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());
        assertTrue(favoriteIds().contains(posted.get(19)));

        // Left skips without a favorite; a short drag snaps back and keeps the card.
        drag(card, -200);
        assertEquals("3 / 20", text(deck, R.id.progress_text));
        drag(card, 60);
        assertEquals("3 / 20", text(deck, R.id.progress_text));
        assertEquals("Animal joke number 18", text(deck, R.id.content_text));
        assertFalse(favoriteIds().contains(posted.get(18)));

        // A tap opens the card's detail.
        drag(card, 0);
        Intent detail = shadowOf(deck).getNextStartedActivityForResult().intent;
        assertEquals((int) posted.get(17), detail.getIntExtra(JokeDetailActivity.EXTRA_JOKE_ID, 0));
        JokeDetailActivity detailScreen = launch(JokeDetailActivity.class, detail);
        waitUntil(() -> detailScreen.findViewById(R.id.author_section).getVisibility() == View.VISIBLE);
        assertEquals("Animal joke number 18", text(detailScreen, R.id.content_text));

        // Near the end of the first 20 the next page loads; after its short page no more is asked.
        for (int i = 0; i < 15; i++) {
            drag(card, -200);
        }
        assertEquals("Animal joke number 3", text(deck, R.id.content_text));
        waitUntil(() -> "18 / 23".equals(text(deck, R.id.progress_text)));
        for (int i = 0; i < 6; i++) {
            drag(card, -200);
        }
        waitUntil(() -> "23 / 23".equals(text(deck, R.id.progress_text)));
        assertEquals("What do you call a fish wearing a bowtie? Sofishticated.", text(deck, R.id.content_text));
    }
}
