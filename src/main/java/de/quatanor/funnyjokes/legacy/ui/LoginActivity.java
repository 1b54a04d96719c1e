/*
 * Signs a user in with email and password on a worker thread, saves the returned token, caches the
 * user, then either reports RESULT_OK to the caller or opens HomeActivity. Registration is handed
 * to RegisterActivity through startActivityForResult. A successful registration takes the same
 * exit as a login, and any other result may carry an email to prefill the form. Worker threads
 * reach the views only through the handler, which posts back to the main thread. returnOnSuccess
 * is read once in onCreate, picks the exit path in onAuthSuccess and is forwarded to
 * RegisterActivity.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.ApiException;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;
import de.quatanor.funnyjokes.legacy.util.UiHelper;

public class LoginActivity extends LegacyBaseActivity {

    /**
     * Intent extra key; when true, success finishes with RESULT_OK instead of starting
     * HomeActivity.
     */
    public static final String EXTRA_RETURN_ON_SUCCESS = "return_on_success";

    /**
     * Request code that onActivityResult checks to recognise the registration result.
     */
    private static final int REQUEST_REGISTER = 1;

    private EditText emailInput;
    private EditText passwordInput;
    private TextView statusText;
    private Button loginButton;
    private Button registerButton;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted from worker
     * threads run where views may be touched.
     */
    private final Handler handler = new Handler();
    private boolean returnOnSuccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        UiHelper.applyModernWindowBackground(this);
        emailInput = findViewById(R.id.email_input);
        passwordInput = findViewById(R.id.password_input);
        statusText = findViewById(R.id.status_text);
        loginButton = findViewById(R.id.login_button);
        registerButton = findViewById(R.id.register_button);
        Button skipButton = findViewById(R.id.skip_button);

        // Defaults to false, so a plain launch goes home after success. In return mode the skip
        // button is hidden, since openHome would finish without setting a result.
        returnOnSuccess = getIntent().getBooleanExtra(EXTRA_RETURN_ON_SUCCESS, false);
        if (returnOnSuccess) {
            skipButton.setVisibility(View.GONE);
        }

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        loginButton.setOnClickListener(v -> performLogin());
        registerButton.setOnClickListener(v -> openRegister());
        skipButton.setOnClickListener(v -> openHome());
    }

    /**
     * Hands over the trimmed email typed so far and the return mode, so a registration that
     * succeeds can end the way a login would.
     */
    private void openRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("email", emailInput.getText().toString().trim());
        intent.putExtra(EXTRA_RETURN_ON_SUCCESS, returnOnSuccess);
        startActivityForResult(intent, REQUEST_REGISTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK counts as signed in; any other result is checked for an "email" extra,
        // and if one is present it fills the form and moves focus to the password field.
        if (requestCode == REQUEST_REGISTER) {
            if (resultCode == RESULT_OK) {
                onAuthSuccess();
            } else if (data != null) {
                String prefill = data.getStringExtra("email");
                if (prefill != null) {
                    emailInput.setText(prefill);
                    passwordInput.requestFocus();
                }
            }
        }
    }

    private void performLogin() {
        // The email is trimmed but the password is sent exactly as typed, so spaces around a
        // password are kept.
        final String email = emailInput.getText().toString().trim();
        final String password = passwordInput.getText().toString();
        // Both buttons are disabled before the thread starts, so a second tap cannot start a
        // parallel login.
        setBusy(true, getString(R.string.loading));

        new Thread(() -> {
            try {
                ProtoMessages.AuthResponseProtoMsg result = LegacySession.client(LoginActivity.this).login(email, password);
                // Runs only if login returned normally; the token is read back from the same
                // client and saved before the user is cached and before the success callback is
                // posted.
                LegacySession.saveToken(LoginActivity.this, LegacySession.client(LoginActivity.this).getAuthToken());
                LegacySession.cacheUserFromAuth(result);
                handler.post(LoginActivity.this::onAuthSuccess);
            } catch (ApiException e) {
                showError(e.getMessage());
            } catch (Exception e) {
                showError(getString(R.string.error_generic));
            }
        }).start();
    }

    /**
     * Shared by login and registration; on success the buttons stay disabled because the activity
     * finishes either way.
     */
    private void onAuthSuccess() {
        if (returnOnSuccess) {
            setResult(RESULT_OK);
            finish();
        } else {
            openHome();
        }
    }

    private void setBusy(boolean busy, String status) {
        loginButton.setEnabled(!busy);
        registerButton.setEnabled(!busy);
        showStatus(status);
    }

    private void showError(String message) {
        handler.post(() -> setBusy(false, message));
    }

    /**
     * A null or empty message hides the status view and clears its text instead of leaving an
     * empty line visible.
     */
    private void showStatus(String message) {
        if (message == null || message.length() == 0) {
            statusText.setVisibility(View.GONE);
            statusText.setText("");
        } else {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(message);
        }
    }

    /**
     * Finishing here means Back from HomeActivity does not return to the login form.
     */
    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
