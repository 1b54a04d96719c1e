/*
 * Covers the joke detail screen end to end: the author section with avatar and zoom, paged
 * threaded comments, closing when the joke is gone, rating through the star bar, and toggling a
 * favorite with the paged favorites list. Data is arranged through the test client under different
 * sign-ins. Screens are launched from intents and checked once their asynchronous loads fill the
 * views, with server reads confirming each change. Small helpers find jokes by prefix, join
 * comment texts, measure bitmap widths, build a PNG and send synthetic touches.
 */
package de.quatanor.funnyjokes.legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.AppTestBase;
import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.Period;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The joke detail, rating, favorites. */
public class JokeDetailJobTest extends AppTestBase {

    /**
     * Scans the 20 newest English jokes of the category and returns the first starting with the
     * prefix; a joke beyond that page is not found and the helper throws.
     */
    private int jokeId(String slug, String startsWith) throws Exception {
        for (ProtoMessages.JokeProtoMsg joke : client().getCategoryJokes(slug, 1, 20, "new", "en").jokes) {
            if (joke.content.startsWith(startsWith)) {
                return joke.id;
            }
        }
        throw new AssertionError("no joke " + startsWith);
    }

    /**
     * Joins each child's content text with a trailing bar, e.g. two comments give "a|b|", so order
     * checks can use startsWith and endsWith.
     */
    private static String commentTexts(ViewGroup container) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < container.getChildCount(); i++) {
            out.append(((TextView) container.getChildAt(i).findViewById(R.id.content_text)).getText()).append('|');
        }
        return out.toString();
    }

    /**
     * Width of the drawable's bitmap, or 0 while the view holds no BitmapDrawable, so waits can
     * poll it before the image arrives.
     */
    private static int width(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    /**
     * Builds a blank 48×48 PNG with AWT and ImageIO on the host JVM; the avatar checks below
     * expect that width.
     */
    private static byte[] png() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void detailShowsJokeAuthorAvatarCommentsAndLeavesWhenGone() throws Exception {
        signIn("anna");
        client().uploadAvatar(png(), "image/png", "anna.png");
        int jokeId = jokeId("one-liners", "I told my wife");
        signIn("ben");
        int first = 0;
        // Twenty-two top-level comments by ben; the first one's id is kept so clara's two replies
        // attach to it.
        for (int n = 1; n <= 22; n++) {
            int id = client().addComment(jokeId, "Comment number " + n, null).id;
            if (first == 0) first = id;
        }
        signIn("clara");
        client().addComment(jokeId, "First reply", first);
        client().addComment(jokeId, "Second reply", first);

        JokeListActivity screen = launch(JokeListActivity.class, new Intent(app, JokeListActivity.class)
                .putExtra(JokeListActivity.EXTRA_CATEGORY_SLUG, "one-liners")
                .putExtra(JokeListActivity.EXTRA_CATEGORY_NAME, "One-Liners"));
        ListView list = screen.getListView();
        // One-liners show four rows; the target's row is found by prefix because its position is
        // not fixed.
        waitUntil(() -> JokeListJobTest.rowCount(list) == 4);
        int row = -1;
        for (int i = 0; i < 4; i++) {
            if (JokeListJobTest.row(list, i).startsWith("I told my wife")) row = i;
        }
        list.performItemClick(null, row, 0);
        // Opened for a result, so the list can later receive what the detail returns when the joke
        // is gone.
        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        JokeDetailActivity detail = launch(JokeDetailActivity.class, opened.intent);
        // The follower line is filled only once the joke is shown and the author's profile is in.
        waitUntil(() -> "2 followers".equals(text(detail, R.id.author_follower_text)));
        assertEquals("One-Liners", text(detail, R.id.category_text));
        assertEquals("I told my wife she was drawing her eyebrows too high. She looked surprised.",
                text(detail, R.id.content_text));
        assertEquals("Anna", text(detail, R.id.author_text));
        // The expected age comes from a fixed birth date and today's date, so the assertion stays
        // right as years pass.
        int age = Period.between(LocalDate.of(1990, 4, 12), LocalDate.now()).getYears();
        assertEquals("Female, " + age, text(detail, R.id.author_gender_age_text));
        assertEquals("Sammelt Flachwitze seit der Grundschule.", text(detail, R.id.author_bio_text));

        // The uploaded avatar shows and a tap zooms it.
        ImageView avatar = (ImageView) detail.findViewById(R.id.author_avatar);
        // The detail avatar shows the uploaded 48-pixel image, while the zoom dialog's image must
        // be wider.
        waitUntil(() -> width(avatar) == 48);
        avatar.performClick();
        AlertDialog zoom = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(zoom.isShowing());
        ImageView zoomed = (ImageView) ((ViewGroup) shadowOf(zoom).getView()).getChildAt(0);
        waitUntil(() -> width(zoomed) > 48);
        // An avatar larger than the screen is shrunk to fit it.
        int fit = detail.getResources().getDisplayMetrics().widthPixels
                - 2 * (int) (8 * detail.getResources().getDisplayMetrics().density);
        // The fit width is the screen width minus 8 dp on each side; e.g. 320 px at density 1
        // gives 320 − 16 = 304, so a 608-pixel bitmap is shrunk to 304.
        AvatarZoomDialog.show(detail, Bitmap.createBitmap(2 * fit, 2 * fit, Bitmap.Config.ARGB_8888));
        AlertDialog large = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fit, width((ImageView) ((ViewGroup) shadowOf(large).getView()).getChildAt(0)));

        // The first 20 comments show with the first one's replies; scrolling down pages in the rest.
        ScrollView scroll = (ScrollView) detail.findViewById(R.id.content_scroll);
        LinearLayout comments = (LinearLayout) detail.findViewById(R.id.comment_container);
        // Twenty top-level comments plus the two replies under the first make 22 children, with
        // the replies right after their parent.
        waitUntil(() -> comments.getChildCount() == 22);
        String shown = commentTexts(comments);
        assertTrue(shown, shown.startsWith("Comment number 1|First reply|Second reply|Comment number 2|"));
        scroll.scrollTo(0, comments.getBottom());
        // A drawn frame reports the scroll to the tree's listeners; Robolectric draws none.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        // The scroll pages in the last two comments, giving 24, with comments 21 and 22 at the
        // end.
        waitUntil(() -> comments.getChildCount() == 24);
        assertTrue(commentTexts(comments).endsWith("|Comment number 21|Comment number 22|"));

        // Once the joke is gone from the server, opening it closes with a notice and the list drops it.
        signIn("anna");
        // With the joke deleted, the detail opened from the same row finishes itself with the
        // not-found toast.
        client().deleteJoke(jokeId);
        list.performItemClick(null, row, 0);
        opened = shadowOf(screen).getNextStartedActivityForResult();
        JokeDetailActivity gone = launch(JokeDetailActivity.class, opened.intent);
        waitUntil(gone::isFinishing);
        assertEquals(gone.getString(R.string.joke_not_found), ShadowToast.getTextOfLatestToast());
        // Robolectric passes no results between activities, so the detail's result is handed to
        // the list by hand; the list then drops the row, 4 to 3.
        shadowOf(screen).receiveResult(opened.intent, shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
        assertEquals(3, JokeListJobTest.rowCount(list));
    }

    private static int icon(JokeDetailActivity detail, int button) {
        // The resource id the drawable was created from, read through its shadow, tells which icon
        // the button shows.
        return shadowOf(((ImageView) detail.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    private JokeDetailActivity open(int jokeId) throws Exception {
        JokeDetailActivity detail = launch(JokeDetailActivity.class,
                new Intent(app, JokeDetailActivity.class).putExtra(JokeDetailActivity.EXTRA_JOKE_ID, jokeId));
        // The author section turning visible marks the detail's load as done.
        waitUntil(() -> detail.findViewById(R.id.author_section).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** A finger put down at x on the stars, moved to toX and lifted. */
    private static void touchStars(StarRatingBar stars, float x, float toX) {
        // All three events share one down time, with move and up 20 and 40 ms later, at y 10
        // inside the bar.
        long down = SystemClock.uptimeMillis();
        stars.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, toX, 10, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void ratingAJokeLightsTheStarAndChangesTheServerAverage() throws Exception {
        signIn("admin");
        int jokeId = jokeId("one-liners", "I told my wife");
        // The rating state before the vote, needed for the expected new average.
        ProtoMessages.JokeProtoMsg before = client().getJoke(jokeId, false);
        JokeDetailActivity detail = open(jokeId);
        assertEquals(R.drawable.ic_action_star, icon(detail, R.id.rate_button));

        detail.findViewById(R.id.rate_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View content = shadowOf(dialog).getView();
        StarRatingBar stars = (StarRatingBar) content.findViewById(R.id.star_rating);
        // The bar has a width only after layout, and the touch positions below are derived from
        // it.
        waitUntil(() -> stars.getWidth() > 0);
        assertEquals(detail.getString(R.string.rating_label_1), ((TextView) content.findViewById(R.id.rating_label)).getText().toString());
        // A touch past the last star counts as five; sliding back to the fourth and lifting gives four.
        touchStars(stars, stars.getWidth() + 40, stars.getWidth() * 0.7f);
        // 0.7 of the width is 3.5 star widths, inside the fourth of five stars, so lifting there
        // rates 4.
        assertEquals(4, stars.getRating());
        assertEquals(detail.getString(R.string.rating_label_4), ((TextView) content.findViewById(R.id.rating_label)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The star icon turns active once the rating is saved.
        waitUntil(() -> icon(detail, R.id.rate_button) == R.drawable.ic_action_star_active);
        ProtoMessages.JokeProtoMsg after = client().getJoke(jokeId, false);
        assertEquals(before.ratingCount + 1, after.ratingCount);
        // New average = (old average × old count + 4) / new count; e.g. 3.0 over 2 ratings becomes
        // (6 + 4) / 3 ≈ 3.333, compared within 1e-9.
        assertEquals((before.avgRating * before.ratingCount + 4) / after.ratingCount, after.avgRating, 1e-9);
        assertEquals(4, after.myRating);
    }

    @Test
    public void favoriteAndUnfavoriteFromTheDetailAndThePagedFavoritesList() throws Exception {
        signIn("ben");
        // Ben posts a new joke so it starts unfavorited for anna.
        int fresh = client().createJoke("Why do cows wear bells? Their horns don't work.", "animal-jokes").id;
        signIn("anna");
        // Anna favorites page 1 of each listed category except the new joke, leaving that joke as
        // the only one toggled below.
        for (String slug : new String[] {"flachwitze", "tierwitze", "fritzchen", "one-liners", "animal-jokes", "knock-knock"}) {
            for (ProtoMessages.JokeProtoMsg joke : client().getCategoryJokes(slug, 1, 20, "new", "de").jokes) {
                if (joke.id != fresh) client().addFavorite(joke.id);
            }
        }

        JokeDetailActivity detail = open(fresh);
        assertEquals(R.drawable.ic_action_favorite, icon(detail, R.id.favorite_button));
        View favorite = detail.findViewById(R.id.favorite_button);
        // Three taps go on, off, on, each checked by the icon and the first two also on the
        // server.
        favorite.performClick();
        waitUntil(() -> icon(detail, R.id.favorite_button) == R.drawable.ic_action_favorite_active);
        assertTrue(client().getJoke(fresh, false).isFavorited);
        favorite.performClick();
        waitUntil(() -> icon(detail, R.id.favorite_button) == R.drawable.ic_action_favorite);
        assertFalse(client().getJoke(fresh, false).isFavorited);
        favorite.performClick();
        waitUntil(() -> icon(detail, R.id.favorite_button) == R.drawable.ic_action_favorite_active);

        // 21 favorites: the newest first, the last one after scrolling to the end of page one.
        FavoritesActivity favorites = launch(FavoritesActivity.class,
                new Intent(app, FavoritesActivity.class).putExtra(FavoritesActivity.EXTRA_MODE, FavoritesActivity.MODE_FAVORITES));
        // Opened in favorites mode; the new joke, favorited last, is first.
        ListView list = favorites.getListView();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 20);
        assertEquals(favorites.getString(R.string.favorites), text(favorites, R.id.title_text));
        assertTrue(allText(list.getAdapter().getView(0, null, list)).startsWith("Why do cows wear bells?"));
        // First visible 12 plus 8 visible equals the count, the end of page one's 20, which loads
        // the 21st favorite.
        shadowOf(list).getOnScrollListener().onScroll(list, 12, 8, list.getAdapter().getCount());
        waitUntil(() -> list.getAdapter().getCount() == 21);
    }
}
