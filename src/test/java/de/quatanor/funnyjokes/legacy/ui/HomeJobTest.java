/*
 * Checks the home category list: its rows and icons, the welcome dialog and the flag it sets, the
 * menu refresh, the error line when the server is stopped, and switching a German list to the
 * English tile and back. Each test launches HomeActivity in Robolectric and waits for the
 * asynchronous load before reading adapter rows.
 */
package de.quatanor.funnyjokes.legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import de.quatanor.funnyjokes.legacy.AppTestBase;
import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home list, its welcome dialog, refresh, errors and the English tile. */
public class HomeJobTest extends AppTestBase {

    @Test
    public void homeListsCategoriesWithIconCountAndLastPost() throws Exception {
        // Clearing the flag makes the welcome dialog appear on this launch, whatever earlier runs
        // stored.
        LegacyPrefs.prefs(app).edit().putBoolean("seen_welcome", false).commit();
        final HomeActivity home = launch(HomeActivity.class, null);
        final ListView list = home.getListView();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        String first = allText(row);
        // The first row must start with the category name and contain a line of digits only, the
        // joke count, between other lines.
        assertTrue(first, first.startsWith("One-Liners\n") && first.matches("(?s).*\\n\\d+\\n.*"));
        assertNotNull(((ImageView) row.findViewById(R.id.icon_image)).getDrawable());

        // The welcome dialog stays until its button is pressed.
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(welcome.isShowing());
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The flag is written after the button press, so a wait rather than a plain assert covers
        // the write.
        waitUntil(() -> LegacyPrefs.hasSeenWelcome(app));

        // A joke posted elsewhere shows in the counts after the menu's refresh.
        signIn("ben");
        client().createJoke("Why did the chicken refresh the list? To see the new count.", "one-liners");
        home.findViewById(R.id.btn_settings).performClick();
        // Rows are captured before the refresh; the new one-liner must change some row once the
        // refresh option is picked from the settings menu.
        String before = rows(list);
        chooseOption(home.getString(R.string.menu_refresh));
        waitUntil(() -> !rows(list).equals(before));
    }

    @Test
    public void homeShowsTheErrorWhenTheServerIsDown() throws Exception {
        server.stop();
        HomeActivity home = launch(HomeActivity.class, null);
        waitUntil(() -> home.findViewById(R.id.status_text).getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.error_generic), text(home, R.id.status_text));
    }

    @Test
    public void germanListOpensTheEnglishTileAndBackReturns() throws Exception {
        LegacyPrefs.setLanguage(app, "de");
        HomeActivity home = launch(HomeActivity.class, null);
        final ListView list = home.getListView();
        // With language de the list has four rows, the last being the English tile; the English
        // list has three.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        String german = rows(list);
        assertTrue(german, german.contains(home.getString(R.string.english_jokes)));

        list.performItemClick(null, 3, 3);
        Intent next = shadowOf(home).getNextStartedActivity();
        // The tile restarts HomeActivity single-top with the force-English extra; Robolectric
        // starts nothing itself, so the intent is handed to onNewIntent of the same instance.
        assertTrue(next.getBooleanExtra(HomeActivity.EXTRA_FORCE_ENGLISH, false));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        home.onNewIntent(next);
        waitUntil(() -> rows(list).contains("One-Liners"));
        assertFalse(rows(list).contains(home.getString(R.string.english_jokes)));

        // Back first returns to the German rows instead of finishing the screen.
        home.onBackPressed();
        waitUntil(() -> rows(list).equals(german));
        assertFalse(home.isFinishing());
    }
}
