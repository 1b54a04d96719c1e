/*
 * Edit form for the signed-in user's nickname, bio, birthday, gender, avatar and password. The
 * profile is loaded with getMe and written into the form by showProfile, and saving sends the
 * fields to updateProfile and redisplays the user the server returns. For the avatar, the user
 * picks an image from a chooser, onActivityResult passes its URI on, and a worker thread crops it
 * to JPEG, uploads it and then reloads the profile. Every network call runs on its own thread, and
 * its result reaches the views through the handler. Gender spinner positions map to genderValues
 * by index.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.model.User;
import de.quatanor.funnyjokes.legacy.util.AvatarCropper;
import de.quatanor.funnyjokes.legacy.util.AvatarHelper;
import de.quatanor.funnyjokes.legacy.util.ImagePickHelper;
import de.quatanor.funnyjokes.legacy.util.UiHelper;

public class ProfileActivity extends LegacyBaseActivity {

    /**
     * Request code for the image chooser, checked in onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGE = 1001;

    private LegacyApiClient apiClient;
    private final Handler handler = new Handler();

    private ImageView avatarImage;
    private TextView emailText;
    private EditText nicknameInput;
    private EditText bioInput;
    private EditText birthdayInput;
    private Spinner genderSpinner;
    /**
     * Gender codes sent to and read from the server; entry i belongs to spinner label i.
     */
    private String[] genderValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        UiHelper.applyModernWindowBackground(this);
        apiClient = LegacySession.client(this);

        avatarImage = findViewById(R.id.avatar_image);
        emailText = findViewById(R.id.email_text);
        nicknameInput = findViewById(R.id.nickname_input);
        bioInput = findViewById(R.id.bio_input);
        birthdayInput = findViewById(R.id.birthday_input);
        genderSpinner = findViewById(R.id.gender_spinner);

        genderValues = getResources().getStringArray(R.array.gender_values);
        // Labels are fixed in this order, so gender_values must list its codes in the same order
        // and hold at least four, because saveProfile indexes it with spinner positions 0 to 3.
        String[] labels = new String[]{
                getString(R.string.gender_anonymous),
                getString(R.string.gender_male),
                getString(R.string.gender_female),
                getString(R.string.gender_diverse)
        };

        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        avatarImage.setOnClickListener(v -> pickAvatarImage());
        findViewById(R.id.save_button).setOnClickListener(v -> saveProfile());
        findViewById(R.id.change_password_button).setOnClickListener(v -> changePassword());

        loadProfile();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data is ignored silently; a toast appears only when
        // no URI can be taken from the returned data.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri uri = ImagePickHelper.uriFromResult(data);
            if (uri == null) {
                UiHelper.toast(this, getString(R.string.error_generic));
                return;
            }
            uploadPickedImage(uri);
        }
    }

    private void loadProfile() {
        new Thread(() -> {
            try {
                final User user = User.fromProto(apiClient.getMe());
                handler.post(() -> showProfile(user));
            } catch (Exception e) {
                handler.post(() -> UiHelper.toast(ProfileActivity.this, getString(R.string.error_generic)));
            }
        }).start();
    }

    /**
     * Null nickname, bio and birthday show as empty fields, and the gender code is mapped back to
     * a spinner position.
     */
    private void showProfile(User user) {
        emailText.setText(user.email);
        nicknameInput.setText(user.nickname != null ? user.nickname : "");
        bioInput.setText(user.bio != null ? user.bio : "");
        birthdayInput.setText(user.birthday != null ? user.birthday : "");
        genderSpinner.setSelection(indexForGender(user.gender));
        // No click callback is passed to AvatarHelper.load here, and the picker listener is set
        // again afterwards, so tapping the avatar on this screen opens the image picker.
        AvatarHelper.load(apiClient, avatarImage, user.avatarPath, user.id, null);
        avatarImage.setOnClickListener(v -> pickAvatarImage());
    }

    private void pickAvatarImage() {
        Intent chooser = Intent.createChooser(ImagePickHelper.createPickImageIntent(),
                getString(R.string.upload_avatar));
        startActivityForResult(chooser, REQUEST_PICK_IMAGE);
    }

    /**
     * Linear search over genderValues; a null code or one not found in the array falls back to
     * position 0, the anonymous label.
     */
    private int indexForGender(String gender) {
        if (gender == null) {
            return 0;
        }
        for (int i = 0; i < genderValues.length; i++) {
            if (genderValues[i].equals(gender)) {
                return i;
            }
        }
        return 0;
    }

    private void saveProfile() {
        final String nickname = nicknameInput.getText().toString().trim();
        final String bio = bioInput.getText().toString().trim();
        final String birthday = birthdayInput.getText().toString().trim();
        // The spinner position is used directly as the array index, relying on labels and
        // genderValues sharing one order.
        final String gender = genderValues[genderSpinner.getSelectedItemPosition()];

        new Thread(() -> {
            try {
                // Empty fields are sent as empty strings; the user returned by the server is
                // redisplayed, so the form shows what was actually stored.
                final User user = User.fromProto(apiClient.updateProfile(nickname, bio, birthday, gender));
                handler.post(() -> {
                    showProfile(user);
                    // The text of R.string.save serves as the confirmation toast.
                    UiHelper.toast(ProfileActivity.this, getString(R.string.save));
                });
            } catch (Exception e) {
                handler.post(() -> UiHelper.toast(ProfileActivity.this, getString(R.string.error_generic)));
            }
        }).start();
    }

    private void uploadPickedImage(Uri imageUri) {
        new Thread(() -> {
            try {
                // The picked image is turned into JPEG bytes and uploaded with a fixed MIME type
                // and file name; on success the profile is fetched again to get the new avatar
                // path instead of reading it from the upload.
                byte[] bytes = AvatarCropper.cropAvatarJpeg(ProfileActivity.this, imageUri);
                apiClient.uploadAvatar(bytes, "image/jpeg", "avatar.jpg");
                handler.post(() -> {
                    loadProfile();
                    UiHelper.toast(ProfileActivity.this, getString(R.string.upload_avatar));
                });
            } catch (Exception e) {
                handler.post(() -> UiHelper.toast(ProfileActivity.this, getString(R.string.error_generic)));
            }
        }).start();
    }

    /**
     * The password fields are looked up on each call, and their checks run in order: an empty
     * current or new password gives a generic error, a new one shorter than 8 characters gives
     * password_too_short, and a confirmation that differs gives passwords_no_match. For example
     * "abc" with a confirmation "abd" reports too short, not mismatch.
     */
    private void changePassword() {
        final EditText currentPasswordInput = findViewById(R.id.current_password_input);
        final EditText newPasswordInput = findViewById(R.id.new_password_input);
        final EditText confirmPasswordInput = findViewById(R.id.confirm_password_input);

        final String currentPassword = currentPasswordInput.getText().toString();
        final String newPassword = newPasswordInput.getText().toString();
        final String confirmPassword = confirmPasswordInput.getText().toString();

        if (currentPassword.length() == 0 || newPassword.length() == 0) {
            UiHelper.toast(this, getString(R.string.error_generic));
            return;
        }
        if (newPassword.length() < 8) {
            UiHelper.toast(this, getString(R.string.password_too_short));
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            UiHelper.toast(this, getString(R.string.passwords_no_match));
            return;
        }

        new Thread(() -> {
            try {
                apiClient.changePassword(currentPassword, newPassword);
                handler.post(() -> {
                    // The fields are cleared only after success, so on failure the user can
                    // correct them and try again.
                    currentPasswordInput.setText("");
                    newPasswordInput.setText("");
                    confirmPasswordInput.setText("");
                    UiHelper.toast(ProfileActivity.this, getString(R.string.password_changed));
                });
            } catch (final Exception e) {
                handler.post(() -> {
                    String msg = e.getMessage();
                    // The exception message is checked without regard to case for "incorrect" to
                    // show the wrong-current-password text; a null message or any other one gives
                    // the generic error.
                    if (msg != null && msg.toLowerCase().contains("incorrect")) {
                        UiHelper.toast(ProfileActivity.this, getString(R.string.wrong_current_password));
                    } else {
                        UiHelper.toast(ProfileActivity.this, getString(R.string.error_generic));
                    }
                });
            }
        }).start();
    }
}
