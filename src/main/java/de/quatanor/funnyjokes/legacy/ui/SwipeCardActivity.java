/*
 * Shows a category's jokes one at a time as a card that can be dragged, tapped or driven by
 * buttons. Jokes arrive in pages of 20, loaded on LegacyRequestExecutor and handed back through
 * UiSafe.post on the activity's handler, where the jokes list, page counter and fetch flags are
 * changed. Right swipes and the favorite button send a favorite request and then advance; left
 * swipes and the skip button only advance; a tap opens the detail screen, whose result can drop a
 * deleted joke from the deck. Reaching the last three loaded cards starts loading the next page.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.JokePrefetch;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;
import de.quatanor.funnyjokes.legacy.api.LegacyRequestExecutor;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.model.Joke;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;
import de.quatanor.funnyjokes.legacy.util.NetworkHelper;
import de.quatanor.funnyjokes.legacy.util.UiHelper;
import de.quatanor.funnyjokes.legacy.util.UiSafe;

import java.util.ArrayList;

public class SwipeCardActivity extends LegacyBaseActivity {
    public static final String EXTRA_CATEGORY_SLUG = "category_slug";
    public static final String EXTRA_CATEGORY_NAME = "category_name";
    public static final String EXTRA_FORCE_ENGLISH = "force_english";
    private static final float SWIPE_THRESHOLD_PX = 120f;
    private static final float TAP_THRESHOLD_PX = 20f;

    /**
     * Used for the swipe delays and as the target of every UiSafe.post below, so page results and
     * favorite outcomes are applied on the thread that owns the views.
     */
    private final Handler handler = new Handler();
    private LegacyApiClient apiClient;
    private String categorySlug;
    private String categoryName;
    private boolean forceEnglish;

    /**
     * The deck grows by appending each loaded page; entries are only removed when the detail
     * screen reports a deletion.
     */
    private final ArrayList<Joke> jokes = new ArrayList<Joke>();
    /**
     * Index of the card on screen; currentJoke treats any value outside the list as no card.
     */
    private int currentIndex;
    /**
     * Number of the next page to request; it advances only after a successful load, so a failed
     * request retries the same page.
     */
    private int page = 1;
    /**
     * Keeps at most one page request in flight; set before the background work starts and cleared
     * in both result paths.
     */
    private boolean fetching;
    /**
     * Cleared once a page comes back short, so the end of the category stops the fetching.
     */
    private boolean hasMore = true;

    private LinearLayout cardView;
    private TextView categoryText;
    private TextView contentText;
    private TextView authorText;
    private TextView progressText;
    private TextView statusText;

    /**
     * dragX holds the last horizontal offset seen in a move event, relative to the screen position
     * where the finger went down.
     */
    private float dragStartX;
    private float dragStartY;
    private float dragX;
    private boolean dragging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swipe_card);
        UiHelper.applyModernWindowBackground(this);

        categorySlug = getIntent().getStringExtra(EXTRA_CATEGORY_SLUG);
        categoryName = getIntent().getStringExtra(EXTRA_CATEGORY_NAME);
        forceEnglish = getIntent().getBooleanExtra(EXTRA_FORCE_ENGLISH, false);
        apiClient = LegacySession.client(this);

        cardView = (LinearLayout) findViewById(R.id.card_view);
        categoryText = (TextView) findViewById(R.id.category_text);
        contentText = (TextView) findViewById(R.id.content_text);
        authorText = (TextView) findViewById(R.id.author_text);
        progressText = (TextView) findViewById(R.id.progress_text);
        statusText = (TextView) findViewById(R.id.status_text);
        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(categoryName);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skip();
            }
        });
        findViewById(R.id.favorite_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteCurrent();
            }
        });

        cardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return handleCardTouch(event);
            }
        });

        // The first page is requested immediately; the card shows the loading text until it
        // arrives.
        fetchJokes();
    }

    /**
     * The finger is measured on the screen, since the card moves and turns under it. Movement
     * under 20 px on both axes counts as a tap. Past 120 px horizontally it counts as a
     * swipe, and anything between snaps back. A cancel is handled the same as a release.
     */
    private boolean handleCardTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragStartX = event.getRawX();
                dragStartY = event.getRawY();
                dragX = 0f;
                dragging = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves that arrive without a preceding down are ignored, leaving the card where
                // it is.
                if (dragging) {
                    dragX = event.getRawX() - dragStartX;
                    setCardDragOffset(dragX);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release with no active drag is consumed without acting, so one gesture cannot
                // trigger two actions.
                if (!dragging) {
                    return true;
                }
                dragging = false;
                // Vertical travel is taken only at release and is used only for the tap test;
                // swipes depend on dragX from the last move alone.
                float dy = event.getRawY() - dragStartY;
                if (Math.abs(dragX) < TAP_THRESHOLD_PX && Math.abs(dy) < TAP_THRESHOLD_PX) {
                    resetCardTransform();
                    openCurrentDetail();
                    return true;
                }
                if (dragX > SWIPE_THRESHOLD_PX) {
                    animateAndFavorite();
                } else if (dragX < -SWIPE_THRESHOLD_PX) {
                    animateAndSkip();
                } else {
                    resetCardTransform();
                }
                return true;
        }
        // Other actions are not consumed.
        return false;
    }

    private void setCardDragOffset(float dx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            cardView.setTranslationX(dx);
            // Rotation grows with the offset: a 120 px drag tilts the card 4 degrees.
            cardView.setRotation(dx / 30f);
        } else {
            // Older platforms have no translation, so the card is shifted through its margins,
            // which requires its parent to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
            params.leftMargin = (int) dx;
            params.rightMargin = (int) (-dx);
            cardView.setLayoutParams(params);
        }
    }

    private void resetCardTransform() {
        setCardDragOffset(0f);
        dragX = 0f;
    }

    private void animateAndSkip() {
        // The card is pushed off by its full width, and 150 ms later put back and the action run;
        // on the last card skip does nothing, so the card only reappears in place.
        setCardDragOffset(-cardView.getWidth());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetCardTransform();
                skip();
            }
        }, 150);
    }

    private void animateAndFavorite() {
        // Same timing as the skip; favoriteCurrent reads the current joke after the delay.
        setCardDragOffset(cardView.getWidth());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetCardTransform();
                favoriteCurrent();
            }
        }, 150);
    }

    private String catalogLanguage() {
        // The force-English extra overrides the saved language for both the prefetch lookup and
        // the network request.
        return forceEnglish ? "en" : LegacyPrefs.getLanguage(this);
    }

    private void fetchJokes() {
        // No request while one is running or after a short page has marked the category as
        // exhausted.
        if (fetching || !hasMore) {
            return;
        }
        fetching = true;
        statusText.setVisibility(View.GONE);
        // A card on screen keeps its text while the next page loads in the background.
        if (currentJoke() == null) {
            contentText.setText(getString(R.string.loading));
        }
        LegacyRequestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The page number is read on the worker thread but only ever changed on the
                    // handler, after this request finishes.
                    final int requestedPage = page;
                    ProtoMessages.JokeListProtoMsg list = null;
                    // Only the first page may come from JokePrefetch; a null result falls back to
                    // the normal category request with the same slug, sort, language and size.
                    if (requestedPage == 1) {
                        list = JokePrefetch.consume(categorySlug, "new", catalogLanguage(), requestedPage, 20, 10000L);
                    }
                    if (list == null) {
                        list = apiClient.getCategoryJokes(categorySlug, requestedPage, 20, "new", catalogLanguage());
                    }
                    final ArrayList<Joke> loaded = new ArrayList<Joke>();
                    for (int i = 0; i < list.jokes.size(); i++) {
                        loaded.add(Joke.fromProto(list.jokes.get(i)));
                    }
                    UiSafe.post(handler, SwipeCardActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            jokes.addAll(loaded);
                            page++;
                            // A full page of 20 means more may follow; a page of 13, for example,
                            // stops further requests.
                            hasMore = loaded.size() >= 20;
                            // hasMore and fetching are set before showCurrentCard, so an empty
                            // first page does not start another request from inside it.
                            fetching = false;
                            showCurrentCard();
                            if (jokes.isEmpty()) {
                                statusText.setVisibility(View.VISIBLE);
                                statusText.setText(R.string.swipe_empty);
                            }
                        }
                    });
                } catch (final Exception e) {
                    UiSafe.post(handler, SwipeCardActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            // hasMore stays true, so a later prefetch or card display retries the
                            // same page.
                            fetching = false;
                            statusText.setVisibility(View.VISIBLE);
                            if (NetworkHelper.isOffline(SwipeCardActivity.this)) {
                                statusText.setText(getString(R.string.offline_stale_data));
                            } else {
                                statusText.setText(getString(R.string.error_generic));
                            }
                        }
                    });
                }
            }
        });
    }

    private Joke currentJoke() {
        if (currentIndex < 0 || currentIndex >= jokes.size()) {
            return null;
        }
        return jokes.get(currentIndex);
    }

    private void showCurrentCard() {
        Joke joke = currentJoke();
        if (joke == null) {
            // With no card to show, a load is started; the jokes.isEmpty check in the fetch
            // callback covers a category that returns nothing.
            if (!fetching) {
                fetchJokes();
            }
            return;
        }
        categoryText.setText(joke.categoryName);
        contentText.setText(joke.content);
        String author = joke.nickname != null ? joke.nickname : getString(R.string.anonymous);
        authorText.setText(author);
        // Progress is one-based against the loaded count only, for example index 0 of 20 reads "1
        // / 20".
        progressText.setText((currentIndex + 1) + " / " + jokes.size());
        prefetchIfNeeded();
    }

    private void prefetchIfNeeded() {
        // With 20 jokes loaded, showing index 17 (the third from last) or later starts the next
        // page.
        if (currentIndex >= jokes.size() - 3 && !fetching) {
            fetchJokes();
        }
    }

    private void skip() {
        // The last loaded card stays in place; the next page was already requested when it was
        // shown.
        if (currentIndex >= jokes.size() - 1) {
            return;
        }
        currentIndex++;
        showCurrentCard();
    }

    private void favoriteCurrent() {
        // The joke is captured now, so the request targets this card even if the index changes
        // before it completes.
        final Joke joke = currentJoke();
        if (joke == null) {
            return;
        }
        // Without login the user is told and the deck simply moves on, as with a skip.
        if (!apiClient.isLoggedIn()) {
            UiHelper.toast(this, getString(R.string.login_required));
            skip();
            return;
        }
        LegacyRequestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    apiClient.addFavorite(joke.id);
                    UiSafe.post(handler, SwipeCardActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            UiHelper.toast(SwipeCardActivity.this, getString(R.string.added_to_favorites));
                            // The deck advances after success and after failure alike, so a failed
                            // favorite does not hold the user on the card.
                            advanceAfterAction();
                        }
                    });
                } catch (Exception e) {
                    UiSafe.post(handler, SwipeCardActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            UiHelper.toast(SwipeCardActivity.this, getString(R.string.error_generic));
                            advanceAfterAction();
                        }
                    });
                }
            }
        });
    }

    private void advanceAfterAction() {
        // Same bounds as skip: on the last loaded card nothing changes.
        if (currentIndex < jokes.size() - 1) {
            currentIndex++;
            showCurrentCard();
        }
    }

    private void openCurrentDetail() {
        Joke joke = currentJoke();
        if (joke == null) {
            return;
        }
        JokeDetailActivity.openForResult(this, joke);
    }

    @Override
    protected void onDestroy() {
        // Given the same handler that all UiSafe.post calls here use.
        UiSafe.onDestroy(handler);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_OPEN is the request code used when opening the joke detail screen
        if (requestCode != JokeDetailActivity.REQUEST_OPEN) {
            return;
        }
        int deletedJokeId = JokeDetailActivity.consumeDeletedJokeId(resultCode, data);
        // Only positive ids are acted on.
        if (deletedJokeId > 0) {
            removeDeletedJokeFromDeck(deletedJokeId);
        }
    }

    private void removeDeletedJokeFromDeck(int deletedJokeId) {
        for (int i = 0; i < jokes.size(); i++) {
            if (jokes.get(i).id != deletedJokeId) {
                continue;
            }
            // Only the first matching joke is removed, then the loop ends.
            jokes.remove(i);
            // Removing a card before the current one shifts the list left, so the index moves with
            // it to keep the same joke selected; for example removing index 1 while at 2 leaves
            // the index at 1.
            if (i < currentIndex) {
                currentIndex--;
            } else if (i == currentIndex) {
                // If the last card was removed, the index steps back, for example from 4 to 3 when
                // five jokes become four; an emptied deck gives 0, and showCurrentCard then finds
                // no card and loads more.
                if (currentIndex >= jokes.size()) {
                    currentIndex = Math.max(0, jokes.size() - 1);
                }
                showCurrentCard();
            }
            return;
        }
    }
}
