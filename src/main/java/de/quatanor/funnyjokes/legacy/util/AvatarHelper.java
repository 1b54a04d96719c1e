package de.quatanor.funnyjokes.legacy.util;

import android.view.View;
import android.widget.ImageView;

import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;

/**
 * Shows a user's avatar: the uploaded image when there is a path, else the one generated from the
 * user id.
 */
public final class AvatarHelper {
    private AvatarHelper() {}

    /**
     * The generated avatar is set first, so it also stands in while the upload loads. onTap, when
     * given, becomes the view's click action.
     */
    public static void load(LegacyApiClient client, ImageView view, String avatarPath, int userId,
                            final Runnable onTap) {
        if (view == null) {
            return;
        }
        view.setImageBitmap(GeneratedAvatar.create(userId));
        if (avatarPath != null && avatarPath.length() > 0) {
            ImageLoader.load(client.avatarUrl(avatarPath), view);
        } else {
            view.setTag(null);
        }
        if (onTap != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTap.run();
                }
            });
        }
    }
}
