package de.quatanor.funnyjokes.legacy.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A plain avatar derived from the user id: a disc whose colour comes from the id, so the same user
 * always gets the same picture.
 */
public final class GeneratedAvatar {
    private static final int SIZE = 128;

    private GeneratedAvatar() {}

    public static Bitmap create(int userId) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float hue = (Math.abs(userId * 47) % 360);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.HSVToColor(new float[] {hue, 0.55f, 0.85f}));
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, paint);
        return bitmap;
    }
}
