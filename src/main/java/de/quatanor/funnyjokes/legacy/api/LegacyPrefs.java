package de.quatanor.funnyjokes.legacy.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * User settings and small app state, kept in one private SharedPreferences file. The widget keys
 * "widget_theme" and "widget_joke_id" are also read directly by the widget classes.
 */
public final class LegacyPrefs {
    private static final String PREFS_NAME = "funnyjokes_legacy_prefs";

    private LegacyPrefs() {}

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to "de" on a German device, else "en".
     */
    public static String getLanguage(Context context) {
        String fallback = "de".equals(Locale.getDefault().getLanguage()) ? "de" : "en";
        return prefs(context).getString("language", fallback);
    }

    public static void setLanguage(Context context, String language) {
        prefs(context).edit().putString("language", language).commit();
    }

    public static boolean getShowFullJokeText(Context context) {
        return prefs(context).getBoolean("show_full_joke_text", false);
    }

    public static void setShowFullJokeText(Context context, boolean value) {
        prefs(context).edit().putBoolean("show_full_joke_text", value).commit();
    }

    public static boolean getNotificationsEnabled(Context context) {
        return prefs(context).getBoolean("notifications_enabled", true);
    }

    public static void setNotificationsEnabled(Context context, boolean value) {
        prefs(context).edit().putBoolean("notifications_enabled", value).commit();
    }

    public static boolean getWidgetEnabled(Context context) {
        return prefs(context).getBoolean("widget_enabled", false);
    }

    public static void setWidgetEnabled(Context context, boolean value) {
        prefs(context).edit().putBoolean("widget_enabled", value).commit();
    }

    /**
     * Null when no category was chosen; the widget then takes the first one.
     */
    public static String getWidgetCategorySlug(Context context) {
        return prefs(context).getString("widget_category_slug", null);
    }

    public static void setWidgetCategorySlug(Context context, String slug) {
        prefs(context).edit().putString("widget_category_slug", slug).commit();
    }

    public static String getWidgetTheme(Context context) {
        return prefs(context).getString("widget_theme", "gradient");
    }

    public static void setWidgetTheme(Context context, String theme) {
        prefs(context).edit().putString("widget_theme", theme).commit();
    }

    public static String getShareSubject(Context context) {
        return prefs(context).getString("share_subject", "");
    }

    public static void setShareSubject(Context context, String value) {
        prefs(context).edit().putString("share_subject", value).commit();
    }

    public static String getShareFooter(Context context) {
        return prefs(context).getString("share_footer", "");
    }

    public static void setShareFooter(Context context, String value) {
        prefs(context).edit().putString("share_footer", value).commit();
    }

    public static boolean hasSeenWelcome(Context context) {
        return prefs(context).getBoolean("seen_welcome", false);
    }

    public static void setSeenWelcome(Context context) {
        prefs(context).edit().putBoolean("seen_welcome", true).commit();
    }

    public static long getLastUpdateCheckAt(Context context) {
        return prefs(context).getLong("last_update_check_at", 0L);
    }

    public static void setLastUpdateCheckAt(Context context, long time) {
        prefs(context).edit().putLong("last_update_check_at", time).commit();
    }

    public static int getDismissedUpdateBuild(Context context) {
        return prefs(context).getInt("dismissed_update_build", 0);
    }

    public static void setDismissedUpdateBuild(Context context, int build) {
        prefs(context).edit().putInt("dismissed_update_build", build).commit();
    }

    public static int getLastKnownUnseenCount(Context context) {
        return prefs(context).getInt("last_known_unseen_count", 0);
    }

    public static void setLastKnownUnseenCount(Context context, int count) {
        prefs(context).edit().putInt("last_known_unseen_count", count).commit();
    }
}
