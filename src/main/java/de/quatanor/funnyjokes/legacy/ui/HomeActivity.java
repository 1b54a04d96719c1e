/*
 * Shows the home screen's category list and routes taps from it and from the toolbar buttons to
 * the other screens. `loadCategories` fetches the list on a background thread through `apiClient`,
 * and `handler` posts the result to `showCategories`, which fills the shared `categories` list
 * into a `HomeCategoryAdapter`. `showCategories` also sets `categoriesLoaded`, retries any pending
 * shared text and starts the deferred tasks: update check, widget refresh and activity badge.
 * Actions that need an account go through `ensureLoggedIn`, which parks them in
 * `pendingLoginAction` until `onActivityResult` reports a successful login. A forced English mode,
 * entered through `EXTRA_FORCE_ENGLISH`, loads the "en" list instead of the preferred language,
 * and Back leaves that mode again.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.ApiException;
import de.quatanor.funnyjokes.legacy.api.CacheListener;
import de.quatanor.funnyjokes.legacy.api.JokePrefetch;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;
import de.quatanor.funnyjokes.legacy.api.LegacyRequestExecutor;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.model.Category;
import de.quatanor.funnyjokes.legacy.notify.ActivityPollScheduler;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;
import de.quatanor.funnyjokes.legacy.util.ModernMenuHelper;
import de.quatanor.funnyjokes.legacy.util.ShareInHelper;
import de.quatanor.funnyjokes.legacy.util.UiHelper;
import de.quatanor.funnyjokes.legacy.util.UiSafe;
import de.quatanor.funnyjokes.legacy.util.UpdateHelper;
import de.quatanor.funnyjokes.legacy.widget.JokeWidgetHelper;

import java.util.ArrayList;

public class HomeActivity extends LegacyBaseListActivity {
    private static final String TAG = "FunnyJokesLegacy";
    /**
     * Request code for the login screen started by `ensureLoggedIn`; `onActivityResult` matches it
     * to run `pendingLoginAction`.
     */
    private static final int REQUEST_LOGIN = 1001;
    /**
     * 3 * 60 * 1000 = 180,000 ms; `refreshActivityBadge` skips the network call if the last
     * refresh started within this window.
     */
    private static final long BADGE_REFRESH_INTERVAL_MS = 3 * 60 * 1000L;
    /**
     * When true, categories are loaded with language "en" whatever the preference says, and the
     * flag is passed on to the search, joke list and swipe screens.
     */
    public static final String EXTRA_FORCE_ENGLISH = "force_english";

    /**
     * Created with the activity, so runnables posted from worker threads run on its UI thread;
     * `onDestroy` hands it to `UiSafe.onDestroy`.
     */
    private final Handler handler = new Handler();
    /**
     * The same list instance is given to each `HomeCategoryAdapter`, so `showCategories` clears
     * and refills it rather than replacing it.
     */
    private final ArrayList<Category> categories = new ArrayList<Category>();
    private LegacyApiClient apiClient;
    /**
     * Holds at most one action waiting for login; it is run once and then cleared.
     */
    private Runnable pendingLoginAction;
    private TextView statusText;
    private TextView activityBadge;
    /**
     * Starts at 0, so the first badge refresh is never throttled.
     */
    private long lastBadgeRefreshAt;
    /**
     * Text shared into the app, held until categories are loaded and the user is logged in.
     */
    private String pendingSharedText;
    /**
     * Becomes true on the first `showCategories`; before that, `onResume` skips the language check
     * and the badge refresh.
     */
    private boolean categoriesLoaded;
    private boolean forceEnglish;
    /**
     * When true, one extra tile sits at position `categories.size()`, just after the last
     * category.
     */
    private boolean showEnglishTile;
    /**
     * Language of the list now shown ("en" in forced mode); compared with cache keys and the
     * language preference.
     */
    private String loadedCategoriesLang;

    // Re-renders the list when fresh category data for the shown language arrives in the cache
    private final CacheListener categoriesCacheListener = new CacheListener() {
        @Override
        public void onCacheUpdated(String key, byte[] freshData) {
            if (key == null || !key.startsWith("categories_") || freshData == null) return;
            // For example, key "categories_de" yields lang "de"; updates for any language other
            // than the one shown are dropped.
            final String lang = key.substring("categories_".length());
            if (loadedCategoriesLang == null || !loadedCategoriesLang.equals(lang)) return;
            // Decoding and re-rendering happen on the UI thread; any exception is swallowed, so
            // the current list stays as it was.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ProtoMessages.CategoryListProtoMsg resp =
                                ProtoMessages.CategoryListProtoMsg.decode(freshData);
                        ArrayList<Category> updated = new ArrayList<Category>();
                        for (int i = 0; i < resp.categories.size(); i++) {
                            updated.add(Category.fromProto(resp.categories.get(i)));
                        }
                        showCategories(updated);
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        UiHelper.applyModernWindowBackground(this);
        UiHelper.shrinkTextToSingleLine((TextView) findViewById(R.id.toolbar_title),
                R.dimen.toolbar_title_text_size_min);
        // Must be read before `loadCategories` below, which uses it to pick the request language.
        forceEnglish = getIntent().getBooleanExtra(EXTRA_FORCE_ENGLISH, false);
        apiClient = LegacySession.client(this);
        statusText = (TextView) findViewById(R.id.status_text);
        activityBadge = (TextView) findViewById(R.id.activity_badge);

        // Favorites and feed both open `FavoritesActivity` and differ only in `EXTRA_MODE`; both
        // need a login first.
        findViewById(R.id.btn_favorites).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                ensureLoggedIn(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(HomeActivity.this, FavoritesActivity.class);
                        intent.putExtra(FavoritesActivity.EXTRA_MODE, FavoritesActivity.MODE_FAVORITES);
                        startActivity(intent);
                    }
                });
            }
        });
        findViewById(R.id.btn_feed).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                ensureLoggedIn(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(HomeActivity.this, FavoritesActivity.class);
                        intent.putExtra(FavoritesActivity.EXTRA_MODE, FavoritesActivity.MODE_FEED);
                        startActivity(intent);
                    }
                });
            }
        });
        findViewById(R.id.btn_profile).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                ensureLoggedIn(new Runnable() {
                    @Override
                    public void run() {
                        openOwnProfile();
                    }
                });
            }
        });
        // Search needs no login, but it carries forced English along so results match the shown
        // list.
        findViewById(R.id.btn_search).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                Intent intent = new Intent(HomeActivity.this, SearchActivity.class);
                if (forceEnglish) {
                    intent.putExtra(EXTRA_FORCE_ENGLISH, true);
                }
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_settings).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The menu's refresh reloads with `forceRefresh` = true, which is passed through
                // to `getCategories`.
                ModernMenuHelper.show(HomeActivity.this, new ModernMenuHelper.Callback() {
                    @Override
                    public void onRefresh() {
                        loadCategories(true);
                    }
                });
            }
        });
        findViewById(R.id.btn_activity).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                ensureLoggedIn(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(HomeActivity.this, ActivityInboxActivity.class));
                    }
                });
            }
        });

        // The load is asynchronous, so `handleShareIntent` normally finds no categories yet and
        // only stores the text; `showCategories` shows the dialog later.
        loadCategories();
        handleShareIntent(getIntent());
        maybeShowWelcomeDialog();
        ActivityPollScheduler.sync(this);
        // Registered after the first load has started and unregistered in `onDestroy`.
        LegacyApiClient.addCacheListener(categoriesCacheListener);
    }

    @Override
    protected void onDestroy() {
        LegacyApiClient.removeCacheListener(categoriesCacheListener);
        UiSafe.onDestroy(handler);
        super.onDestroy();
    }

    /**
     * Runs after every `showCategories`, so also after manual refreshes and cache updates, and
     * each run forces the update check.
     */
    private void runDeferredStartupTasks() {
        maybeCheckForUpdate(true);
        if (LegacyPrefs.getWidgetEnabled(this)) {
            JokeWidgetHelper.refreshAsync(this, false, false);
        }
        refreshActivityBadge();
    }

    /**
     * Without `force`, checks are throttled to one per 6 hours (21,600,000 ms); the timestamp is
     * saved before the check starts, so a failing check still counts.
     */
    private void maybeCheckForUpdate(boolean force) {
        if (!force) {
            long lastCheck = LegacyPrefs.getLastUpdateCheckAt(this);
            long now = System.currentTimeMillis();
            if (now - lastCheck < 6 * 60 * 60 * 1000L) {
                return;
            }
        }
        LegacyPrefs.setLastUpdateCheckAt(this, System.currentTimeMillis());
        UpdateHelper.checkForUpdate(this, apiClient, handler);
    }

    private void maybeShowWelcomeDialog() {
        if (LegacyPrefs.hasSeenWelcome(this)) {
            return;
        }
        // The dialog cannot be cancelled, and the seen flag is written only from the continue
        // button, so dismissing it any other way shows it again next time.
        UiHelper.alertDialogBuilder(this)
                .setTitle(R.string.welcome_title)
                .setMessage(R.string.welcome_message)
                .setCancelable(false)
                .setPositiveButton(R.string.welcome_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LegacyPrefs.setSeenWelcome(HomeActivity.this);
                    }
                })
                .show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later `getIntent()` calls see it; the English tile reaches
        // this path by starting this activity with SINGLE_TOP.
        setIntent(intent);
        // Only switches into English; an intent without the extra leaves forced mode unchanged.
        applyForceEnglishFromIntent(intent);
        handleShareIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // In forced English, Back reloads the user's own language in place instead of leaving the
        // screen.
        if (forceEnglish) {
            forceEnglish = false;
            loadCategories();
            return;
        }
        super.onBackPressed();
    }

    private void applyForceEnglishFromIntent(Intent intent) {
        boolean wantEnglish = intent.getBooleanExtra(EXTRA_FORCE_ENGLISH, false);
        if (wantEnglish && !forceEnglish) {
            forceEnglish = true;
            loadCategories();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a language switch in the settings: restart in the new language.
        if (categoriesLoaded && !forceEnglish && !LegacyPrefs.getLanguage(this).equals(loadedCategoriesLang)) {
            recreate();
            return;
        }
        // Before the first load, `showCategories` runs the badge refresh and the update check
        // itself.
        if (categoriesLoaded) {
            refreshActivityBadge();
            maybeCheckForUpdate(false);
        }
        // Called on every resume as well as in `onCreate`.
        ActivityPollScheduler.sync(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The action is cleared before it runs, so if it calls `ensureLoggedIn` again, the new
        // pending action is not wiped out.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            maybeCheckForUpdate(true);
            Runnable action = pendingLoginAction;
            if (action != null) {
                pendingLoginAction = null;
                action.run();
            }
        }
        // ShareInHelper.REQUEST_LOGIN is the request code tryShowSharedPostDialog uses for login.
        // pendingSharedText was kept, so the post dialog can open now.
        if (requestCode == ShareInHelper.REQUEST_LOGIN && resultCode == RESULT_OK) {
            maybeCheckForUpdate(true);
            tryShowSharedPostDialog();
        }
    }

    /**
     * When already logged in, the action runs at once; otherwise it replaces any earlier pending
     * action, so only the latest is kept.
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

    private void openOwnProfile() {
        Intent intent = new Intent(this, MyProfileActivity.class);
        startActivity(intent);
    }

    private void refreshActivityBadge() {
        // Logged-out users get a hidden badge and no network request.
        if (!apiClient.isLoggedIn()) {
            activityBadge.setVisibility(android.view.View.GONE);
            return;
        }
        long now = System.currentTimeMillis();
        // For example, last refresh at 100,000 ms and now 200,000 ms gives 100,000 < 180,000, so
        // the call is skipped; the time is stamped before the request, so failures are throttled
        // too.
        if (now - lastBadgeRefreshAt < BADGE_REFRESH_INTERVAL_MS) {
            return;
        }
        lastBadgeRefreshAt = now;
        LegacyRequestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on `LegacyRequestExecutor`; the count is saved to prefs before the UI
                    // update is posted.
                    final int count = apiClient.getUnseenActivityCount();
                    LegacyPrefs.setLastKnownUnseenCount(HomeActivity.this, count);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (count > 0) {
                                // For example, 150 shows "99+" and 7 shows "7"; zero or less hides
                                // the badge.
                                String label = count > 99 ? "99+" : String.valueOf(count);
                                activityBadge.setText(label);
                                activityBadge.setVisibility(android.view.View.VISIBLE);
                            } else {
                                activityBadge.setVisibility(android.view.View.GONE);
                            }
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void loadCategories() {
        loadCategories(false);
    }

    private void loadCategories(final boolean forceRefresh) {
        // Hides any earlier error before the new attempt.
        statusText.setVisibility(android.view.View.GONE);
        // Each call starts its own thread, so overlapping loads each post `showCategories`, and
        // the one that finishes last decides the list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The language is read at request time on the worker thread.
                    String lang = forceEnglish ? "en" : LegacyPrefs.getLanguage(HomeActivity.this);
                    final ProtoMessages.CategoryListProtoMsg response =
                            apiClient.getCategories(lang, forceRefresh);
                    final ArrayList<Category> loaded = new ArrayList<Category>();
                    for (int i = 0; i < response.categories.size(); i++) {
                        loaded.add(Category.fromProto(response.categories.get(i)));
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showCategories(loaded);
                        }
                    });
                } catch (final ApiException e) {
                    Log.e(TAG, "loadCategories failed: " + e.getMessage(), e);
                    // The server's message is shown when it is non-empty; null or "" falls back to
                    // the generic error text.
                    final String errorMessage = e.getMessage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setVisibility(android.view.View.VISIBLE);
                            statusText.setText(errorMessage != null && errorMessage.length() > 0
                                    ? errorMessage : getString(R.string.error_generic));
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "loadCategories failed", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setVisibility(android.view.View.VISIBLE);
                            statusText.setText(getString(R.string.error_generic));
                        }
                    });
                }
            }
        }).start();
    }

    private void showCategories(ArrayList<Category> loaded) {
        categories.clear();
        categories.addAll(loaded);
        categoriesLoaded = true;
        // Recomputed from the current mode and preference at display time, not taken from the
        // request's language.
        loadedCategoriesLang = forceEnglish ? "en" : LegacyPrefs.getLanguage(HomeActivity.this);
        // The English tile appears only for the German list outside forced mode.
        showEnglishTile = !forceEnglish
                && "de".equals(LegacyPrefs.getLanguage(HomeActivity.this));
        statusText.setVisibility(android.view.View.GONE);
        setListAdapter(new HomeCategoryAdapter(this, categories, showEnglishTile));
        android.widget.ListView lv = getListView();
        lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                // The extra tile after the last category opens the English list
                if (showEnglishTile && position == categories.size()) {
                    Intent eng = new Intent(HomeActivity.this, HomeActivity.class);
                    eng.putExtra(EXTRA_FORCE_ENGLISH, true);
                    // With SINGLE_TOP, this instance receives the intent in `onNewIntent` when it
                    // is on top, and `applyForceEnglishFromIntent` switches it to English.
                    eng.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(eng);
                    return;
                }
                // Category rows come before the tile, so the list position is a direct index into
                // `categories`.
                Category c = categories.get(position);
                String lang = forceEnglish ? "en" : LegacyPrefs.getLanguage(HomeActivity.this);
                // Starts fetching page 1 with 20 "top" jokes for the chosen language before the
                // list screen opens.
                JokePrefetch.start(HomeActivity.this, c.slug, "top", lang, 1, 20);
                Intent intent = new Intent(HomeActivity.this, JokeListActivity.class);
                intent.putExtra("category_slug", c.slug);
                intent.putExtra("category_name", c.name);
                if (forceEnglish) {
                    intent.putExtra(EXTRA_FORCE_ENGLISH, true);
                }
                startActivity(intent);
            }
        });
        lv.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> parent,
                                           android.view.View view, int position, long id) {
                // Returning false leaves a long press on the English tile unhandled.
                if (showEnglishTile && position == categories.size()) {
                    return false;
                }
                Category c = categories.get(position);
                String lang = forceEnglish ? "en" : LegacyPrefs.getLanguage(HomeActivity.this);
                // A long press prefetches "new" jokes and opens the swipe-card screen instead of
                // the list.
                JokePrefetch.start(HomeActivity.this, c.slug, "new", lang, 1, 20);
                Intent intent = new Intent(HomeActivity.this, SwipeCardActivity.class);
                intent.putExtra("category_slug", c.slug);
                intent.putExtra("category_name", c.name);
                if (forceEnglish) {
                    intent.putExtra(EXTRA_FORCE_ENGLISH, true);
                }
                startActivity(intent);
                return true;
            }
        });
        // Any shared text that arrived before the categories is handled now that they exist.
        tryShowSharedPostDialog();
        runDeferredStartupTasks();
    }

    private void handleShareIntent(Intent intent) {
        String sharedText = ShareInHelper.readSharedText(intent);
        // A null result means the intent carries no shared text.
        if (sharedText == null) {
            return;
        }
        pendingSharedText = sharedText;
        ShareInHelper.clearShareIntent(intent);
        tryShowSharedPostDialog();
    }

    private void tryShowSharedPostDialog() {
        // The post dialog takes the category list, so it waits until at least one category has
        // been loaded.
        if (pendingSharedText == null || categories.isEmpty()) {
            return;
        }
        final String text = pendingSharedText;
        // Cleared before anything else so the dialog opens only once per shared text; the login
        // branch puts it back.
        pendingSharedText = null;
        // The text is restored so the ShareInHelper.REQUEST_LOGIN result can reopen the dialog
        // after login.
        if (!apiClient.isLoggedIn()) {
            pendingSharedText = text;
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("return_on_success", true);
            startActivityForResult(intent, ShareInHelper.REQUEST_LOGIN);
            return;
        }
        ShareInHelper.showPostDialog(this, apiClient, handler, text, categories, null);
    }

}
