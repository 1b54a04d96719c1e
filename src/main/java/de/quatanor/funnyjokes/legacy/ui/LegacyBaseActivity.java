/*
 * Base for plain activities: wraps the base context through LocaleHelper, applies the toolbar
 * icons after every setContentView, and provides ensureLoggedIn. That method runs the action at
 * once when the session client is logged in, or otherwise holds it until the login screen returns
 * RESULT_OK under REQUEST_LOGIN.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.util.LocaleHelper;
import de.quatanor.funnyjokes.legacy.util.UiHelper;

public abstract class LegacyBaseActivity extends Activity {
    public static final int REQUEST_LOGIN = 4100;

    private Runnable pendingLoginAction;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        UiHelper.applyStandardToolbarIcons(this);
    }

    public void ensureLoggedIn(Runnable action) {
        if (LegacySession.client(this).isLoggedIn()) {
            action.run();
            return;
        }
        // A newer request replaces an older pending action, and a cancelled login leaves the
        // action stored but never run.
        pendingLoginAction = action;
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("return_on_success", true);
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && pendingLoginAction != null) {
            // The action is cleared before it runs, so it runs once.
            Runnable action = pendingLoginAction;
            pendingLoginAction = null;
            action.run();
        }
    }
}
