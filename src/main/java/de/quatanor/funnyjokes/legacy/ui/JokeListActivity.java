/*
 * Shows one category's jokes as a paged list with three sort tabs, switched by tapping a tab or by
 * a horizontal fling. Loads run on LegacyRequestExecutor and post their results back through the
 * handler. Each sort keeps a SortCache of its rows, cursor, page and notification, so returning to
 * a loaded sort restores it without a request. The loading flag allows one request at a time, and
 * dropAnswerForListLeft discards answers that arrive for a sort the user has left or for a list
 * reset meanwhile. Posting a joke goes through a login round trip, and deletions reported by the
 * detail screen are removed from the list and from every cache.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.JokePrefetch;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;
import de.quatanor.funnyjokes.legacy.api.LegacyRequestExecutor;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.model.Joke;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;
import de.quatanor.funnyjokes.legacy.util.BadWordFilter;
import de.quatanor.funnyjokes.legacy.util.ModernMenuHelper;
import de.quatanor.funnyjokes.legacy.util.NetworkHelper;
import de.quatanor.funnyjokes.legacy.util.UiHelper;
import de.quatanor.funnyjokes.legacy.util.UiSafe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class JokeListActivity extends LegacyBaseListActivity {
    public static final String EXTRA_CATEGORY_SLUG = "category_slug";
    public static final String EXTRA_CATEGORY_NAME = "category_name";
    public static final String EXTRA_FORCE_ENGLISH = "force_english";

    /**
     * Request code for this activity's own login round trip, matched in onActivityResult to run
     * pendingLoginAction.
     */
    private static final int REQUEST_LOGIN = 2001;
    private static final int PAGE_SIZE = 20;
    /**
     * A next page is requested once the last visible row is within this many rows of the end: with
     * 20 rows in total, first visible 10 and 6 visible, 16 >= 15 triggers the load.
     */
    private static final int LOAD_MORE_THRESHOLD = 5;
    /**
     * Density-independent distance, converted to pixels in setupSortSwipe.
     */
    private static final int SWIPE_MIN_DISTANCE_DP = 72;
    /**
     * Compared unscaled against the fling velocity that GestureDetector reports in pixels per
     * second.
     */
    private static final int SWIPE_MIN_VELOCITY = 120;
    /**
     * Tab order from left to right; a fling moves one index through this array and stops at either
     * end.
     */
    private static final String[] SORT_ORDER = new String[]{
            "top",
            "top_all",
            "new"
    };

    /**
     * Created on the main thread while the activity is constructed, so runnables posted here from
     * worker threads run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * One cache per sort key, created lazily by cacheForCurrentSort.
     */
    private final Map<String, SortCache> sortCaches = new HashMap<>();
    /**
     * Rows backing the adapter; changed only on the main thread and followed by
     * notifyDataSetChanged.
     */
    private final ArrayList<Joke> jokes = new ArrayList<>();

    private String categorySlug;
    private String categoryName;
    private boolean forceEnglish;
    private String currentSort = "top";
    private LegacyApiClient apiClient;
    private JokeAdapter adapter;
    private ProgressBar loadingProgress;
    private TextView emptyText;
    private Button sortTopButton;
    private Button sortTopAllButton;
    private Button sortNewButton;
    private GestureDetector sortSwipeDetector;
    /**
     * Held while the login screen is open; it is run at most once and is replaced if another login
     * is started first.
     */
    private Runnable pendingLoginAction;
    /**
     * Page number for the next append; it moves forward only when an answer carries a non-empty
     * cursor.
     */
    private int nextPage = 1;
    /**
     * True while a request is in flight; loadJokes returns at once while it is set.
     */
    private boolean loading;
    /**
     * Derived from the last cursor: null or empty means the list is complete.
     */
    private boolean hasMore = true;
    private String nextCursor;
    private String adminNotification;
    private TextView adminNotificationText;
    private View adminNotificationHeader;
    /**
     * Tracks whether the header is in the ListView, so it is added and removed exactly once.
     */
    private boolean adminNotificationHeaderAttached;
    private float swipeMinDistancePx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joke_list);
        UiHelper.applyModernWindowBackground(this);
        categorySlug = getIntent().getStringExtra(EXTRA_CATEGORY_SLUG);
        categoryName = getIntent().getStringExtra(EXTRA_CATEGORY_NAME);
        forceEnglish = getIntent().getBooleanExtra(EXTRA_FORCE_ENGLISH, false);
        ((TextView) findViewById(R.id.title_text)).setText(categoryName);
        apiClient = LegacySession.client(this);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        emptyText = (TextView) findViewById(R.id.empty_text);
        adapter = new JokeAdapter(this, jokes);
        // Inflated with the list as parent for layout params but not attached;
        // updateAdminNotificationHeader adds it only when there is a notification.
        adminNotificationHeader = LayoutInflater.from(this).inflate(
                R.layout.list_item_admin_notification, getListView(), false);
        adminNotificationText = (TextView) adminNotificationHeader.findViewById(R.id.content_text);
        setListAdapter(adapter);
        // Starts the first load; its answer comes back through the handler, so the listeners set
        // up below are in place before any rows arrive.
        loadJokes(false);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.post_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ensureLoggedIn(new Runnable() {
                    @Override
                    public void run() {
                        showPostJokeDialog();
                    }
                });
            }
        });
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(JokeListActivity.this, SearchActivity.class);
                intent.putExtra(EXTRA_CATEGORY_SLUG, categorySlug);
                intent.putExtra(EXTRA_CATEGORY_NAME, categoryName);
                if (forceEnglish) intent.putExtra(EXTRA_FORCE_ENGLISH, true);
                startActivity(intent);
            }
        });
        findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModernMenuHelper.show(JokeListActivity.this, new ModernMenuHelper.Callback() {
                    @Override
                    public void onRefresh() {
                        resetAndLoad(true);
                    }
                });
            }
        });

        bindSortButton(R.id.sort_top, "top");
        bindSortButton(R.id.sort_top_all, "top_all");
        bindSortButton(R.id.sort_new, "new");
        // The buttons are looked up after binding because updateSortTabs reads these fields.
        sortTopButton = (Button) findViewById(R.id.sort_top);
        sortTopAllButton = (Button) findViewById(R.id.sort_top_all);
        sortNewButton = (Button) findViewById(R.id.sort_new);
        updateSortTabs();
        setupSortSwipe();

        final ListView listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count the notification header when it is attached, so it is subtracted
                // before indexing into jokes.
                int index = position - listView.getHeaderViewsCount();
                if (index >= 0 && index < jokes.size()) {
                    JokeDetailActivity.openForResult(JokeListActivity.this, jokes.get(index), categoryName);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Called on every scroll and layout pass; maybeLoadMore filters out the calls that
                // should not load.
                maybeLoadMore(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the joke detail screen opened via JokeDetailActivity.openForResult
        if (requestCode == JokeDetailActivity.REQUEST_OPEN) {
            // removeDeletedJoke ignores ids <= 0, which covers results that carry no deletion.
            removeDeletedJoke(JokeDetailActivity.consumeDeletedJokeId(resultCode, data));
            return;
        }
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && pendingLoginAction != null) {
            // Copied and cleared before running, so an action that starts another login cannot run
            // the old one twice.
            Runnable action = pendingLoginAction;
            pendingLoginAction = null;
            action.run();
        }
    }
    @Override
    protected void onDestroy() {
        UiSafe.onDestroy(handler);
        super.onDestroy();
    }

    /**
     * When the user is logged in, the action runs at once. Otherwise it waits for the login screen
     * to return RESULT_OK, and a cancelled login leaves it stored but unrun.
     */
    private void ensureLoggedIn(Runnable action) {
        if (apiClient.isLoggedIn()) {
            action.run();
            return;
        }
        pendingLoginAction = action;
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("return_on_success", true);
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    private void showPostJokeDialog() {
        final EditText input = new EditText(this);
        input.setHint(R.string.joke_content_hint);
        input.setMinLines(6);
        input.setMaxLines(6);
        input.setBackgroundResource(R.drawable.modern_input_bg);
        // This padding is in raw pixels, while the margins below are scaled: 16 dp becomes 32 px
        // at density 2.
        input.setPadding(16, 14, 16, 14);
        int dialogPadding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dialogPadding, dialogPadding, dialogPadding, 0);
        input.setLayoutParams(params);
        UiHelper.alertDialogBuilder(this)
                .setTitle(R.string.post_joke_title)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is trimmed here so that postJoke can drop input that is only
                        // whitespace.
                        postJoke(input.getText().toString().trim());
                    }
                })
                .show();
    }

    private void postJoke(final String content) {
        // Empty input is dropped silently, and filtered words stop the post with a toast before
        // any request is made.
        if (content.length() == 0) return;
        if (BadWordFilter.contains(this, content)) {
            UiHelper.toast(this, getString(R.string.inappropriate_language));
            return;
        }
        // The request runs on its own thread, and both success and failure report back through the
        // handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    apiClient.createJoke(content, categorySlug);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UiHelper.toast(JokeListActivity.this, getString(R.string.post));
                            // Reloads the current sort from page 1, so the list is refetched after
                            // the post.
                            resetAndLoad();
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UiHelper.toast(JokeListActivity.this, getString(R.string.error_generic));
                        }
                    });
                }
            }
        }).start();
    }

    private void updateSortTabs() {
        UiHelper.setTabSelected(sortTopButton, "top".equals(currentSort));
        UiHelper.setTabSelected(sortTopAllButton, "top_all".equals(currentSort));
        UiHelper.setTabSelected(sortNewButton, "new".equals(currentSort));
    }

    private int sortIndex(String sort) {
        for (int i = 0; i < SORT_ORDER.length; i++) {
            if (SORT_ORDER[i].equals(sort)) return i;
        }
        // Unknown keys fall back to index 0, the "top" tab.
        return 0;
    }

    private void setupSortSwipe() {
        swipeMinDistancePx = SWIPE_MIN_DISTANCE_DP * getResources().getDisplayMetrics().density;
        sortSwipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 can be null when the detector never saw the down event for this gesture.
                if (e1 == null || e2 == null) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Short, mostly vertical or slow flings are rejected so that ordinary list
                // scrolling still works. At density 2 the distance is 144 px, so dx -200 with dy
                // 50 at a fast enough speed switches to the next tab.
                if (Math.abs(dx) < swipeMinDistancePx) return false;
                if (Math.abs(dy) > Math.abs(dx)) return false;
                if (Math.abs(velocityX) < SWIPE_MIN_VELOCITY) return false;
                // A leftward fling (dx < 0) moves to the next tab to the right; a rightward fling
                // moves back.
                switchSortByOffset(dx < 0 ? 1 : -1);
                return true;
            }
        });
        View container = findViewById(R.id.list_container);
        View touchTarget = container != null ? container : getListView();
        // Both listeners only feed the detector and return false, which leaves scrolling and item
        // clicks to the views themselves.
        touchTarget.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sortSwipeDetector.onTouchEvent(event);
                return false;
            }
        });
        getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sortSwipeDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    private void switchSortByOffset(int offset) {
        int next = sortIndex(currentSort) + offset;
        if (next >= 0 && next < SORT_ORDER.length) {
            switchToSort(SORT_ORDER[next]);
        }
    }

    private void switchToSort(String sort) {
        // Re-selecting the current sort does nothing, so its rows are not reloaded.
        if (sort.equals(currentSort)) return;
        // Must run before currentSort changes, because the cache is looked up by currentSort.
        saveCurrentSortCache();
        currentSort = sort;
        updateSortTabs();
        SortCache cache = sortCaches.get(sort);
        if (cache != null && cache.loaded) {
            restoreSortCache(cache);
        } else {
            // If a load for the old sort is still running, loadJokes returns at once;
            // dropAnswerForListLeft then starts this sort's load when the old answer arrives.
            resetAndLoad();
        }
    }

    private SortCache cacheForCurrentSort() {
        SortCache cache = sortCaches.get(currentSort);
        if (cache == null) {
            cache = new SortCache();
            sortCaches.put(currentSort, cache);
        }
        return cache;
    }

    private void saveCurrentSortCache() {
        SortCache cache = cacheForCurrentSort();
        // The cache keeps its own copy of the row list, so later changes to jokes do not alter it.
        cache.jokes.clear();
        cache.jokes.addAll(jokes);
        cache.nextCursor = nextCursor;
        cache.nextPage = nextPage;
        cache.hasMore = hasMore;
        cache.adminNotification = adminNotification;
    }

    private void markCurrentSortLoaded() {
        // Set only after a successful answer, so an empty cache left behind by
        // saveCurrentSortCache is not restored as if it were loaded.
        cacheForCurrentSort().loaded = true;
    }

    private void restoreSortCache(SortCache cache) {
        jokes.clear();
        jokes.addAll(cache.jokes);
        nextCursor = cache.nextCursor;
        nextPage = cache.nextPage;
        hasMore = cache.hasMore;
        adminNotification = cache.adminNotification;
        updateAdminNotificationHeader();
        adapter.notifyDataSetChanged();
        // Hides a spinner that a first-page load for the previous sort may have left visible.
        showLoading(false);
        updateEmptyState();
    }

    private void bindSortButton(int id, final String sort) {
        Button button = (Button) findViewById(id);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToSort(sort);
            }
        });
    }

    private void removeDeletedJoke(int jokeId) {
        if (jokeId <= 0) return;
        boolean removed = JokeDetailActivity.removeFromList(jokes, jokeId);
        // Deleted rows are also removed from every cached sort, so switching tabs cannot bring
        // them back.
        for (SortCache cache : sortCaches.values()) {
            if (JokeDetailActivity.removeFromList(cache.jokes, jokeId)) removed = true;
        }
        if (removed) {
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }
    }

    private void resetAndLoad() {
        resetAndLoad(false);
    }

    private void resetAndLoad(final boolean userRefresh) {
        // The cache is marked unloaded, so a switch away and back reloads the list instead of
        // restoring the stale rows.
        SortCache cache = sortCaches.get(currentSort);
        if (cache != null) {
            cache.loaded = false;
            cache.jokes.clear();
        }
        nextPage = 1;
        hasMore = true;
        nextCursor = null;
        adminNotification = null;
        jokes.clear();
        updateAdminNotificationHeader();
        adapter.notifyDataSetChanged();
        updateEmptyState();
        // If an append for this sort is still in flight, this call returns at once; that answer is
        // later dropped because the cache is unloaded, and the drop starts this first-page load.
        loadJokes(false, userRefresh);
    }

    private void maybeLoadMore(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the header view, so a list holding only the notification still
        // counts as non-empty.
        if (totalItemCount == 0 || loading || !hasMore) return;
        if (firstVisibleItem + visibleItemCount >= totalItemCount - LOAD_MORE_THRESHOLD) {
            loadJokes(true);
        }
    }

    private void loadJokes(boolean append) {
        loadJokes(append, false);
    }

    private void loadJokes(final boolean append, final boolean userRefresh) {
        if (loading) return;
        if (append && !hasMore) return;
        loading = true;
        if (!append) showLoading(true);
        // A first-page load always asks for page 1 with no cursor, whatever paging state came
        // before.
        final int requestPage = append ? nextPage : 1;
        final String requestCursor = append ? nextCursor : null;
        // forceEnglish overrides the language from LegacyPrefs.
        final String language = forceEnglish ? "en" : LegacyPrefs.getLanguage(this);
        // Captured so the answer can be checked against the sort shown when it arrives.
        final String sort = currentSort;
        LegacyRequestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ProtoMessages.JokeListProtoMsg result = null;
                    // A prefetched result is used only for a plain first-page load, never for an
                    // append or a user refresh; if consume returns null, the API is called
                    // instead.
                    if (!userRefresh && !append && requestPage == 1 && requestCursor == null) {
                        result = JokePrefetch.consume(categorySlug, sort, language, requestPage, PAGE_SIZE, 10000L);
                    }
                    if (result == null) {
                        result = apiClient.getCategoryJokes(categorySlug, requestPage, PAGE_SIZE, sort, language, requestCursor, false, userRefresh);
                    }
                    // Protos are converted on the worker thread, so the UI runnable only copies
                    // finished lists.
                    final ArrayList<Joke> loaded = new ArrayList<>();
                    for (int i = 0; i < result.jokes.size(); i++) {
                        loaded.add(Joke.fromProto(result.jokes.get(i)));
                    }
                    final String responseCursor = result.nextCursor;
                    final String responseAdminNotification = result.adminNotification;
                    UiSafe.post(handler, JokeListActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            if (dropAnswerForListLeft(sort, append)) return;
                            // A first-page answer replaces the rows, and an append adds to them.
                            if (!append) jokes.clear();
                            jokes.addAll(loaded);
                            nextCursor = responseCursor;
                            hasMore = nextCursor != null && nextCursor.length() > 0;
                            if (!append) {
                                adminNotification = responseAdminNotification;
                                updateAdminNotificationHeader();
                            }
                            // With an empty cursor, nextPage stays where it was, and hasMore being
                            // false stops any further appends.
                            if (hasMore) nextPage = requestPage + 1;
                            // The cache is refreshed after every page, so leaving the tab keeps
                            // everything loaded so far.
                            saveCurrentSortCache();
                            markCurrentSortLoaded();
                            adapter.notifyDataSetChanged();
                            // Cleared before showLoading, so that updateEmptyState sees the
                            // finished state.
                            loading = false;
                            if (!append) showLoading(false);
                            updateEmptyState();
                        }
                    });
                } catch (Exception e) {
                    UiSafe.post(handler, JokeListActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            if (dropAnswerForListLeft(sort, append)) return;
                            if (!append) showLoading(false);
                            updateEmptyState();
                            // A toast is shown only when a first-page load leaves the list empty.
                            // A failed append stays silent, and because hasMore is unchanged,
                            // further scrolling retries it.
                            if (!append && jokes.isEmpty()) {
                                if (NetworkHelper.isOffline(JokeListActivity.this)) {
                                    UiHelper.toast(JokeListActivity.this, getString(R.string.offline_stale_data));
                                } else {
                                    UiHelper.toast(JokeListActivity.this, getString(R.string.error_generic));
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * True when an answer belongs to a list no longer shown: a sort the user has left meanwhile,
     * or a next page of a list reset meanwhile (refresh). The list now shown then loads unless its
     * rows were restored from its cache.
     */
    private boolean dropAnswerForListLeft(String sort, boolean append) {
        // Example: the user switches from "top" to "new" while page 1 of "top" loads. The "top"
        // answer no longer matches currentSort, so it is dropped; because "new" is not loaded, its
        // own load starts now, since its earlier call was blocked by the loading flag.
        if (sort.equals(currentSort) && (!append || cacheForCurrentSort().loaded)) return false;
        loading = false;
        // loading is cleared first, so this call is not rejected by the in-flight guard.
        if (!cacheForCurrentSort().loaded) loadJokes(false);
        return true;
    }

    private void showLoading(boolean show) {
        if (loadingProgress != null) loadingProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        updateEmptyState();
    }

    private void updateEmptyState() {
        if (emptyText == null) return;
        boolean hasNotification = adminNotification != null && adminNotification.length() > 0;
        // The empty text stays hidden while loading and while the notification header is shown, so
        // a list that has only a notification does not look empty.
        boolean showEmpty = jokes.isEmpty() && !loading && !hasNotification;
        emptyText.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
    }

    private void updateAdminNotificationHeader() {
        // Guards calls that arrive before onCreate has inflated the header.
        if (adminNotificationHeader == null || adminNotificationText == null) return;
        ListView listView = getListView();
        if (adminNotification != null && adminNotification.length() > 0) {
            adminNotificationText.setText(adminNotification);
            if (!adminNotificationHeaderAttached) {
                // Added as a non-selectable header, so taps on it do not open a joke.
                listView.addHeaderView(adminNotificationHeader, null, false);
                adminNotificationHeaderAttached = true;
            }
            return;
        }
        if (adminNotificationHeaderAttached) {
            listView.removeHeaderView(adminNotificationHeader);
            adminNotificationHeaderAttached = false;
        }
        adminNotificationText.setText("");
    }

    /**
     * Snapshot of one sort's list state. loaded becomes true only after a successful answer for
     * that sort, and resetAndLoad clears it again.
     */
    private static final class SortCache {
        final ArrayList<Joke> jokes = new ArrayList<>();
        String nextCursor;
        String adminNotification;
        int nextPage = 1;
        boolean hasMore = true;
        boolean loaded;
    }
}
