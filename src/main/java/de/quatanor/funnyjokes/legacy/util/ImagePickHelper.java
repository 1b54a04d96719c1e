package de.quatanor.funnyjokes.legacy.util;

import android.content.Intent;
import android.net.Uri;

/**
 * The intent that lets the user pick an image, and the picked image in its result.
 */
public final class ImagePickHelper {
    private ImagePickHelper() {}

    public static Intent createPickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    public static Uri uriFromResult(Intent data) {
        return data != null ? data.getData() : null;
    }
}
