/*
 * Shows a user's public profile header and a paged list of that user's jokes inside a scroll view,
 * and fetches more jokes as the reader nears the bottom. loadProfile fetches the profile and the
 * first joke page in parallel. The first page may come from a prefetch that open started. Both
 * results are then posted to the UI thread together. applyJokePage adds rows, clears loadingJokes
 * and starts a background prefetch of the next page; loadMoreJokes uses that page when its number
 * still equals nextPage. Background runnables only fill holders or make requests; paging flags
 * change in UI-thread code or in runnables posted through handler.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacyRequestExecutor;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.api.UserJokePrefetch;
import de.quatanor.funnyjokes.legacy.model.Joke;
import de.quatanor.funnyjokes.legacy.model.User;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;
import de.quatanor.funnyjokes.legacy.util.AvatarHelper;
import de.quatanor.funnyjokes.legacy.util.GenderAgeFormatter;
import de.quatanor.funnyjokes.legacy.util.GeneratedAvatar;
import de.quatanor.funnyjokes.legacy.util.NetworkHelper;
import de.quatanor.funnyjokes.legacy.util.ReportHelper;
import de.quatanor.funnyjokes.legacy.util.UiHelper;
import de.quatanor.funnyjokes.legacy.util.UiSafe;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class UserProfileActivity extends LegacyBaseActivity {
    public static final String EXTRA_USER_ID = "user_id";
    /**
     * Distance in dp from the content's bottom at which the next page is requested; converted to
     * pixels by screen density, so at density 2.0 it becomes 1200 px.
     */
    private static final int LOAD_MORE_THRESHOLD_DP = 600;
    /**
     * Five minutes, 300000 ms: the minimum age after which onResume reloads the user's own
     * profile.
     */
    private static final long PROFILE_RELOAD_MIN_AGE_MS = 5 * 60 * 1000L;

    private LegacyApiClient apiClient;
    private final Handler handler = new Handler();
    private final ArrayList<Joke> jokes = new ArrayList<>();
    private JokeAdapter jokeAdapter;
    private ListView jokeList;
    private LinearLayout jokeContainer;
    private Button followButton;

    private int userId;
    /**
     * Page number the next load or prefetch asks for; applyJokePage sets it to the server's page
     * number plus one.
     */
    private int nextPage = 1;
    /**
     * Server-reported total jokes; hasMoreJokes is recomputed as jokes.size() < jokeTotal.
     */
    private int jokeTotal;
    /**
     * True while a joke page is being fetched or applied; the scroll check, loadMoreJokes and
     * prefetch all back off while it is set.
     */
    private boolean loadingJokes;
    private boolean hasMoreJokes = true;
    private boolean isFollowing;
    private boolean isOwnProfile;
    private long profileLoadedAt;
    /**
     * prefetchingJokes marks a prefetch in flight; prefetchedJokePageNum is 0 when no page is
     * held.
     */
    private boolean prefetchingJokes;
    private ProtoMessages.JokeListProtoMsg prefetchedJokePage;
    private int prefetchedJokePageNum;
    /**
     * Kept so a follow response can patch its counts and redraw the header without reloading the
     * profile.
     */
    private ProtoMessages.PublicProfileProtoMsg shownProfile;

    public static void open(android.content.Context context, int userId) {
        // Starts fetching page 1 before the activity exists, so loadProfile can take that page
        // instead of requesting it again.
        UserJokePrefetch.start(context, userId, 1);
        Intent i = new Intent(context, UserProfileActivity.class);
        i.putExtra(EXTRA_USER_ID, userId);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        UiHelper.applyModernWindowBackground(this);

        apiClient = LegacySession.client(this);
        // Falls back to 0 when the intent carries no user id.
        userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);

        followButton = (Button) findViewById(R.id.follow_button);
        jokeContainer = (LinearLayout) findViewById(R.id.joke_container);
        jokeList = (ListView) findViewById(R.id.joke_list);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFollow();
            }
        });
        findViewById(R.id.report_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportHelper.showForUser(UserProfileActivity.this, userId, null);
            }
        });

        // The listener is registered before loading starts; loadProfile sets loadingJokes, so
        // scrolls during the first load do nothing.
        setupScrollListener();
        loadProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // profileLoadedAt is set only after a successful load, so a failed first load is never
        // retried here; for example, resuming 6 minutes after loading reloads, while resuming
        // after 4 minutes does not.
        if (isOwnProfile && profileLoadedAt > 0
                && System.currentTimeMillis() - profileLoadedAt > PROFILE_RELOAD_MIN_AGE_MS) {
            loadProfile();
        }
    }

    @Override
    protected void onDestroy() {
        UiSafe.onDestroy(handler);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code REQUEST_OPEN is handled here. Its result may carry the id of a joke
        // that was deleted.
        if (requestCode == JokeDetailActivity.REQUEST_OPEN) {
            int deletedJokeId = JokeDetailActivity.consumeDeletedJokeId(resultCode, data);
            // The list is rebuilt only when removeFromList reports a removal for a positive id.
            if (deletedJokeId > 0 && JokeDetailActivity.removeFromList(jokes, deletedJokeId)) {
                // The total drops by one with a floor of 0; with 10 of 11 loaded, deleting one
                // gives 9 < 10, so paging continues.
                jokeTotal = Math.max(0, jokeTotal - 1);
                hasMoreJokes = jokes.size() < jokeTotal;
                // Every row is recreated because positions after the removed joke shift and
                // bindRow receives each row's index.
                jokeContainer.removeAllViews();
                for (int i = 0; i < jokes.size(); i++) {
                    final Joke joke = jokes.get(i);
                    View row = JokeAdapter.inflateRow(this, jokeContainer);
                    JokeAdapter.createHolder(row);
                    jokeAdapter.bindRow(row, joke, i);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JokeDetailActivity.openForResult(UserProfileActivity.this, joke);
                        }
                    });
                    jokeContainer.addView(row);
                }
            }
        }
    }

    private void setupScrollListener() {
        final ScrollView scroll = (ScrollView) findViewById(R.id.profile_scroll);
        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                maybeLoadMoreFromScroll(scroll);
            }
        });
    }

    private void maybeLoadMoreFromScroll(ScrollView scroll) {
        if (loadingJokes || !hasMoreJokes) {
            return;
        }
        // Recomputed on each scroll event from the current density; 600 dp at density 3.0 gives
        // 1800 px.
        int threshold = (int) (LOAD_MORE_THRESHOLD_DP * getResources().getDisplayMetrics().density);
        int visibleBottom = scroll.getScrollY() + scroll.getHeight();
        int contentBottom = jokeContainer.getBottom();
        // Loads when the gap between the visible bottom and the container's bottom is within the
        // threshold; for example, content bottom 5000 and visible bottom 3500 leave 1500, which is
        // within 1800.
        if (contentBottom - visibleBottom <= threshold) {
            loadMoreJokes();
        }
    }
    private void loadProfile() {
        // Paging restarts from page 1, and loadingJokes blocks scroll loads until applyJokePage or
        // the error branch clears it.
        nextPage = 1;
        hasMoreJokes = true;
        loadingJokes = true;
        // A held prefetched page belongs to the previous paging run, so it is dropped.
        clearJokePrefetch();

        // Copied into a final local for the anonymous runnables.
        final int profileUserId = userId;
        // Each one-element array lets an inner runnable store a result or error that the outer
        // runnable reads after the latch releases.
        final ProtoMessages.PublicProfileProtoMsg[] profileHolder = new ProtoMessages.PublicProfileProtoMsg[1];
        final ProtoMessages.JokeListProtoMsg[] jokesHolder = new ProtoMessages.JokeListProtoMsg[1];
        final Exception[] profileError = new Exception[1];
        final Exception[] jokesError = new Exception[1];
        final Integer[] ownIdHolder = new Integer[1];

        // The outer runnable waits on a background thread for both inner requests, then posts one
        // combined result to the UI.
        LegacyRequestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Counted down once per request in finally blocks, so a request that throws still
                // releases the wait.
                final CountDownLatch latch = new CountDownLatch(2);
                LegacyRequestExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            profileHolder[0] = apiClient.getPublicProfile(profileUserId);
                        } catch (final Exception e) {
                            profileError[0] = e;
                        } finally {
                            latch.countDown();
                        }
                    }
                });
                LegacyRequestExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Takes page 1 from the prefetch started by open, with 10000 as its
                            // wait limit; a null result falls back to a direct request.
                            ProtoMessages.JokeListProtoMsg page = UserJokePrefetch.consume(profileUserId, 1, 10000);
                            if (page != null) {
                                jokesHolder[0] = page;
                            } else {
                                jokesHolder[0] = apiClient.getUserJokes(profileUserId, 1);
                            }
                        } catch (final Exception e) {
                            jokesError[0] = e;
                        } finally {
                            latch.countDown();
                        }
                    }
                });
                try {
                    // A timed-out wait leaves the results unset, so treat it as an error
                    if (!latch.await(20, TimeUnit.SECONDS)) {
                        // A timeout is stored as a profile error even when only the jokes were
                        // late, so the UI takes the error branch.
                        profileError[0] = new TimeoutException();
                    }
                } catch (final InterruptedException e) {
                    profileError[0] = e;
                }
                try {
                    // The own id comes from the session cache, or from getMe when logged in; any
                    // failure leaves it null, which marks the profile as someone else's.
                    int cachedId = LegacySession.getCachedUserId();
                    if (cachedId > 0) {
                        ownIdHolder[0] = Integer.valueOf(cachedId);
                    } else if (apiClient.isLoggedIn()) {
                        ownIdHolder[0] = Integer.valueOf(apiClient.getMe().id);
                    }
                } catch (final Exception ignored) {
                }

                UiSafe.post(handler, UserProfileActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        // Either error skips the header and rows. With loadingJokes cleared and
                        // hasMoreJokes still true, a later scroll near the bottom can request page
                        // 1 through loadMoreJokes.
                        if (profileError[0] != null || jokesError[0] != null) {
                            loadingJokes = false;
                            if (NetworkHelper.isOffline(UserProfileActivity.this)) {
                                UiHelper.toast(UserProfileActivity.this, getString(R.string.offline_stale_data));
                            } else {
                                UiHelper.toast(UserProfileActivity.this, getString(R.string.error_generic));
                            }
                            return;
                        }
                        // The profile counts as the user's own only when a known own id equals the
                        // loaded id.
                        boolean own = ownIdHolder[0] != null && ownIdHolder[0].intValue() == profileUserId;
                        showProfileHeader(profileHolder[0], own);
                        // The header is shown before the jokes. applyJokePage clears loadingJokes
                        // once the page is in.
                        applyJokePage(jokesHolder[0], false);
                        profileLoadedAt = System.currentTimeMillis();
                        // Checks after layout whether the first page still leaves the screen near
                        // the bottom, and if so loads the next one.
                        tryConsumePrefetchedNearScroll();
                    }
                });
            }
        });
    }

    private void loadMoreJokes() {
        if (loadingJokes || !hasMoreJokes) {
            return;
        }
        // A held page is used only when its number matches nextPage. It is applied at once,
        // without a request.
        if (prefetchedJokePage != null && prefetchedJokePageNum == nextPage) {
            loadingJokes = true;
            final ProtoMessages.JokeListProtoMsg page = prefetchedJokePage;
            // Cleared before applyJokePage, because the prefetch that applyJokePage starts
            // requires no page to be held.
            clearJokePrefetch();
            applyJokePage(page, true);
            return;
        }
        loadingJokes = true;
        // Captured so the request uses the page number from when the load began.
        final int page = nextPage;
        LegacyRequestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final ProtoMessages.JokeListProtoMsg response = apiClient.getUserJokes(userId, page);
                    UiSafe.post(handler, UserProfileActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            applyJokePage(response, true);
                        }
                    });
                } catch (final Exception e) {
                    UiSafe.post(handler, UserProfileActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            // The error is silent and nextPage is unchanged, so the next scroll
                            // near the bottom retries the same page.
                            loadingJokes = false;
                        }
                    });
                }
            }
        });
    }

    private void clearJokePrefetch() {
        prefetchedJokePage = null;
        prefetchedJokePageNum = 0;
        prefetchingJokes = false;
    }

    private void prefetchNextJokePageIfNeeded() {
        // A prefetch starts only when more jokes remain, no load is running, none is in flight and
        // none is held.
        if (!hasMoreJokes || loadingJokes || prefetchingJokes || prefetchedJokePage != null) {
            return;
        }
        prefetchingJokes = true;
        final int page = nextPage;
        LegacyRequestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final ProtoMessages.JokeListProtoMsg response = apiClient.getUserJokes(userId, page);
                    UiSafe.post(handler, UserProfileActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            prefetchingJokes = false;
                            // The result is dropped if paging moved on meanwhile. For example, if
                            // a prefetch for page 3 is in flight while loadMoreJokes fetches page
                            // 3 directly, nextPage becomes 4 and the prefetched page is discarded.
                            if (!hasMoreJokes || page != nextPage) {
                                return;
                            }
                            prefetchedJokePage = response;
                            prefetchedJokePageNum = page;
                            // If the reader is already near the bottom, the newly held page is
                            // applied right away.
                            tryConsumePrefetchedNearScroll();
                        }
                    });
                } catch (final Exception ignored) {
                    UiSafe.post(handler, UserProfileActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            // A failed prefetch is not retried here; the next applyJokePage starts
                            // another one.
                            prefetchingJokes = false;
                        }
                    });
                }
            }
        });
    }

    private void tryConsumePrefetchedNearScroll() {
        final ScrollView scroll = (ScrollView) findViewById(R.id.profile_scroll);
        if (scroll != null) {
            // Posted so the distance is measured after the new rows are laid out; measured at
            // once, the rows just added have no height yet and the next page always loads.
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    maybeLoadMoreFromScroll(scroll);
                }
            });
        }
    }

    private void applyJokePage(ProtoMessages.JokeListProtoMsg page, boolean append) {
        ArrayList<Joke> batch = new ArrayList<>();
        // Each proto joke is converted before any list or view changes.
        for (int i = 0; i < page.jokes.size(); i++) {
            batch.add(Joke.fromProto(page.jokes.get(i)));
        }
        // The total comes from the latest page, so later pages can change it.
        jokeTotal = page.total;
        // A fresh page replaces every row, so its rows are made from index 0.
        int startIndex = append ? jokes.size() : 0;
        // The adapter is created once, by whichever page comes first, and wraps the jokes field.
        // That list is cleared and refilled, never replaced, so the adapter keeps seeing the
        // current items.
        if (!append) {
            jokes.clear();
            jokeContainer.removeAllViews();
        }
        if (jokeAdapter == null) {
            jokeAdapter = new JokeAdapter(this, jokes);
        }
        jokes.addAll(batch);
        // With a total of 25, after pages of 10 and 10 the count is 20 < 25, so more remain; after
        // a third page of 5 it is 25 and paging stops.
        hasMoreJokes = jokes.size() < jokeTotal;
        // Derived from the page number the server returned, not from a local counter.
        nextPage = page.page + 1;
        for (int i = startIndex; i < jokes.size(); i++) {
            final Joke joke = jokes.get(i);
            View row = JokeAdapter.inflateRow(this, jokeContainer);
            JokeAdapter.createHolder(row);
            jokeAdapter.bindRow(row, joke, i);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JokeDetailActivity.openForResult(UserProfileActivity.this, joke);
                }
            });
            jokeContainer.addView(row);
        }
        // The load ends with its rows in place, so the next page can be fetched ahead of the scroll.
        loadingJokes = false;
        prefetchNextJokePageIfNeeded();
    }

    private void showProfileHeader(ProtoMessages.PublicProfileProtoMsg profile, boolean ownProfile) {
        // Stored for toggleFollowLoggedIn, which redraws the header from these fields.
        isOwnProfile = ownProfile;
        shownProfile = profile;
        final User user = User.fromProto(profile.user);
        // Follow state is taken from the profile each time the header is drawn, so a redraw
        // replaces any local flip.
        isFollowing = profile.isFollowing;
        ((TextView) findViewById(R.id.title_text)).setText(displayName(user));
        TextView nameText = (TextView) findViewById(R.id.name_text);
        TextView genderAgeText = (TextView) findViewById(R.id.gender_age_text);
        TextView statsText = (TextView) findViewById(R.id.stats_text);
        TextView bioText = (TextView) findViewById(R.id.bio_text);
        ImageView avatarImage = (ImageView) findViewById(R.id.avatar_image);
        nameText.setText(displayName(user));
        // A null result from the formatter hides the gender and age line.
        String genderAge = GenderAgeFormatter.format(this, user.gender, user.birthday);
        if (genderAge != null) {
            genderAgeText.setText(genderAge);
            genderAgeText.setVisibility(View.VISIBLE);
        } else {
            genderAgeText.setVisibility(View.GONE);
        }
        // Follower, following and joke counts are joined with a middle dot into one line.
        statsText.setText(getString(R.string.followers_format, profile.followerCount) + " · "
                + getString(R.string.following_format, profile.followingCount) + " · "
                + getString(R.string.joke_count_format, profile.jokeCount));
        bioText.setText(user.bio != null ? user.bio : "");
        // The user's own profile has no follow or report buttons.
        if (ownProfile) {
            followButton.setVisibility(View.GONE);
            findViewById(R.id.report_button).setVisibility(View.GONE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            followButton.setText(isFollowing ? R.string.unfollow : R.string.follow);
            findViewById(R.id.report_button).setVisibility(View.VISIBLE);
        }
        // The runnable passed here opens a zoom dialog with the uploaded avatar's URL, or with an
        // avatar generated from userId when the path is null or empty.
        AvatarHelper.load(apiClient, avatarImage, user.avatarPath, userId, new Runnable() {
            @Override
            public void run() {
                if (user.avatarPath != null && user.avatarPath.length() > 0) {
                    AvatarZoomDialog.show(UserProfileActivity.this,
                        apiClient.avatarUrl(user.avatarPath));
                } else {
                    AvatarZoomDialog.show(UserProfileActivity.this, GeneratedAvatar.create(userId));
                }
            }
        });
    }

    private void toggleFollow() {
        // The follow change runs only through ensureLoggedIn's callback.
        ensureLoggedIn(new Runnable() {
            @Override
            public void run() {
                toggleFollowLoggedIn();
            }
        });
    }

    /**
     * The state and label flip at once, before the request; the server's answer then sets state
     * and follower count. On failure the previous state is restored and an error is shown.
     * wasFollowing picks follow or unfollow.
     */
    private void toggleFollowLoggedIn() {
        // Captured before the flip so the request and the rollback both use the state the user
        // saw.
        final boolean wasFollowing = isFollowing;
        isFollowing = !isFollowing;
        followButton.setText(isFollowing ? R.string.unfollow : R.string.follow);
        LegacyRequestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final ProtoMessages.FollowResponseProtoMsg response =
                            wasFollowing ? apiClient.unfollowUser(userId) : apiClient.followUser(userId);
                    UiSafe.post(handler, UserProfileActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            // The header's follower count follows the server's answer.
                            shownProfile.followerCount = response.followerCount;
                            shownProfile.isFollowing = response.isFollowing;
                            // Redrawing the header takes isFollowing and the button label from the
                            // server's answer, replacing the local flip.
                            showProfileHeader(shownProfile, isOwnProfile);
                        }
                    });
                } catch (final Exception e) {
                    UiSafe.post(handler, UserProfileActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            // The label is reset to match the restored state.
                            isFollowing = wasFollowing;
                            followButton.setText(isFollowing ? R.string.unfollow : R.string.follow);
                            UiHelper.toast(UserProfileActivity.this, getString(R.string.error_generic));
                        }
                    });
                }
            }
        });
    }

    private String displayName(User user) {
        // A null nickname shows the anonymous label.
        return user.nickname != null ? user.nickname : getString(R.string.anonymous);
    }
}
