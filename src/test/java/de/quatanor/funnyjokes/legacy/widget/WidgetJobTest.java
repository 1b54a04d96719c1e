/*
 * Checks the joke widget end to end through Robolectric's ShadowAppWidgetManager. It first reads
 * the top animal-jokes through the server client to learn the expected texts and their ids. It
 * then sets the widget's category and theme preferences, creates a widget while the widget is
 * disabled, enables it and sends an update broadcast. Finally it steps through the jokes, taps one
 * and switches the theme, fetching the text view again after each update.
 */
package de.quatanor.funnyjokes.legacy.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.AppTestBase;
import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;
import de.quatanor.funnyjokes.legacy.ui.JokeDetailActivity;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget shows the chosen category's top jokes, steps on, opens a joke. */
public class WidgetJobTest extends AppTestBase {

    @Test
    public void widgetShowsTopJokesInTheThemeStepsThroughThemAndOpensTheDetail() throws Exception {
        // Keyed by text because the widget shows only the text; the id is needed later to check
        // the detail intent. Equal texts would collapse into one entry, which the size check
        // catches.
        Map<String, Integer> top = new HashMap<>();
        for (ProtoMessages.JokeProtoMsg joke : client().getCategoryJokes("animal-jokes", 1, 20, "top", "en").jokes) {
            top.put(joke.content, joke.id);
        }
        assertEquals(3, top.size());
        LegacyPrefs.setWidgetCategorySlug(app, "animal-jokes");
        LegacyPrefs.setWidgetTheme(app, JokeWidgetHelper.THEME_DARK);

        // Placed while the widget is switched off in the settings: it stays on the placeholder.
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int id = widgets.createWidget(JokeWidgetProvider.class, R.layout.joke_widget);
        // A one-element array, so the waiting lambdas below can store the latest text view for the
        // assertions after them.
        TextView[] joke = {widgets.getViewFor(id).findViewById(R.id.joke_text)};
        assertEquals(app.getString(R.string.widget_loading), joke[0].getText().toString());

        // Switched on, the next system update fills it.
        LegacyPrefs.setWidgetEnabled(app, true);
        // The explicit component sends the broadcast only to this provider, and the ids extra
        // names the widget created above.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, JokeWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        waitUntil(() -> top.containsKey((joke[0] = widgets.getViewFor(id).findViewById(R.id.joke_text)).getText().toString()));
        View root = widgets.getViewFor(id);
        assertEquals(R.drawable.widget_background_dark, shadowOf(root.getBackground()).getCreatedFromResId());
        assertEquals(Color.WHITE, joke[0].getCurrentTextColor());

        // "Next" steps through the shuffled pool: all three top jokes, one after another.
        Set<String> seen = new LinkedHashSet<>();
        seen.add(joke[0].getText().toString());
        // Two clicks after the first shown joke give three texts. Each wait needs the text to
        // change, so a click that shows the same joke again never ends the wait.
        for (int i = 1; i < 3; i++) {
            String before = joke[0].getText().toString();
            widgets.getViewFor(id).findViewById(R.id.widget_next_button).performClick();
            waitUntil(() -> !before.equals((joke[0] = widgets.getViewFor(id).findViewById(R.id.joke_text)).getText().toString()));
            seen.add(joke[0].getText().toString());
        }
        // Set equality means the three shown texts are exactly the three top jokes; any repeat
        // would leave the set smaller.
        assertEquals(top.keySet(), seen);

        // Tapping the joke opens its detail.
        String shown = joke[0].getText().toString();
        joke[0].performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(JokeDetailActivity.class.getName(), open.getComponent().getClassName());
        // The joke_id extra must match the id of the text shown last; the default 0 makes a
        // missing extra fail.
        assertEquals((int) top.get(shown), open.getIntExtra("joke_id", 0));

        // Another theme applies on the next draw.
        LegacyPrefs.setWidgetTheme(app, JokeWidgetHelper.THEME_LIGHT);
        // The background is checked right after this call without waiting, so the redraw must
        // finish inside updateAllWidgets.
        JokeWidgetHelper.updateAllWidgets(app);
        assertEquals(R.drawable.widget_background_light,
                shadowOf(widgets.getViewFor(id).getBackground()).getCreatedFromResId());
    }
}
