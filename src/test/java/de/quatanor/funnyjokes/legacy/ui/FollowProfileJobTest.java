/*
 * Drives the follow feed, following and unfollowing an author, and the user profile screen in
 * Robolectric against the test server, switching the signed-in seed account between steps. Each
 * test launches a screen from the intent the previous screen started and waits for its
 * asynchronous load to reach the views. It then checks the visible text and, through the test
 * client, the server's state. Profile paging is triggered by scrolling the profile's ScrollView
 * and dispatching the scroll to the view tree. Two private fields of the profile screen are read
 * or set by reflection to observe its prefetch and reload timing.
 */
package de.quatanor.funnyjokes.legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import de.quatanor.funnyjokes.legacy.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The follow feed, following a user, the user profile. */
public class FollowProfileJobTest extends JobSteps {

    @Test
    public void feedListsTheJokesOfFollowedUsers() throws Exception {
        // Launched with no intent while signed out, so the feed button cannot show the feed yet
        // and starts the login screen instead; the assertion reads that from the recorded started
        // activities.
        HomeActivity home = launch(HomeActivity.class, null);
        home.findViewById(R.id.btn_feed).performClick();
        // Signed out, the feed asks for login first.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        signIn("ben");
        home.findViewById(R.id.btn_feed).performClick();
        // The feed is shown by FavoritesActivity, launched from the exact intent the home button
        // started so any mode extra it set is kept.
        FavoritesActivity feed = launch(FavoritesActivity.class, shadowOf(home).getNextStartedActivity());
        ListView list = feed.getListView();
        // The adapter is filled asynchronously, so the wait needs a non-null adapter with at least
        // one row before rows are counted.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(feed.getString(R.string.feed), text(feed, R.id.title_text));
        // Ben follows Anna only: her six jokes, newest first.
        assertEquals(6, list.getAdapter().getCount());
        // Each of the six rows must carry the author line, so no joke from an account ben does not
        // follow may appear.
        for (int i = 0; i < 6; i++) {
            assertTrue(allText(list.getAdapter().getView(i, null, list)).contains("by Anna"));
        }
        // Row 0 is the newest joke and row 5 the oldest, so these two checks pin the newest-first
        // order at both ends.
        assertTrue(allText(list.getAdapter().getView(0, null, list)).startsWith("Knock knock. Who's there? Boo."));
        assertTrue(allText(list.getAdapter().getView(5, null, list)).startsWith("Was sitzt auf dem Baum"));

        // Position 1 is the second-newest row; the started intent must carry that joke's id, found
        // on the server by a phrase that matches only it.
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(feed).getNextStartedActivity();
        assertEquals(jokeId("afraid of the mouse"), open.getIntExtra(JokeDetailActivity.EXTRA_JOKE_ID, 0));
    }

    @Test
    public void followAndUnfollowFromDetailAndProfile() throws Exception {
        signIn("ben");
        // The bowtie joke's author is user 4, whose profile reads Clara; before ben follows there
        // is one follower, and the button only becomes visible once the author section has loaded.
        JokeDetailActivity detail = openDetail(jokeId("bowtie"));
        View follow = detail.findViewById(R.id.follow_author_button);
        waitUntil(() -> follow.getVisibility() == View.VISIBLE && text(detail, R.id.author_follower_text).equals("1 followers"));
        assertEquals("Follow", text(detail, R.id.follow_author_button));
        // Following changes the label and the count together; the server read afterwards shows the
        // follow was sent, not only drawn.
        follow.performClick();
        waitUntil(() -> text(detail, R.id.follow_author_button).equals("Unfollow"));
        assertEquals("2 followers", text(detail, R.id.author_follower_text));
        assertTrue(client().getPublicProfile(4).isFollowing);

        detail.findViewById(R.id.profile_button).performClick();
        // The profile button starts UserProfileActivity for the joke's author; its stats line
        // includes ben's new follow, giving 2 followers.
        UserProfileActivity profile = launch(UserProfileActivity.class, shadowOf(detail).getNextStartedActivity());
        waitUntil(() -> text(profile, R.id.name_text).equals("Clara"));
        assertEquals("2 followers · 1 following · 6 jokes", text(profile, R.id.stats_text));
        assertEquals("Unfollow", text(profile, R.id.follow_button));
        // Unfollowing here drops 2 to 1 and the server's isFollowing to false; following again
        // brings 2 back, so one screen toggles both ways.
        profile.findViewById(R.id.follow_button).performClick();
        waitUntil(() -> text(profile, R.id.stats_text).startsWith("1 followers"));
        assertEquals("Follow", text(profile, R.id.follow_button));
        assertFalse(client().getPublicProfile(4).isFollowing);
        profile.findViewById(R.id.follow_button).performClick();
        waitUntil(() -> text(profile, R.id.stats_text).startsWith("2 followers"));
        assertEquals("Unfollow", text(profile, R.id.follow_button));
    }

    @Test
    public void profileHeaderJokesPagedOnScrollAndOwnProfile() throws Exception {
        signIn("anna");
        // Twenty-two extra jokes plus anna's six seeded ones make 28; a first page of 20 leaves 8
        // for the second, and extra joke 22, the newest, comes first.
        for (int i = 1; i <= 22; i++) {
            client().createJoke("Extra joke number " + i + " for paging.", "one-liners");
        }
        // Viewing as ben makes this someone else's profile, so the follow and report buttons are
        // expected to be visible.
        signIn("ben");
        JokeDetailActivity detail = openDetail(jokeId("Huhu"));
        waitUntil(() -> detail.findViewById(R.id.profile_button).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.profile_button).performClick();
        UserProfileActivity profile = launch(UserProfileActivity.class, shadowOf(detail).getNextStartedActivity());
        waitUntil(() -> text(profile, R.id.name_text).equals("Anna"));
        assertTrue(text(profile, R.id.gender_age_text).matches("Female, \\d+"));
        assertEquals("2 followers · 1 following · 28 jokes", text(profile, R.id.stats_text));
        assertEquals("Sammelt Flachwitze seit der Grundschule.", text(profile, R.id.bio_text));
        assertNotNull(((ImageView) profile.findViewById(R.id.avatar_image)).getDrawable());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.follow_button).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.report_button).getVisibility());

        // The first page shows; the rest comes when the list is scrolled to its end.
        LinearLayout jokes = profile.findViewById(R.id.joke_container);
        // Only the first page of 20 jokes is added before any scroll.
        waitUntil(() -> jokes.getChildCount() == 20);
        assertTrue(allText(jokes.getChildAt(0)).startsWith("Extra joke number 22 for paging."));
        // The next page is held before the scroll asks for it.
        waitUntil(() -> ReflectionHelpers.getField(profile, "prefetchedJokePage") != null);
        ScrollView scroll = profile.findViewById(R.id.profile_scroll);
        // Scrolling alone notifies no listener under Robolectric, so the tree observer's dispatch
        // is invoked reflectively to run the screen's scroll handling.
        scroll.scrollTo(0, jokes.getBottom());
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        // The held page of 8 is appended, giving 28 children with the oldest seeded joke at index
        // 27.
        waitUntil(() -> jokes.getChildCount() == 28);
        assertTrue(allText(jokes.getChildAt(27)).startsWith("Was sitzt auf dem Baum"));

        // One's own profile, from the profile hub, has no follow or report button.
        signIn("anna");
        MyProfileActivity hub = launch(MyProfileActivity.class, null);
        waitUntil(() -> text(hub, R.id.name_text).equals("Anna"));
        hub.findViewById(R.id.menu_view_profile).performClick();
        // Built through a kept ActivityController instead of launch, so the test can drive pause
        // and resume on this same instance.
        ActivityController<UserProfileActivity> ownScreen = Robolectric.buildActivity(UserProfileActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup();
        UserProfileActivity own = ownScreen.get();
        waitUntil(() -> text(own, R.id.name_text).equals("Anna"));
        assertEquals(View.GONE, own.findViewById(R.id.follow_button).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.report_button).getVisibility());
        // Come back to after a while, it reloads and shows its jokes again.
        LinearLayout ownJokes = own.findViewById(R.id.joke_container);
        waitUntil(() -> ownJokes.getChildCount() == 20);
        // A load time of 1 makes the last load look very old, so the resume must reload; the wait
        // sees a newer timestamp, and the container holds exactly 20 jokes, not none or 40.
        ReflectionHelpers.setField(own, "profileLoadedAt", 1L);
        ownScreen.pause().resume();
        waitUntil(() -> (long) ReflectionHelpers.getField(own, "profileLoadedAt") > 1L);
        assertEquals(20, ownJokes.getChildCount());

        // A profile whose first load failed still pages its jokes in on scroll.
        System.setProperty("funnyjokes.baseUrl", server.baseUrl + "/gone");
        // With the base URL pointed at a path the server lacks, the load of user 4's profile fails
        // and shows the generic error toast.
        UserProfileActivity failed = launch(UserProfileActivity.class,
                new Intent(app, UserProfileActivity.class).putExtra(UserProfileActivity.EXTRA_USER_ID, 4));
        waitUntil(() -> failed.getString(R.string.error_generic).equals(ShadowToast.getTextOfLatestToast()));
        // The URL is restored before the scroll so the paging request it starts reaches the
        // server.
        System.setProperty("funnyjokes.baseUrl", server.baseUrl);
        ReflectionHelpers.callInstanceMethod(failed.findViewById(R.id.profile_scroll).getViewTreeObserver(),
                "dispatchOnScrollChanged");
        LinearLayout claras = failed.findViewById(R.id.joke_container);
        // User 4 has six jokes, so paging from a failed first load must still add all six.
        waitUntil(() -> claras.getChildCount() == 6);
    }
}
