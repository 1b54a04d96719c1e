/*
 * Shows a paged list of jokes from either the user's favorites or the follow feed, chosen once
 * from the intent extra. Pages are fetched on a background thread and merged on the main thread
 * through a Handler. The loading flag, nextPage, jokeTotal and hasMore are changed only on the
 * main thread and together prevent overlapping or needless requests. Scrolling near the end loads
 * the next page, a tap opens the joke detail, and a deletion reported back from that screen
 * removes the joke locally without reloading.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.model.Joke;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;
import de.quatanor.funnyjokes.legacy.util.UiHelper;

import java.util.ArrayList;

/**
 * Favorites and feed timeline.
 */
public class FavoritesActivity extends LegacyBaseListActivity {
    /**
     * Intent extra key for the mode; any value other than MODE_FEED loads and titles favorites.
     */
    public static final String EXTRA_MODE = "mode";
    public static final int MODE_FAVORITES = 1;
    public static final int MODE_FEED = 2;

    /**
     * How close to the end of the list, in rows, scrolling must get to request the next page.
     */
    private static final int LOAD_MORE_THRESHOLD = 3;

    /**
     * Created during construction on the main thread, so posted runnables run there and may touch
     * views and state.
     */
    private final Handler handler = new Handler();
    /**
     * Backing list shared with JokeAdapter and changed in place, so notifyDataSetChanged is enough
     * to refresh the list.
     */
    private final ArrayList<Joke> jokes = new ArrayList<Joke>();
    private LegacyApiClient apiClient;
    private JokeAdapter jokeAdapter;
    private int mode = MODE_FAVORITES;
    private int nextPage = 1;
    private int jokeTotal;
    private boolean hasMore = true;
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        UiHelper.applyModernWindowBackground(this);
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_FAVORITES);
        apiClient = LegacySession.client(this);

        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(mode == MODE_FEED ? R.string.feed : R.string.favorites);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as an index into jokes, the list the adapter was
                // built on.
                JokeDetailActivity.openForResult(FavoritesActivity.this, jokes.get(position));
            }
        });
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(
                    AbsListView view,
                    int firstVisibleItem,
                    int visibleItemCount,
                    int totalItemCount) {
                maybeLoadMore(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        loadJokes(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code REQUEST_OPEN are handled.
        if (requestCode != JokeDetailActivity.REQUEST_OPEN) {
            return;
        }

        // A positive id means the detail screen deleted that joke; the total drops only when the
        // joke was in the list, and is clamped at zero.
        int deletedJokeId = JokeDetailActivity.consumeDeletedJokeId(resultCode, data);
        if (deletedJokeId > 0 && JokeDetailActivity.removeFromList(jokes, deletedJokeId)) {
            jokeTotal = Math.max(0, jokeTotal - 1);
            hasMore = jokes.size() < jokeTotal;
            if (jokeAdapter != null) {
                jokeAdapter.notifyDataSetChanged();
            }
        }
    }

    private void maybeLoadMore(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty list is skipped here; the first page is requested from onCreate.
        if (loading || !hasMore || totalItemCount == 0) {
            return;
        }
        // Example: with 20 rows and 5 visible from index 12, 12 + 5 = 17 >= 20 - 3, so the next
        // page is requested.
        if (firstVisibleItem + visibleItemCount >= totalItemCount - LOAD_MORE_THRESHOLD) {
            loadJokes(false);
        }
    }

    private void loadJokes(final boolean replace) {
        // A refresh still waits for a load in flight, and an append is dropped once all jokes are
        // loaded.
        if (loading || (!replace && !hasMore)) {
            return;
        }

        loading = true;
        // A refresh always starts again at page 1.
        final int page = replace ? 1 : nextPage;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Any exception, including one from converting the response, ends in a generic
                    // toast and leaves the list unchanged.
                    final ProtoMessages.JokeListProtoMsg response = mode == MODE_FEED
                            ? apiClient.getFollowFeed(page)
                            : apiClient.getFavorites(page);
                    final ArrayList<Joke> loaded = new ArrayList<Joke>();
                    for (int index = 0; index < response.jokes.size(); index++) {
                        loaded.add(Joke.fromProto(response.jokes.get(index)));
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            applyPage(loaded, response.total, response.page, replace);
                            // loading is cleared only after the page is applied on the main
                            // thread, so no scroll event can start a second request in between.
                            loading = false;
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        public void run() {
                            loading = false;
                            UiHelper.toast(FavoritesActivity.this, getString(R.string.error_generic));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * nextPage follows the page number in the response, not the request, and hasMore compares the
     * loaded count with the total; 20 of 45 loaded after page 1 gives hasMore true and nextPage 2.
     */
    private void applyPage(ArrayList<Joke> loaded, int total, int page, boolean replace) {
        jokeTotal = total;
        if (replace) {
            jokes.clear();
        }
        jokes.addAll(loaded);
        hasMore = jokes.size() < jokeTotal;
        nextPage = page + 1;

        // The adapter is created on the first successful page, so the list has no adapter before
        // then.
        if (jokeAdapter == null) {
            jokeAdapter = new JokeAdapter(this, jokes);
            setListAdapter(jokeAdapter);
        } else {
            jokeAdapter.notifyDataSetChanged();
        }
    }
}
