/*
 * Walks the settings screen through its whole life against the test server: the version line,
 * switching the language, storing each preference, the legal links, the data export and deleting
 * the account. Home and settings are built with ActivityControllers so the test can follow a
 * recreated activity: after the language switch get() returns a new instance, and home is paused
 * and resumed to take up the new language. Choices made through the widgets are checked twice, in
 * LegacyPrefs and in a freshly built settings screen. Every later step uses the same signed-in
 * account, which is deleted at the end.
 */
package de.quatanor.funnyjokes.legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import de.quatanor.funnyjokes.legacy.AppTestBase;
import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.ApiException;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;
import de.quatanor.funnyjokes.legacy.share.ShareActivity;
import de.quatanor.funnyjokes.legacy.util.LegalLinks;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, from the language switch to deleting the account. */
public class SettingsJobTest extends AppTestBase {

    /**
     * Returns an empty string while the list has no adapter yet, so waitUntil can poll this before
     * the categories have loaded.
     */
    private static String firstRow(HomeActivity home) {
        ListView list = home.getListView();
        return list.getAdapter() == null ? "" : allText(list.getAdapter().getView(0, null, list));
    }

    /**
     * Reads a checkbox by id; used to compare the three stored toggles in one string.
     */
    private static boolean checked(SettingsActivity s, int id) {
        return ((CheckBox) s.findViewById(id)).isChecked();
    }

    @Test
    public void settingsSwitchLanguageKeepChoicesAndManageTheAccount() throws Exception {
        // The server reports build 5 while the app runs build 1, so the version line gains a
        // second line announcing the update.
        server.setting("buildNumber", "5");
        signIn("anna");
        ActivityController<HomeActivity> homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity englishHome = homeScreen.get();
        waitUntil(() -> firstRow(englishHome).startsWith("One-Liners"));
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity english = screen.get();
        // The update line only arrives after a request, so the wait is for the line break before
        // the whole text is compared.
        waitUntil(() -> text(english, R.id.version_text).contains("\n"));
        assertEquals("Version 1.0 (build 1)\nUpdate available: build 5", text(english, R.id.version_text));

        // German restarts the screen in German; the home list follows when it comes back.
        english.findViewById(R.id.lang_de).performClick();
        // The language button recreates the activity; a new instance in the controller is the sign
        // that the switch is done.
        waitUntil(() -> screen.get() != english);
        SettingsActivity settings = screen.get();
        assertEquals("Einstellungen", text(settings, R.id.toolbar_title));
        // Pausing and resuming home makes it recreate itself; the wait needs both a new instance
        // and the German name of the first category.
        homeScreen.pause().resume();
        waitUntil(() -> homeScreen.get() != englishHome && firstRow(homeScreen.get()).startsWith("Flachwitze"));

        // After these three clicks the next screen must show full text and widget checked and
        // notifications unchecked.
        settings.findViewById(R.id.full_text_checkbox).performClick();
        settings.findViewById(R.id.notifications_checkbox).performClick();
        settings.findViewById(R.id.widget_checkbox).performClick();
        Spinner category = settings.findViewById(R.id.widget_category_spinner);
        // The category spinner fills from the server in the current language with three entries;
        // position 1 must be stored as the German animal slug.
        waitUntil(() -> category.getAdapter() != null && category.getAdapter().getCount() == 3);
        category.setSelection(1);
        ((Spinner) settings.findViewById(R.id.widget_theme_spinner)).setSelection(3);
        ((EditText) settings.findViewById(R.id.share_subject_input)).setText("Ein Witz für dich");
        ((EditText) settings.findViewById(R.id.share_footer_input)).setText("Gesendet mit Funny Jokes");
        // The spinner choices and text fields are stored through their listeners, so the test
        // waits until the slug and theme are in LegacyPrefs before opening a new screen.
        waitUntil(() -> "tierwitze".equals(LegacyPrefs.getWidgetCategorySlug(app))
                && "sunset".equals(LegacyPrefs.getWidgetTheme(app)));

        // A new settings screen shows every choice kept.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Spinner categoryAgain = again.findViewById(R.id.widget_category_spinner);
        // The new screen also fills its category spinner from the server, so it is read only once
        // an adapter is set.
        waitUntil(() -> categoryAgain.getAdapter() != null);
        assertEquals("Tierwitze", categoryAgain.getSelectedItem());
        assertEquals(3, ((Spinner) again.findViewById(R.id.widget_theme_spinner)).getSelectedItemPosition());
        assertEquals("true false true", checked(again, R.id.full_text_checkbox) + " "
                + checked(again, R.id.notifications_checkbox) + " " + checked(again, R.id.widget_checkbox));
        assertEquals("Ein Witz für dich", text(again, R.id.share_subject_input));
        assertEquals("Gesendet mit Funny Jokes", text(again, R.id.share_footer_input));

        // Buttons and URLs are paired by index; each click must start a VIEW intent carrying the
        // matching link.
        int[] buttons = {R.id.privacy_button, R.id.terms_button, R.id.impressum_button, R.id.account_deletion_button};
        String[] urls = {LegalLinks.PRIVACY_POLICY_URL, LegalLinks.TERMS_URL, LegalLinks.IMPRESSUM_URL,
            LegalLinks.ACCOUNT_DELETION_URL};
        for (int i = 0; i < buttons.length; i++) {
            again.findViewById(buttons[i]).performClick();
            Intent view = shadowOf(again).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " " + urls[i], view.getAction() + " " + view.getDataString());
        }

        again.findViewById(R.id.export_data_button).performClick();
        // The export is built after a request, so the wait is for any started activity before it
        // is taken.
        waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
        Intent picker = shadowOf(again).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), picker.getComponent().getClassName());
        // The share screen carries the real send intent as an extra; its text is the account data
        // as JSON and must hold the account's email field.
        Intent export = picker.getParcelableExtra(ShareActivity.EXTRA_SHARE_INTENT);
        assertEquals(again.getString(R.string.export_my_data_subject), export.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(export.getStringExtra(Intent.EXTRA_TEXT).contains("\"email\":\"anna@example.com\""));

        again.findViewById(R.id.delete_account_button).performClick();
        // Confirming the dialog deletes the account: the screen finishes, a toast is shown and
        // home is started again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(again::isFinishing);
        assertEquals(again.getString(R.string.account_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertFalse(client().isLoggedIn());
        // Signing in with the old credentials must fail with the server's invalid-credentials
        // message, which shows the account is gone on the server and not only signed out locally.
        try {
            new LegacyApiClient(app).login("anna@example.com", "anna-pass-1");
            fail("the account still signs in");
        } catch (ApiException e) {
            assertEquals("Invalid email or password", e.getMessage());
        }
    }
}
