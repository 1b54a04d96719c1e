/*
 * Shows the user's activity inbox of comments and new followers as a paged list loaded through the
 * API client on background threads. Each worker posts its result through a Handler created on the
 * UI thread, so the items, the paging fields and the adapter are only changed there. The loading
 * flag lets one page load run at a time. Scrolling near the end fetches the next page, while
 * refresh, resuming after two minutes, marking everything seen and emptying the list reload page
 * 1. Marking or opening an item marks it seen on the server and then stores the new unseen count.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.model.ActivityItem;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;
import de.quatanor.funnyjokes.legacy.util.UiHelper;

import java.util.ArrayList;

public class ActivityInboxActivity extends LegacyBaseListActivity {
    /**
     * Rows requested per page; hasMore compares loaded rows with the server total, not with page
     * sizes.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Two minutes; onResume reloads when the last success is older than this.
     */
    private static final long STALE_MS = 120000L;

    /**
     * Created on the UI thread along with the activity, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * Backing list shared with the adapter; only the UI thread changes it.
     */
    private final ArrayList<ActivityItem> items = new ArrayList<ActivityItem>();
    private LegacyApiClient apiClient;
    private ActivityAdapter adapter;
    private TextView statusText;
    /**
     * Time of the last successful load; 0 means none yet, which makes onResume load.
     */
    private long lastLoadedAt;
    /**
     * Page to request next; set to the loaded page plus one after each success.
     */
    private int nextPage = 1;
    /**
     * Server-reported total, lowered by one for each single mark.
     */
    private int total;
    /**
     * True while a page request runs; its success or failure clears it on the UI thread.
     */
    private boolean loading;
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_inbox);
        UiHelper.applyModernWindowBackground(this);
        apiClient = LegacySession.client(this);
        statusText = (TextView) findViewById(R.id.status_text);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.refresh_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadActivity(true);
            }
        });
        findViewById(R.id.mark_all_seen_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAllVisibleSeen();
            }
        });

        adapter = new ActivityAdapter(this, items);
        adapter.setMarkSeenListener(new ActivityAdapter.MarkSeenListener() {
            @Override
            public void onMarkSeen(ActivityItem item) {
                markItemSeen(item);
            }
        });
        setListAdapter(adapter);

        ListView listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openItem(items.get(position));
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads when the last visible row is within three of the end. Example: 20 rows,
                // first visible 12 and 5 visible gives 17 >= 17, so page nextPage is requested.
                if (!loading && hasMore && firstVisibleItem + visibleItemCount >= totalItemCount - 3) {
                    loadActivity(false);
                }
            }
        });
        // The first load; onResume, which runs right after, skips because loading is already set.
        loadActivity(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A zero lastLoadedAt also covers a failed first load, so returning to the screen retries
        // it.
        if (!loading && (lastLoadedAt == 0L || System.currentTimeMillis() - lastLoadedAt > STALE_MS)) {
            loadActivity(true);
        }
    }

    private void loadActivity(final boolean refresh) {
        if (loading) {
            return;
        }
        // A refresh asks for page 1 but leaves the paging state to its success, so after a
        // failed refresh the rows still shown keep their next page.
        if (refresh) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.loading));
        } else if (!hasMore) {
            return;
        }
        loading = true;
        // A refresh always starts at page 1.
        final int page = refresh ? 1 : nextPage;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ProtoMessages.ActivityListProtoMsg response =
                            apiClient.getActivity("0", page, PAGE_SIZE);
                    // Conversion runs on the worker; the UI thread only merges the finished list.
                    final ArrayList<ActivityItem> loaded = new ArrayList<ActivityItem>();
                    for (int i = 0; i < response.items.size(); i++) {
                        loaded.add(ActivityItem.fromProto(response.items.get(i)));
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A page load appends, while a successful refresh replaces the rows.
                            if (refresh) {
                                items.clear();
                            }
                            items.addAll(loaded);
                            total = response.total;
                            nextPage = page + 1;
                            // Example: a total of 45 after page 1 of 20 leaves 20 rows, nextPage 2
                            // and hasMore true; after page 3 all 45 rows are loaded and paging
                            // stops.
                            hasMore = items.size() < total;
                            adapter.notifyDataSetChanged();
                            loading = false;
                            // The staleness clock starts only on success.
                            lastLoadedAt = System.currentTimeMillis();
                            if (items.isEmpty()) {
                                statusText.setVisibility(View.VISIBLE);
                                statusText.setText(R.string.activity_empty);
                            } else {
                                statusText.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the rows and paging stay as they were, so scrolling or
                            // refresh can retry.
                            loading = false;
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setText(getString(R.string.error_generic));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends the ids of every loaded item in one call, then reloads page 1 to show what is still
     * unseen.
     */
    private void markAllVisibleSeen() {
        if (items.isEmpty()) {
            return;
        }
        // Copied on the UI thread so the worker never reads the list while it changes.
        final ArrayList<ActivityItem> snapshot = new ArrayList<ActivityItem>(items);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Integer> commentIds = new ArrayList<Integer>();
                    ArrayList<Integer> followerIds = new ArrayList<Integer>();
                    for (int i = 0; i < snapshot.size(); i++) {
                        ActivityItem entry = snapshot.get(i);
                        if (entry.isComment()) {
                            // Comments are sent by item id, followers by user id.
                            commentIds.add(Integer.valueOf(entry.id));
                        } else if (entry.isFollower()) {
                            followerIds.add(Integer.valueOf(entry.userId));
                        }
                    }
                    apiClient.markActivitySeen(commentIds, followerIds);
                    // A failure in either the mark or the count call skips the reload and shows a
                    // toast.
                    rememberUnseenCount();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadActivity(true);
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UiHelper.toast(ActivityInboxActivity.this, getString(R.string.error_generic));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on the worker after a mark. The activity poll notifies only above the last known count,
     * so that count follows the marks; otherwise the next new item would not notify.
     */
    private void rememberUnseenCount() throws Exception {
        LegacyPrefs.setLastKnownUnseenCount(this, apiClient.getUnseenActivityCount());
    }

    /**
     * Marks one item on the server and, on success, drops it from the list without reloading.
     */
    private void markItemSeen(final ActivityItem item) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (item.isComment()) {
                        apiClient.markCommentSeen(item.id);
                    } else if (item.isFollower()) {
                        apiClient.markFollowerSeen(item.userId);
                    }
                    rememberUnseenCount();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            items.remove(item);
                            // Total is clamped at zero. Example: 20 rows with total 21 become 19
                            // rows with total 20, so hasMore stays true.
                            total = total > 0 ? total - 1 : 0;
                            hasMore = items.size() < total;
                            adapter.notifyDataSetChanged();
                            // An emptied list reloads page 1 to fetch any remaining unseen items.
                            if (items.isEmpty()) {
                                loadActivity(true);
                            }
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UiHelper.toast(ActivityInboxActivity.this, getString(R.string.error_generic));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Marks the item seen before opening its screen; a failed mark shows a toast and opens
     * nothing, and an item that is neither a comment nor a follower does nothing.
     */
    private void openItem(final ActivityItem item) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (item.isComment()) {
                        apiClient.markCommentSeen(item.id);
                        rememberUnseenCount();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(ActivityInboxActivity.this, JokeDetailActivity.class);
                                intent.putExtra("joke_id", item.jokeId);
                                startActivity(intent);
                            }
                        });
                    } else if (item.isFollower()) {
                        apiClient.markFollowerSeen(item.userId);
                        rememberUnseenCount();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UserProfileActivity.open(ActivityInboxActivity.this, item.userId);
                            }
                        });
                    }
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UiHelper.toast(ActivityInboxActivity.this, getString(R.string.error_generic));
                        }
                    });
                }
            }
        }).start();
    }
}
