/*
 * Walks one account through registering, signing out from the profile, signing in again and
 * skipping login. At each step it checks the screen's validation messages and the screen started
 * next. restartedClient() wipes LegacySession's static state by reflection, so a fresh client has
 * only stored data to go on. This shows that sign-in survives an app restart and that sign-out
 * does not.
 */
package de.quatanor.funnyjokes.legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.ApiException;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.api.SecureTokenStorage;

import java.lang.reflect.Field;

import org.junit.Test;

/** Register, sign in, skip, sign out; the encrypted token survives a restart. */
public class AccountJobTest extends JobSteps {

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** As after a restart of the app: LegacySession's statics are gone, a new client loads the token. */
    private LegacyApiClient restartedClient() throws Exception {
        // Both names must match LegacySession's static fields exactly, or getDeclaredField throws.
        for (String name : new String[] {"client", "appContext"}) {
            Field field = LegacySession.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        LegacySession.cacheUserId(0);
        return client();
    }

    @Test
    public void registerSignOutSignInSkipAndTokenSurvivesRestart() throws Exception {
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.email_input, "dora@example.com");
        login.findViewById(R.id.register_button).performClick();
        // The email typed on the login screen reaches registration through the started intent.
        RegisterActivity register = launch(RegisterActivity.class, shadowOf(login).getNextStartedActivity());
        assertEquals("dora@example.com", text(register, R.id.email_input));

        type(register, R.id.password_input, "dora-pass-1");
        type(register, R.id.confirm_password_input, "dora-pass-1");
        register.findViewById(R.id.register_button).performClick();
        // The legal checkbox is checked before the password rules: valid matching passwords still
        // fail while it is unticked.
        assertEquals(register.getString(R.string.registration_legal_required), text(register, R.id.status_text));
        ((CheckBox) register.findViewById(R.id.legal_checkbox)).setChecked(true);
        // Seven characters are rejected as too short.
        type(register, R.id.password_input, "dora-pw");
        type(register, R.id.confirm_password_input, "dora-pw");
        register.findViewById(R.id.register_button).performClick();
        assertEquals(register.getString(R.string.password_too_short), text(register, R.id.status_text));
        type(register, R.id.password_input, "dora-pass-1");
        type(register, R.id.confirm_password_input, "dora-pass-2");
        register.findViewById(R.id.register_button).performClick();
        assertEquals(register.getString(R.string.passwords_no_match), text(register, R.id.status_text));
        type(register, R.id.confirm_password_input, "dora-pass-1");
        register.findViewById(R.id.register_button).performClick();
        // Registration goes to the server, so the test waits for the screen to finish.
        waitUntil(register::isFinishing);
        assertEquals(HomeActivity.class.getName(), startedClass(register));
        assertTrue(client().exportMyData().contains("\"email\":\"dora@example.com\""));

        // The token is kept encrypted, and a restarted app is still signed in with it.
        String token = client().getAuthToken();
        String stored = app.getSharedPreferences("funnyjokes_legacy", Context.MODE_PRIVATE).getString("auth_token_enc", "");
        // Empty means nothing was stored; containing the token means it was stored in the clear.
        assertFalse(stored.isEmpty() || stored.contains(token));
        LegacyApiClient restarted = restartedClient();
        assertTrue(restarted.isLoggedIn());
        assertTrue(restarted.exportMyData().contains("\"email\":\"dora@example.com\""));

        MyProfileActivity me = launch(MyProfileActivity.class, null);
        me.findViewById(R.id.menu_sign_out).performClick();
        waitUntil(me::isFinishing);
        assertEquals(HomeActivity.class.getName(), startedClass(me));
        // Sign-out removes the token from device storage, not just from the running client.
        assertNull(SecureTokenStorage.load(app));
        assertFalse(restartedClient().isLoggedIn());
        try {
            // An instance initializer in an anonymous subclass puts the old token on a fresh
            // client; after sign-out the server answers 401.
            new LegacyApiClient(app) {{ setAuthToken(token); }}.exportMyData();
            throw new AssertionError("the old token still works");
        } catch (ApiException expected) {
            assertEquals(401, expected.getStatusCode());
        }

        LoginActivity again = launch(LoginActivity.class, null);
        type(again, R.id.email_input, "dora@example.com");
        type(again, R.id.password_input, "dora-pass-2");
        again.findViewById(R.id.login_button).performClick();
        // A wrong password keeps the screen open and shows the server's message.
        waitUntil(() -> text(again, R.id.status_text).equals("Invalid email or password"));
        type(again, R.id.password_input, "dora-pass-1");
        again.findViewById(R.id.login_button).performClick();
        waitUntil(again::isFinishing);
        assertEquals(HomeActivity.class.getName(), startedClass(again));
        assertTrue(restartedClient().exportMyData().contains("\"email\":\"dora@example.com\""));

        LoginActivity skip = launch(LoginActivity.class, null);
        skip.findViewById(R.id.skip_button).performClick();
        // Skipping needs no request, so the screen is finishing right after the click without a
        // wait.
        assertTrue(skip.isFinishing());
        assertEquals(HomeActivity.class.getName(), startedClass(skip));
    }
}
