/*
 * Checks the signed-in user's profile hub and profile editor against the server. The hub test
 * reads the shown profile, follows each row to the screen it starts and ends by signing out. The
 * editor test saves profile fields, uploads a picked image as the avatar, and takes the password
 * change through its error cases to a success that the next login confirms. tapRow ties each hub
 * row to the intent it starts.
 */
package de.quatanor.funnyjokes.legacy.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import de.quatanor.funnyjokes.legacy.AppTestBase;
import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.api.SecureTokenStorage;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.Period;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The profile hub and the edit screen with avatar upload and password change. */
public class ProfileJobTest extends AppTestBase {

    /**
     * Returns the intent the click started, taken from Robolectric's record of started activities.
     */
    private static Intent tapRow(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void hubShowsTheProfileAndItsRowsOpenTheirScreens() throws Exception {
        signIn("anna");
        int annaId = LegacySession.getCachedUserId();
        MyProfileActivity hub = launch(MyProfileActivity.class, null);
        waitUntil(() -> "Anna".equals(text(hub, R.id.name_text)));
        assertEquals("anna@example.com", text(hub, R.id.email_text));
        // The age is computed from the stored birthday, so the assertion holds on any day; a
        // birthday not yet reached this year counts one year less.
        int age = Period.between(LocalDate.parse("1990-04-12"), LocalDate.now()).getYears();
        assertEquals(hub.getString(R.string.gender_female) + ", " + age, text(hub, R.id.gender_age_text));
        assertNotNull(((ImageView) hub.findViewById(R.id.avatar_image)).getDrawable());

        assertEquals(ProfileActivity.class.getName(),
                tapRow(hub, R.id.menu_edit_profile).getComponent().getClassName());
        Intent view = tapRow(hub, R.id.menu_view_profile);
        // The view-profile row passes the signed-in user's own id.
        assertEquals(annaId, view.getIntExtra(UserProfileActivity.EXTRA_USER_ID, 0));
        UserProfileActivity profile = launch(UserProfileActivity.class, view);
        // The bio text appearing anywhere in the window marks the public profile as loaded.
        waitUntil(() -> allText(profile.getWindow().getDecorView()).contains("Sammelt Flachwitze"));

        // Anna follows Clara, so the feed lists Clara's jokes.
        FavoritesActivity feed = launch(FavoritesActivity.class, tapRow(hub, R.id.menu_follow_feed));
        assertEquals(hub.getString(R.string.feed), text(feed, R.id.title_text));
        ListView list = feed.getListView();
        // Six feed entries are expected, the first naming the followed user.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        assertTrue(allText(list.getAdapter().getView(0, null, list)).contains("Clara"));

        assertEquals(SettingsActivity.class.getName(),
                tapRow(hub, R.id.menu_settings).getComponent().getClassName());

        // Signing out must finish the hub, start Home, log the client out and leave no stored
        // token.
        hub.findViewById(R.id.menu_sign_out).performClick();
        ShadowActivity shadow = shadowOf(hub);
        waitUntil(() -> hub.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertFalse(client().isLoggedIn());
        assertEquals(null, SecureTokenStorage.load(app));
    }

    @Test
    public void editProfileAvatarAndPassword() throws Exception {
        signIn("ben");
        ProfileActivity edit = launch(ProfileActivity.class, null);
        EditText nickname = edit.findViewById(R.id.nickname_input);
        // The form is filled from the server before anything is edited.
        waitUntil(() -> "Ben".equals(nickname.getText().toString()));

        // A birthday the server cannot read is refused; the typed text stays.
        ((EditText) edit.findViewById(R.id.birthday_input)).setText("1.6.85");
        edit.findViewById(R.id.save_button).performClick();
        // The refusal shows as an error_generic toast.
        waitUntil(() -> edit.getString(R.string.error_generic).equals(ShadowToast.getTextOfLatestToast()));

        // Leading and trailing spaces are trimmed on save, and the trimmed text is written back
        // into the field.
        nickname.setText("  Benny ");
        ((EditText) edit.findViewById(R.id.bio_input)).setText("Dad jokes only.");
        ((EditText) edit.findViewById(R.id.birthday_input)).setText("1985-06-01");
        ((Spinner) edit.findViewById(R.id.gender_spinner)).setSelection(3);
        // Gender spinner position 3 is saved on the server as diverse, as the joined check below
        // shows.
        edit.findViewById(R.id.save_button).performClick();
        // Success shows as a toast with the save label's text.
        waitUntil(() -> edit.getString(R.string.save).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Benny", nickname.getText().toString());
        ProtoMessages.UserProtoMsg me = client().getMe();
        assertEquals("Benny|Dad jokes only.|1985-06-01|diverse", me.nickname + "|" + me.bio + "|" + me.birthday
                + "|" + me.gender);

        // Avatar: pick an 800x600 PNG; the server gets its centre square as a 512x512 JPEG.
        Bitmap picked = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView avatar = edit.findViewById(R.id.avatar_image);
        avatar.performClick();
        // The avatar tap starts a chooser that wraps the GET_CONTENT request for images.
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
        // The result goes to the chooser intent, the one actually started, with a file URI to the
        // saved PNG.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // An avatar path on the server means the upload has finished.
        waitUntil(() -> !client().getMe().avatarPath.isEmpty());
        String url = client().avatarUrl(client().getMe().avatarPath);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        byte[] jpeg;
        try (InputStream in = conn.getInputStream()) {
            assertEquals("image/jpeg", conn.getContentType());
            jpeg = in.readAllBytes();
        }
        // FF D8 is the JPEG start-of-image marker, checked along with the content type.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, new byte[] {jpeg[0], jpeg[1]});
        Bitmap uploaded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 800x600 source comes back square at 512x512, so it was cropped as well as scaled.
        assertEquals("512x512", uploaded.getWidth() + "x" + uploaded.getHeight());
        // The screen then loads the new avatar from its server URL and tags the view with that
        // URL; a 512 px wide bitmap shows the uploaded image is the one on screen.
        waitUntil(() -> url.equals(avatar.getTag()) && avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 512);

        // Password: each mistake gets its own message; the right one works for the next sign-in.
        EditText current = edit.findViewById(R.id.current_password_input);
        EditText fresh = edit.findViewById(R.id.new_password_input);
        EditText confirm = edit.findViewById(R.id.confirm_password_input);
        // Each case is current, new and confirm password followed by the toast it must produce;
        // the cases run in order, and the last one changes the password.
        String[][] cases = {
            {"", "", "", edit.getString(R.string.error_generic)},
            {"ben-pass-1", "short", "short", edit.getString(R.string.password_too_short)},
            {"ben-pass-1", "new-pass-22", "new-pass-23", edit.getString(R.string.passwords_no_match)},
            {"not-my-pass", "new-pass-22", "new-pass-22", edit.getString(R.string.wrong_current_password)},
            {"ben-pass-1", "new-pass-22", "new-pass-22", edit.getString(R.string.password_changed)},
        };
        for (String[] c : cases) {
            // Resetting toasts each round makes the wait match only this case's message.
            ShadowToast.reset();
            current.setText(c[0]);
            fresh.setText(c[1]);
            confirm.setText(c[2]);
            edit.findViewById(R.id.change_password_button).performClick();
            waitUntil(() -> c[3].equals(ShadowToast.getTextOfLatestToast()));
        }
        // After the successful change the current-password field is cleared.
        assertEquals("", current.getText().toString());
        // The new password works for a fresh login.
        assertEquals("ben@example.com", client().login("ben@example.com", "new-pass-22").user.email);
    }
}
