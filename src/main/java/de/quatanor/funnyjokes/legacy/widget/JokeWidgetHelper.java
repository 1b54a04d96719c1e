/*
 * Keeps a home-screen widget showing one joke from a pool stored in shared preferences.
 * refreshSync reads the pool and its index and picks the joke to show. When asked, or when the
 * pool is empty or used up, it fetches a new shuffled pool of top jokes from the chosen category.
 * It then saves the pool, index and display values before redrawing. updateAllWidgets only reads
 * those saved values, so it can redraw without network access.
 */
package de.quatanor.funnyjokes.legacy.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.api.ProtoCache;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;
import de.quatanor.funnyjokes.legacy.ui.JokeDetailActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JokeWidgetHelper {
    public static final String THEME_GRADIENT = "gradient";
    public static final String THEME_DARK = "dark";
    public static final String THEME_LIGHT = "light";
    public static final String THEME_SUNSET = "sunset";

    /**
     * Display limit in characters, counting the trailing ellipsis that truncate appends.
     */
    private static final int MAX_DISPLAY_CHARS = 120;
    /**
     * Number of jokes requested per fetch, which caps the pool size.
     */
    private static final int POOL_LIMIT = 20;

    private JokeWidgetHelper() {}

    /**
     * Runs the refresh on a new thread because fetchPool may make network calls; passing the
     * application context keeps the thread from holding the caller's context.
     */
    public static void refreshAsync(final Context context, final boolean advancePool, final boolean replacePool) {
        new Thread(new Runnable() {
            @Override public void run() {
                refreshSync(context.getApplicationContext(), advancePool, replacePool);
            }
        }).start();
    }

    /**
     * Synchronized so that concurrent background refreshes do not interleave reads and writes of
     * the shared pool, index and display keys. Any exception is swallowed, which leaves the
     * previously stored display values on screen.
     */
    public static synchronized void refreshSync(Context context, boolean advancePool, boolean replacePool) {
        // With the widget setting off, nothing is fetched, stored or redrawn.
        if (!LegacyPrefs.getWidgetEnabled(context)) return;
        try {
            SharedPreferences p = LegacyPrefs.prefs(context);
            ArrayList<WidgetJoke> pool = readPool(p);
            int index = p.getInt("widget_joke_pool_index", 0);
            if (replacePool || pool.isEmpty()) {
                pool = fetchPool(context);
                index = 0;
            } else if (advancePool) {
                index = index + 1;
                if (index >= pool.size()) { pool = fetchPool(context); index = 0; }
            }
            // An empty fetch stores id 0 and the empty-state text; with id 0, updateAllWidgets
            // attaches no tap-to-open action.
            if (pool.isEmpty()) {
                saveDisplayData(p, 0, context.getString(R.string.display_name), context.getString(R.string.widget_empty), LegacyPrefs.getWidgetTheme(context));
                updateAllWidgets(context);
                return;
            }
            // Clamps the stored index into range; a stored index of 5 with a pool of 3 becomes 2.
            if (index < 0) index = 0;
            if (index >= pool.size()) index = pool.size() - 1;
            WidgetJoke joke = pool.get(index);
            persistPool(p, pool, index);
            saveDisplayData(p, joke.id, context.getString(R.string.display_name), truncate(joke.content), LegacyPrefs.getWidgetTheme(context));
            updateAllWidgets(context);
        } catch (Exception e) {
        }
    }

    /**
     * Reads everything from preferences rather than parameters, so it can redraw from saved state.
     * Returns early when no widget instance is placed.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager m = AppWidgetManager.getInstance(context);
        int[] ids = m.getAppWidgetIds(new ComponentName(context, JokeWidgetProvider.class));
        if (ids == null || ids.length == 0) return;
        SharedPreferences p = LegacyPrefs.prefs(context);
        String theme = p.getString("widget_theme", THEME_GRADIENT);
        int jokeId = p.getInt("widget_joke_id", 0);
        String joke = p.getString("widget_joke", context.getString(R.string.widget_loading));
        String title = p.getString("widget_title", context.getString(R.string.display_name));
        String hint = context.getString(R.string.widget_open_hint);
        String next = context.getString(R.string.widget_next);
        // The light theme gets dark text and grey accents; every other theme gets white text and
        // light-grey accents.
        int textColor = THEME_LIGHT.equals(theme) ? Color.parseColor("#111827") : Color.WHITE;
        int accentColor = Color.parseColor(THEME_LIGHT.equals(theme) ? "#4B5563" : "#AAAAAA");
        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.joke_widget);
            views.setInt(R.id.widget_root, "setBackgroundResource", backgroundRes(theme));
            views.setTextViewText(R.id.widget_title, title);
            views.setTextViewText(R.id.joke_text, joke);
            views.setTextViewText(R.id.widget_tap_hint, hint);
            views.setTextViewText(R.id.widget_next_button, next);
            views.setTextColor(R.id.widget_title, accentColor);
            views.setTextColor(R.id.joke_text, textColor);
            views.setTextColor(R.id.widget_tap_hint, accentColor);
            // Tap-to-open is attached only for a real joke id. Using the id as request code keeps
            // PendingIntents for different jokes distinct, and FLAG_UPDATE_CURRENT refreshes the
            // extras of a matching one.
            if (jokeId > 0) {
                Intent open = new Intent(context, JokeDetailActivity.class);
                open.putExtra("joke_id", jokeId);
                open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent piOpen = PendingIntent.getActivity(context, jokeId, open, pendingFlags(PendingIntent.FLAG_UPDATE_CURRENT));
                views.setOnClickPendingIntent(R.id.joke_text, piOpen);
            }
            Intent nextIntent = new Intent(context, JokeWidgetReceiver.class);
            nextIntent.setAction(JokeWidgetReceiver.ACTION_NEXT);
            // Fixed request code 1, so every widget instance shares one next-button PendingIntent.
            PendingIntent piNext = PendingIntent.getBroadcast(context, 1, nextIntent, pendingFlags(PendingIntent.FLAG_UPDATE_CURRENT));
            views.setOnClickPendingIntent(R.id.widget_next_button, piNext);
            m.updateAppWidget(id, views);
        }
    }

    /**
     * Collapses runs of whitespace to single spaces, then shortens the text. A 200-character text
     * keeps its first 119 characters, trimmed, plus an ellipsis, so the result never exceeds 120
     * characters.
     */
    public static String truncate(String value) {
        if (value == null) return "";
        String clean = value.trim().replaceAll("\\s+", " ");
        if (clean.length() <= MAX_DISPLAY_CHARS) return clean;
        return clean.substring(0, MAX_DISPLAY_CHARS - 1).trim() + "…";
    }

    /**
     * Uses cached categories when present and otherwise asks the API. Jokes are first requested
     * with the cache allowed, then again bypassing it if that gives nothing. No categories yields
     * an empty pool.
     */
    private static ArrayList<WidgetJoke> fetchPool(Context context) throws Exception {
        LegacyApiClient api = LegacySession.client(context);
        String lang = LegacyPrefs.getLanguage(context);
        ProtoMessages.CategoryListProtoMsg categories = readCachedCategories(context, lang);
        if (categories == null) categories = api.getCategories(lang);
        if (categories.categories.isEmpty()) return new ArrayList<>();
        String slug = resolveCategorySlug(context, categories);
        ArrayList<WidgetJoke> pool = fetchPoolForSlug(api, slug, lang, true);
        if (pool.isEmpty()) pool = fetchPoolForSlug(api, slug, lang, false);
        return pool;
    }

    /**
     * Returns null when nothing is cached under this language's key within the categories TTL.
     */
    private static ProtoMessages.CategoryListProtoMsg readCachedCategories(Context context, String lang) throws Exception {
        byte[] bytes = ProtoCache.read(context, "categories_" + lang, ProtoCache.TTL_CATEGORIES_MS);
        if (bytes == null) return null;
        return ProtoMessages.CategoryListProtoMsg.decode(bytes);
    }

    private static ArrayList<WidgetJoke> fetchPoolForSlug(LegacyApiClient api, String slug, String lang, boolean useCache) throws Exception {
        ProtoMessages.JokeListProtoMsg proto = api.getCategoryJokes(slug, 1, POOL_LIMIT, "top", lang, null, useCache);
        ArrayList<WidgetJoke> out = new ArrayList<>();
        for (int i = 0; i < proto.jokes.size(); i++) {
            ProtoMessages.JokeProtoMsg j = proto.jokes.get(i);
            out.add(new WidgetJoke(j.id, j.content));
        }
        // Shuffling gives each newly fetched pool a different order, so stepping through it does
        // not always follow the ranking.
        Collections.shuffle(out, new Random());
        return out;
    }

    /**
     * Uses the saved slug only if it is still among the listed categories; otherwise it falls back
     * to the first one. The caller guarantees that the list is not empty.
     */
    private static String resolveCategorySlug(Context context, ProtoMessages.CategoryListProtoMsg categories) {
        String chosen = LegacyPrefs.getWidgetCategorySlug(context);
        if (chosen != null) {
            for (int i = 0; i < categories.categories.size(); i++) {
                if (chosen.equals(categories.categories.get(i).slug)) return chosen;
            }
        }
        return categories.categories.get(0).slug;
    }

    /**
     * A missing, empty or malformed stored value yields an empty list, which makes refreshSync
     * fetch a new pool.
     */
    private static ArrayList<WidgetJoke> readPool(SharedPreferences p) {
        String json = p.getString("widget_joke_pool_json", null);
        ArrayList<WidgetJoke> out = new ArrayList<>();
        if (json == null || json.length() == 0) return out;
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new WidgetJoke(o.getInt("id"), o.getString("content")));
            }
        } catch (Exception e) { out.clear(); }
        return out;
    }

    private static void persistPool(SharedPreferences p, ArrayList<WidgetJoke> pool, int index) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < pool.size(); i++) {
            WidgetJoke j = pool.get(i);
            JSONObject o = new JSONObject();
            o.put("id", j.id); o.put("content", j.content); a.put(o);
        }
        // commit writes synchronously, which is acceptable because refreshSync runs off the main
        // thread; the pool and index are saved together in one edit.
        p.edit().putString("widget_joke_pool_json", a.toString()).putInt("widget_joke_pool_index", index).commit();
    }

    private static void saveDisplayData(SharedPreferences p, int id, String title, String jokeText, String theme) {
        p.edit().putInt("widget_joke_id", id).putString("widget_title", title).putString("widget_joke", jokeText).putString("widget_theme", theme).commit();
    }

    private static int backgroundRes(String theme) {
        if (THEME_DARK.equals(theme)) return R.drawable.widget_background_dark;
        if (THEME_LIGHT.equals(theme)) return R.drawable.widget_background_light;
        if (THEME_SUNSET.equals(theme)) return R.drawable.widget_background_sunset;
        return R.drawable.widget_background;
    }

    /**
     * Adds FLAG_IMMUTABLE on Android 12 and later, where PendingIntents must declare their
     * mutability.
     */
    private static int pendingFlags(int base) { return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? base | PendingIntent.FLAG_IMMUTABLE : base; }

    /**
     * Id and content pair, matching the shape of each object in the stored pool JSON.
     */
    static final class WidgetJoke {
        final int id; final String content;
        WidgetJoke(int id, String content) { this.id = id; this.content = content; }
    }
}
