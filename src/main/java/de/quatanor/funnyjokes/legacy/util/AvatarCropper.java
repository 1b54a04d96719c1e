/*
 * Decodes a content URI into a bitmap, cuts the largest centred square from it, shrinks that to
 * 512 pixels when larger, and returns it as quality-85 JPEG.
 */
package de.quatanor.funnyjokes.legacy.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a picked image into the avatar upload: the centre square, scaled down to at most
 * MAX_SIZE pixels, as JPEG bytes.
 */
public final class AvatarCropper {
    private static final int MAX_SIZE = 512;

    private AvatarCropper() {}

    public static byte[] cropAvatarJpeg(Context context, Uri uri) throws IOException {
        Bitmap source;
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            source = BitmapFactory.decodeStream(in);
        } finally {
            // openInputStream may return null, so the close is guarded.
            if (in != null) {
                in.close();
            }
        }
        if (source == null) {
            // Thrown whenever decoding gives no bitmap.
            throw new IOException("Not an image: " + uri);
        }
        int side = Math.min(source.getWidth(), source.getHeight());
        // For a 1200x800 image: side 800, offsets (200, 0); since 800 > 512, the result is
        // 512x512. Smaller squares are kept as they are and never enlarged.
        Bitmap square = Bitmap.createBitmap(source,
                (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        Bitmap scaled = side > MAX_SIZE ? Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true) : square;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }
}
