/*
 * Shows the app version and update message taken from the server config. loadNews puts the screen
 * into a loading state and fetches the config on a worker thread. It then posts the result through
 * the handler. Null config fields are treated like empty ones, the version line appears only when
 * one is present, and the message area falls back to the news_welcome text both for an empty
 * message and for a failed fetch.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;
import de.quatanor.funnyjokes.legacy.util.UiHelper;

public class NewsActivity extends LegacyBaseActivity {

    private LegacyApiClient apiClient;
    private final Handler handler = new Handler();
    private ProgressBar progressBar;
    private TextView versionText;
    private TextView messageText;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        UiHelper.applyModernWindowBackground(this);
        apiClient = LegacySession.client(this);

        progressBar = findViewById(R.id.news_progress);
        versionText = findViewById(R.id.news_version);
        messageText = findViewById(R.id.news_message);
        emptyText = findViewById(R.id.news_empty);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        loadNews();
    }

    private void loadNews() {
        // Everything except the progress bar is hidden first, so only the result of this load
        // decides what becomes visible.
        progressBar.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        versionText.setVisibility(View.GONE);

        new Thread(() -> {
            try {
                ProtoMessages.ConfigProtoMsg config = apiClient.getConfig();
                // Null and whitespace-only values both become "", so one length check covers both;
                // a version of "  " becomes "" and the version line stays hidden.
                String version = config.versionName == null ? "" : config.versionName.trim();
                String updateMessage = config.updateMessage == null ? "" : config.updateMessage.trim();

                handler.post(() -> {
                    progressBar.setVisibility(View.GONE);
                    if (version.length() > 0) {
                        versionText.setText(getString(R.string.news_version, version));
                        versionText.setVisibility(View.VISIBLE);
                    }
                    if (updateMessage.length() > 0) {
                        messageText.setText(updateMessage);
                        messageText.setVisibility(View.VISIBLE);
                    } else {
                        messageText.setText(R.string.news_welcome);
                        messageText.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                // On failure no error is shown; the version line stays hidden and the same welcome
                // text appears as for an empty message.
                handler.post(() -> {
                    progressBar.setVisibility(View.GONE);
                    messageText.setText(R.string.news_welcome);
                    messageText.setVisibility(View.VISIBLE);
                });
            }
        }).start();
    }
}
