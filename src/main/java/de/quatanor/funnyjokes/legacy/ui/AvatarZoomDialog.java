/*
 * Shows an image in an AlertDialog sized to fit the screen, from either a path that is loaded
 * asynchronously or a ready Bitmap. Both entry points compute pixel limits in contentBounds, wrap
 * an ImageView in a FrameLayout sized to those limits, and fit the bitmap with applyBitmap.
 * applyBitmap stores the final pixel size as an int[] tag on the container. displaySize reads that
 * tag back so the container and dialog window can shrink to the image. The window height always
 * adds the button bar height to the image height.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.quatanor.funnyjokes.legacy.util.ImageLoader;
import de.quatanor.funnyjokes.legacy.util.UiHelper;

/**
 * Utility for showing avatar images in a zoom dialog.
 */
public final class AvatarZoomDialog {
    private AvatarZoomDialog() {
    }

    /**
     * The dialog opens at once at the full bounds and shrinks when the loader's callback runs; a
     * null or empty path shows nothing.
     */
    public static void show(Activity activity, String avatarPath) {
        if (avatarPath == null || avatarPath.length() == 0) {
            return;
        }

        final ContentBounds bounds = contentBounds(activity);
        final ImageView imageView = createImageView(activity);
        final FrameLayout container = wrapImage(activity, imageView, bounds.maxWidth, bounds.maxHeight);
        final AlertDialog dialog = showDialog(activity, container, bounds.maxWidth, bounds.maxHeight, bounds.buttonBarHeight);

        // The callback reads back whatever the loader placed in the ImageView, so only a
        // BitmapDrawable result leads to rescaling and resizing; any other drawable leaves the
        // dialog at full bounds.
        ImageLoader.load(avatarPath, imageView, new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = drawableBitmap(imageView);
                if (bitmap == null) {
                    return;
                }

                // applyBitmap must run before resizeDialog, because it writes the size tag that
                // resizeDialog reads.
                applyBitmap(imageView, container, bitmap, bounds);
                resizeDialog(dialog, container, bounds);
            }
        });
    }

    /**
     * The image is fitted before the dialog is shown, so the dialog opens directly at the image's
     * size rather than at the full bounds; a null bitmap shows nothing.
     */
    public static void show(Activity activity, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        ContentBounds bounds = contentBounds(activity);
        ImageView imageView = createImageView(activity);
        FrameLayout container = wrapImage(activity, imageView, bounds.maxWidth, bounds.maxHeight);
        applyBitmap(imageView, container, bitmap, bounds);

        int[] displaySize = displaySize(container);
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.width = displaySize[0];
        params.height = displaySize[1];
        container.setLayoutParams(params);

        showDialog(activity, container, displaySize[0], displaySize[1], bounds.buttonBarHeight);
    }

    private static ImageView createImageView(Activity activity) {
        ImageView imageView = new ImageView(activity);
        // FIT_CENTER keeps the aspect ratio and centers the image in whatever size the container
        // ends up with.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(false);
        return imageView;
    }

    private static FrameLayout wrapImage(Activity activity, ImageView imageView, int maxWidth, int maxHeight) {
        FrameLayout container = new FrameLayout(activity);
        // The container starts at the maximum bounds; both show paths later overwrite width and
        // height with the fitted size.
        container.setLayoutParams(new ViewGroup.LayoutParams(maxWidth, maxHeight));
        imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(imageView);
        return container;
    }

    private static void applyBitmap(ImageView imageView, View container, Bitmap bitmap, ContentBounds bounds) {
        int[] displaySize = displaySizeForImage(bitmap.getWidth(), bitmap.getHeight(), bounds);
        Bitmap scaled = scaleForDisplay(bitmap, displaySize[0], displaySize[1]);
        imageView.setImageBitmap(scaled);
        // The tag records the size of the bitmap actually displayed, which can be smaller than
        // displaySizeForImage's result for tiny images scaled by whole-number factors.
        container.setTag(new int[]{scaled.getWidth(), scaled.getHeight()});
    }

    private static int[] displaySize(View container) {
        Object tag = container.getTag();
        if (tag instanceof int[]) {
            return (int[]) tag;
        }
        // Falls back to 1x1 when no size tag is set, so callers always get a two-element array.
        return new int[]{1, 1};
    }

    private static Bitmap drawableBitmap(ImageView imageView) {
        if (!(imageView.getDrawable() instanceof BitmapDrawable)) {
            return null;
        }
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    /**
     * Shrinks the container to the tagged size and the window to that size plus the button bar;
     * each step is skipped when the container has no layout params or the dialog has no window.
     */
    private static void resizeDialog(AlertDialog dialog, FrameLayout container, ContentBounds bounds) {
        int[] displaySize = displaySize(container);
        ViewGroup.LayoutParams params = container.getLayoutParams();
        if (params != null) {
            params.width = displaySize[0];
            params.height = displaySize[1];
            container.setLayoutParams(params);
        }

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(displaySize[0], displaySize[1] + bounds.buttonBarHeight);
        }
    }

    /**
     * Converts dp to pixels: 8dp padding on each side, plus a 24dp allowance and the 56dp button
     * bar vertically. Example at density 2.0 on 1080x1920: buttonBarHeight 112, sidePadding 32,
     * maxWidth 1048, maxHeight 1920-48-112-32 = 1728.
     */
    private static ContentBounds contentBounds(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float density = metrics.density;
        int buttonBarHeight = (int) (56.0f * density);
        int sidePadding = (int) (8.0f * density) * 2;
        int maxWidth = metrics.widthPixels - sidePadding;
        int maxHeight = metrics.heightPixels - (int) (24.0f * density) - buttonBarHeight - sidePadding;
        return new ContentBounds(maxWidth, maxHeight, buttonBarHeight);
    }

    private static int[] displaySizeForImage(int width, int height, ContentBounds bounds) {
        if (width <= 0 || height <= 0) {
            return new int[]{bounds.maxWidth, bounds.maxHeight};
        }

        // The smaller axis ratio lets the image fit both limits with its aspect ratio kept.
        // Example: 500x250 in 1048x1728 gives min(2.096, 6.912) = 2.096, so 1048x524.
        float scale = Math.min((float) bounds.maxWidth / width, (float) bounds.maxHeight / height);
        // Math.max keeps each side at least one pixel when a very thin image would round to zero.
        int displayWidth = Math.max(1, Math.round(width * scale));
        int displayHeight = Math.max(1, Math.round(height * scale));
        return new int[]{displayWidth, displayHeight};
    }

    private static Bitmap scaleForDisplay(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return bitmap;
        }

        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        // Images that already fill the bounds exactly are returned unchanged; larger ones are
        // scaled down below like any other image.
        if (scale == 1.0f) {
            return bitmap;
        }

        // Images of 32px or less per side get a whole-number factor, the smaller floor quotient,
        // with filtering off so pixels stay sharp. Example: 16x16 in 1048x1048 gives min(65, 65)
        // = 65, so 1040x1040, within both bounds.
        if (width <= 32 && height <= 32) {
            int multiplier = Math.max(
                    1,
                    Math.min(maxWidth / width, maxHeight / height)
            );
            return Bitmap.createScaledBitmap(bitmap, width * multiplier, height * multiplier, false);
        }

        // Larger images use the same uniform ratio with filtering on for a smooth result.
        int scaledWidth = Math.round(width * scale);
        int scaledHeight = Math.round(height * scale);
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }

    private static AlertDialog showDialog(Activity activity, View content, int width, int height, int buttonBarHeight) {
        // The button has a null listener, so OK only dismisses; the window size is set after
        // show() with the button bar height added.
        AlertDialog dialog = UiHelper.alertDialogBuilder(activity)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(width, height + buttonBarHeight);
        }
        return dialog;
    }

    /**
     * Holds the pixel limits computed once per show call and shared with the load callback.
     */
    private static final class ContentBounds {
        final int maxWidth;
        final int maxHeight;
        final int buttonBarHeight;

        ContentBounds(int maxWidth, int maxHeight, int buttonBarHeight) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.buttonBarHeight = buttonBarHeight;
        }
    }
}
