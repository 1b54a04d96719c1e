/*
 * Sends a trimmed feedback message on a background thread, then closes the screen with a toast on
 * success. Validation and progress messages go to the status text. Errors return to the main
 * thread through the Handler, with the ApiException message for API errors and a generic failure
 * string otherwise.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.ApiException;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.util.UiHelper;

/**
 * Simple feedback form.
 */
public class FeedbackActivity extends LegacyBaseActivity {
    /**
     * Created during construction on the main thread, so posted runnables can update the views.
     */
    private final Handler handler = new Handler();
    private EditText feedbackInput;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        UiHelper.applyModernWindowBackground(this);
        feedbackInput = (EditText) findViewById(R.id.feedback_input);
        statusText = (TextView) findViewById(R.id.status_text);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }

    private void submitFeedback() {
        // Trimming makes whitespace-only input count as empty, which shows the required-field
        // message and sends nothing.
        final String message = feedbackInput.getText().toString().trim();
        if (message.length() == 0) {
            statusText.setText(R.string.feedback_required);
            return;
        }

        // The loading text stays until success closes the screen or showError replaces it.
        statusText.setText(R.string.loading);
        new Thread(new Runnable() {
            public void run() {
                try {
                    LegacySession.client(FeedbackActivity.this).submitFeedback(message);
                    handler.post(new Runnable() {
                        public void run() {
                            UiHelper.toast(FeedbackActivity.this, getString(R.string.feedback_submitted));
                            finish();
                        }
                    });
                } catch (ApiException e) {
                    // API errors show the exception's own message; any other failure shows the
                    // feedback_failed string.
                    showError(e.getMessage());
                } catch (Exception e) {
                    showError(getString(R.string.feedback_failed));
                }
            }
        }).start();
    }

    /**
     * Callable from the background thread because the text update is posted to the main thread.
     */
    private void showError(final String message) {
        handler.post(new Runnable() {
            public void run() {
                statusText.setText(message);
            }
        });
    }
}
