/*
 * Searches jokes as the user types, optionally inside one category, with results paged by a server
 * cursor. Text changes go through scheduleSearch, which waits 400 ms and replaces any pending
 * search; queries shorter than two characters clear the list instead. runSearch fetches on a
 * worker thread and posts back to the main thread, where lastQuery, nextCursor, hasMore and
 * loadingMore are read and written. The scroll listener calls loadMore near the end of the list,
 * and returning from the detail screen removes a joke it reports as deleted.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.model.Joke;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;
import de.quatanor.funnyjokes.legacy.util.UiHelper;

import java.util.ArrayList;

public class SearchActivity extends LegacyBaseListActivity {
    public static final String EXTRA_CATEGORY_SLUG = "category_slug";
    public static final String EXTRA_CATEGORY_NAME = "category_name";
    public static final String EXTRA_FORCE_ENGLISH = "force_english";

    /**
     * Queries are trimmed before this check, so "a " counts as one character and is too short.
     */
    private static final int MIN_QUERY_LENGTH = 2;
    /**
     * Each keystroke restarts this wait, so typing "cat" with keys under 400 ms apart sends a
     * single request, for "cat".
     */
    private static final long SEARCH_DELAY_MS = 400L;

    private final Handler handler = new Handler();
    private final ArrayList<Joke> results = new ArrayList<Joke>();
    private LegacyApiClient apiClient;
    private EditText searchInput;
    private TextView statusText;
    private String categorySlug;
    private String categoryName;
    /**
     * The delayed search posted by scheduleSearch, kept so the next keystroke or the search button
     * can cancel it.
     */
    private Runnable pendingSearch;
    /**
     * The query whose results are shown or awaited. An empty value means no active search, and
     * responses for any other query are discarded.
     */
    private String lastQuery = "";
    /**
     * Cursor for the next page; empty means no further page is known.
     */
    private String nextCursor = "";
    /**
     * True while a next-page request runs, so repeated scroll events don't start a second one.
     */
    private boolean loadingMore;
    private boolean hasMore;
    private boolean forceEnglish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        UiHelper.applyModernWindowBackground(this);
        categorySlug = getIntent().getStringExtra(EXTRA_CATEGORY_SLUG);
        categoryName = getIntent().getStringExtra(EXTRA_CATEGORY_NAME);
        forceEnglish = getIntent().getBooleanExtra(EXTRA_FORCE_ENGLISH, false);
        apiClient = LegacySession.client(this);
        searchInput = findViewById(R.id.search_input);
        statusText = findViewById(R.id.status_text);
        // Without a category name the layout's own hint stays.
        if (categoryName != null && categoryName.length() > 0) {
            searchInput.setHint(getString(R.string.search_in_category, categoryName));
        }
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.search_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs at once in place of a pending timed search, under the same minimum length.
                String query = searchInput.getText().toString().trim();
                handler.removeCallbacks(pendingSearch);
                if (query.length() >= MIN_QUERY_LENGTH) {
                    runSearch(query, true);
                }
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                scheduleSearch(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scroll callbacks fire often, so these checks keep them from requesting while a
                // page loads, when no further page exists or when no valid query is active.
                if (!hasMore || loadingMore || lastQuery.length() < MIN_QUERY_LENGTH) {
                    return;
                }
                // Loads when the last visible row is within three rows of the end. With 20 rows,
                // first visible 12 and 5 visible, 12 + 5 = 17 reaches 20 - 3, so a page is
                // requested.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 3) {
                    loadMore();
                }
            }
        });
    }

    private void scheduleSearch(final String query) {
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
        }
        // A short query clears the list at once without any request, and a response still on its
        // way for an earlier query is dropped.
        if (query.length() < MIN_QUERY_LENGTH) {
            lastQuery = "";
            results.clear();
            nextCursor = "";
            hasMore = false;
            setListAdapter(new JokeAdapter(this, results));
            statusText.setVisibility(View.VISIBLE);
            if (query.length() == 0) {
                statusText.setText(R.string.search_prompt);
            } else {
                statusText.setText(R.string.search_min_chars);
            }
            return;
        }
        statusText.setVisibility(View.GONE);
        pendingSearch = new Runnable() {
            @Override
            public void run() {
                runSearch(query, true);
            }
        };
        handler.postDelayed(pendingSearch, SEARCH_DELAY_MS);
    }

    /**
     * With replaceResults true this starts a fresh search from the first page; with false it
     * fetches the page after nextCursor for lastQuery and appends it. Only a fresh search sets
     * lastQuery, which is what makes later responses for older queries stale.
     */
    private void runSearch(final String query, final boolean replaceResults) {
        if (replaceResults) {
            lastQuery = query;
            nextCursor = "";
            hasMore = false;
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.loading));
        } else {
            loadingMore = true;
        }
        // A fresh search sends a null cursor so the first page comes back; paging sends the stored
        // one.
        final String cursor = replaceResults ? null : nextCursor;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The full-text preference is read per request, so a change takes effect on
                    // the next search.
                    boolean fullText = LegacyPrefs.getShowFullJokeText(SearchActivity.this);
                    ProtoMessages.JokeListProtoMsg page = apiClient.searchJokes(query, 1, fullText, categorySlug, cursor);
                    final ArrayList<Joke> loaded = new ArrayList<Joke>();
                    for (int i = 0; i < page.jokes.size(); i++) {
                        loaded.add(Joke.fromProto(page.jokes.get(i)));
                    }
                    // A missing cursor is mapped to empty, so hasMore below turns false and paging
                    // stops.
                    final String newCursor = page.nextCursor != null ? page.nextCursor : "";
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Drops the response if a different search started or the text was
                            // cut short meanwhile; checked on the main thread, where lastQuery
                            // changes. A load-more for the same query still passes.
                            if (!query.equals(lastQuery)) {
                                return;
                            }
                            loadingMore = false;
                            nextCursor = newCursor;
                            hasMore = nextCursor.length() > 0;
                            if (replaceResults) {
                                showResults(loaded, query);
                            } else {
                                appendResults(loaded);
                            }
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!query.equals(lastQuery)) {
                                return;
                            }
                            // A failed page load only clears loadingMore, so the next scroll can
                            // retry. Only a failed fresh search shows the error text.
                            loadingMore = false;
                            if (replaceResults) {
                                statusText.setVisibility(View.VISIBLE);
                                statusText.setText(getString(R.string.error_generic));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void loadMore() {
        if (loadingMore || !hasMore || lastQuery.length() < MIN_QUERY_LENGTH) {
            return;
        }
        // Passing lastQuery ties the page to the search on screen, so the staleness check in
        // runSearch lets it through.
        runSearch(lastQuery, false);
    }

    /**
     * Each new result set gets a fresh adapter and rebound item clicks. An empty result shows the
     * no-results text with the query filled in.
     */
    private void showResults(ArrayList<Joke> list, String query) {
        results.clear();
        results.addAll(list);
        setListAdapter(new JokeAdapter(this, results));
        bindListClicks();
        if (results.isEmpty()) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.search_no_results, query));
        } else {
            statusText.setVisibility(View.GONE);
        }
    }

    private void appendResults(ArrayList<Joke> list) {
        // An empty page leaves the list and adapter untouched; the caller has already updated
        // hasMore from the cursor.
        if (list.isEmpty()) {
            return;
        }
        results.addAll(list);
        ((JokeAdapter) getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Opens the joke at the clicked position in results for a result, which onActivityResult
     * handles.
     */
    private void bindListClicks() {
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JokeDetailActivity.openForResult(SearchActivity.this, results.get(position));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the detail screen are handled here.
        if (requestCode != JokeDetailActivity.REQUEST_OPEN) {
            return;
        }
        int deletedId = JokeDetailActivity.consumeDeletedJokeId(resultCode, data);
        // An id of 0 or less means nothing was deleted. If the removal empties the list during an
        // active search, the no-results text comes back so the screen isn't left blank.
        if (deletedId > 0 && JokeDetailActivity.removeFromList(results, deletedId)) {
            ((JokeAdapter) getListAdapter()).notifyDataSetChanged();
            if (results.isEmpty() && lastQuery.length() > 0) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(getString(R.string.search_no_results, lastQuery));
            }
        }
    }
}
