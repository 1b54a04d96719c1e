/*
 * Shows the signed-in user's name, email, gender and age line, and avatar, with menu rows to edit
 * the profile, view the public profile, open the feed, open settings or sign out. The profile
 * comes from getMe on a worker thread and is handed to showProfile through the handler.
 * showProfile also stores the user id that the view-profile row needs. A load starts in onCreate
 * and again in every onResume while the client is logged in, so a first launch can start two
 * loads. Signing out calls logout, clears the saved token and returns to HomeActivity.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.model.User;
import de.quatanor.funnyjokes.legacy.util.AvatarHelper;
import de.quatanor.funnyjokes.legacy.util.GenderAgeFormatter;
import de.quatanor.funnyjokes.legacy.util.GeneratedAvatar;
import de.quatanor.funnyjokes.legacy.util.UiHelper;

public class MyProfileActivity extends LegacyBaseActivity {

    private LegacyApiClient apiClient;
    private final Handler handler = new Handler();

    private ImageView avatarImage;
    private TextView nameText;
    private TextView genderAgeText;
    private TextView emailText;
    /**
     * Stays 0 until the first profile arrives; the view-profile row ignores taps while it is not
     * positive.
     */
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        UiHelper.applyModernWindowBackground(this);
        apiClient = LegacySession.client(this);

        avatarImage = findViewById(R.id.avatar_image);
        nameText = findViewById(R.id.name_text);
        genderAgeText = findViewById(R.id.gender_age_text);
        emailText = findViewById(R.id.email_text);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        setupMenuRow(R.id.menu_edit_profile, R.string.edit_profile, v ->
                startActivity(new Intent(this, ProfileActivity.class)));

        setupMenuRow(R.id.menu_view_profile, R.string.view_profile, v -> {
            if (userId > 0) {
                UserProfileActivity.open(this, userId);
            }
        });

        setupMenuRow(R.id.menu_follow_feed, R.string.feed, v -> {
            Intent feed = new Intent(this, FavoritesActivity.class);
            // The feed row opens FavoritesActivity with MODE_FEED.
            feed.putExtra(FavoritesActivity.EXTRA_MODE, FavoritesActivity.MODE_FEED);
            startActivity(feed);
        });

        setupMenuRow(R.id.menu_settings, R.string.settings_title, v ->
                startActivity(new Intent(this, SettingsActivity.class)));

        findViewById(R.id.menu_sign_out).setOnClickListener(v -> signOut());

        loadProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume shows edits made in ProfileActivity once the user comes back;
        // it is skipped when the client reports no login.
        if (apiClient != null && apiClient.isLoggedIn()) {
            loadProfile();
        }
    }

    /**
     * Each row is a layout containing a view with id menu_title; the title is set on that child
     * and the click listener on the whole row.
     */
    private void setupMenuRow(int viewId, int titleRes, View.OnClickListener listener) {
        View row = findViewById(viewId);
        TextView title = row.findViewById(R.id.menu_title);
        title.setText(titleRes);
        row.setOnClickListener(listener);
    }

    /**
     * Any failure, from the network call or from User.fromProto, only shows a generic toast, and
     * the views keep whatever they showed before.
     */
    private void loadProfile() {
        new Thread(() -> {
            try {
                final User user = User.fromProto(apiClient.getMe());
                handler.post(() -> showProfile(user));
            } catch (Exception e) {
                handler.post(() -> UiHelper.toast(MyProfileActivity.this, getString(R.string.error_generic)));
            }
        }).start();
    }

    private void showProfile(final User user) {
        userId = user.id;
        nameText.setText(user.getDisplayName(this));
        emailText.setText(user.email);

        // A null result hides the line entirely rather than leaving an empty text view.
        String meta = GenderAgeFormatter.format(this, user.gender, user.birthday);
        if (meta != null) {
            genderAgeText.setText(meta);
            genderAgeText.setVisibility(View.VISIBLE);
        } else {
            genderAgeText.setVisibility(View.GONE);
        }

        // Tapping the avatar zooms the server image when avatarPath is non-empty; otherwise it
        // zooms a GeneratedAvatar built from the user id.
        AvatarHelper.load(apiClient, avatarImage, user.avatarPath, user.id, () -> {
            if (user.avatarPath != null && user.avatarPath.length() > 0) {
                AvatarZoomDialog.show(MyProfileActivity.this, apiClient.avatarUrl(user.avatarPath));
            } else {
                AvatarZoomDialog.show(
                        MyProfileActivity.this,
                        GeneratedAvatar.create(user.id)
                );
            }
        });
    }

    /**
     * A failing logout call is swallowed, so the local token is still cleared and the user is
     * still sent to HomeActivity, for example when offline.
     */
    private void signOut() {
        new Thread(() -> {
            try {
                apiClient.logout();
            } catch (Exception ignored) {
            }
            LegacySession.clearToken(MyProfileActivity.this);
            handler.post(() -> {
                startActivity(new Intent(MyProfileActivity.this, HomeActivity.class));
                finish();
            });
        }).start();
    }
}
