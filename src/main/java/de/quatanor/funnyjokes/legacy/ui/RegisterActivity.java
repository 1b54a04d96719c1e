/*
 * Runs the registration screen. It checks consent, password length and the confirmation field,
 * then registers on a background thread, stores the returned token and caches the user, and
 * finishes on the main thread. On success it either returns RESULT_OK to the caller when
 * EXTRA_RETURN_ON_SUCCESS is set, or opens HomeActivity. The back button and login link instead
 * hand the typed email back with RESULT_CANCELED. Worker-thread results reach the views only
 * through the handler, and setBusy disables both buttons while a request runs.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.ApiException;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;
import de.quatanor.funnyjokes.legacy.util.LegalLinks;
import de.quatanor.funnyjokes.legacy.util.UiHelper;

public class RegisterActivity extends LegacyBaseActivity {
    /**
     * Read in onCreate to prefill the email field, and written into the result intent by
     * returnToLogin so the caller gets the address back.
     */
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_RETURN_ON_SUCCESS = "return_on_success";

    /**
     * Built along with the activity on the main thread, so runnables posted from the worker thread
     * run where views may be touched.
     */
    private final Handler handler = new Handler();
    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private CheckBox legalCheckbox;
    private TextView statusText;
    private Button registerButton;
    private Button loginLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        UiHelper.applyModernWindowBackground(this);
        emailInput = findViewById(R.id.email_input);
        passwordInput = findViewById(R.id.password_input);
        confirmPasswordInput = findViewById(R.id.confirm_password_input);
        legalCheckbox = findViewById(R.id.legal_checkbox);
        TextView legalText = findViewById(R.id.legal_text);
        statusText = findViewById(R.id.status_text);
        registerButton = findViewById(R.id.register_button);
        loginLink = findViewById(R.id.login_link);

        String emailExtra = getIntent().getStringExtra(EXTRA_EMAIL);
        // A missing or empty extra leaves the email field as laid out.
        if (emailExtra != null && emailExtra.length() > 0) {
            emailInput.setText(emailExtra);
        }

        LegalLinks.bindRegistrationConsentText(this, legalText);
        // Tapping the consent text toggles the checkbox, so the label works as part of it.
        legalText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                legalCheckbox.toggle();
            }
        });
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToLogin();
            }
        });
        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToLogin();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performRegister();
            }
        });
    }

    private void returnToLogin() {
        Intent data = new Intent();
        // The email is trimmed here just as in performRegister. The result is canceled even though
        // an address is returned, so callers must read the extra rather than rely on the result
        // code.
        data.putExtra(EXTRA_EMAIL, emailInput.getText().toString().trim());
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    private void performRegister() {
        final String email = emailInput.getText().toString().trim();
        final String password = passwordInput.getText().toString();
        String confirm = confirmPasswordInput.getText().toString();
        // Checks run in this order and stop at the first failure, so with consent unchecked and a
        // 7-character password only the consent message shows. The password is not trimmed:
        // "1234567 " has 8 characters and passes.
        if (!legalCheckbox.isChecked()) {
            showStatus(getString(R.string.registration_legal_required));
            return;
        }
        if (password.length() < 8) {
            showStatus(getString(R.string.password_too_short));
            return;
        }
        if (!password.equals(confirm)) {
            showStatus(getString(R.string.passwords_no_match));
            return;
        }
        // Disabling both buttons here keeps a second tap from starting a parallel registration
        // while the worker runs.
        setBusy(true, getString(R.string.loading));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ProtoMessages.AuthResponseProtoMsg resp = LegacySession.client(RegisterActivity.this).register(email, password);
                    // The token is read back from the shared client after register returns, so it
                    // is the one that call left on the client.
                    LegacySession.saveToken(RegisterActivity.this, LegacySession.client(RegisterActivity.this).getAuthToken());
                    LegacySession.cacheUserFromAuth(resp);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onRegisterSuccess();
                        }
                    });
                } catch (ApiException ex) {
                    // ApiException messages are shown as they stand, and any other failure falls
                    // back to the generic text. Both paths go through showError, which re-enables
                    // the buttons on the main thread.
                    showError(ex.getMessage());
                } catch (Exception ex) {
                    showError(getString(R.string.error_generic));
                }
            }
        }).start();
    }

    private void onRegisterSuccess() {
        // The flag defaults to false, so callers that don't set it land on HomeActivity.
        if (getIntent().getBooleanExtra(EXTRA_RETURN_ON_SUCCESS, false)) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    private void setBusy(boolean busy, String status) {
        registerButton.setEnabled(!busy);
        loginLink.setEnabled(!busy);
        showStatus(status);
    }

    private void showError(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setBusy(false, message);
            }
        });
    }

    private void showStatus(String text) {
        // A null message, which ex.getMessage() can give, hides the line rather than showing an
        // empty row.
        if (text == null || text.length() == 0) {
            statusText.setVisibility(View.GONE);
            statusText.setText("");
            return;
        }
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(text);
    }
}
