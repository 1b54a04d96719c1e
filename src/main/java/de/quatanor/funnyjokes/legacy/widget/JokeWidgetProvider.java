/*
 * Connects system widget callbacks to JokeWidgetHelper. onUpdate redraws immediately from stored
 * values. If the widget is enabled, it then refreshes in the background, replacing the pool only
 * when no joke is stored yet. onEnabled fetches a new pool when enabled and otherwise just draws
 * stored or placeholder values.
 */
package de.quatanor.funnyjokes.legacy.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;

public class JokeWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        JokeWidgetHelper.updateAllWidgets(context);
        if (LegacyPrefs.getWidgetEnabled(context)) {
            boolean replace = LegacyPrefs.prefs(context).getInt("widget_joke_id", 0) <= 0;
            JokeWidgetHelper.refreshAsync(context, false, replace);
        }
    }

    @Override
    public void onEnabled(Context context) {
        if (LegacyPrefs.getWidgetEnabled(context)) JokeWidgetHelper.refreshAsync(context, false, true);
        else JokeWidgetHelper.updateAllWidgets(context);
    }
}
