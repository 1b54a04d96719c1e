/*
 * Draws five star text views in a horizontal row and keeps an integer rating clamped to 1 to 5.
 * Stars up to the rating are filled in the active color, and the rest are outlined in a secondary
 * color. Touch x positions map to a star by splitting the width into five equal slots. The
 * listener fires only when the value actually changes.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;

/** Interactive five-star rating control. */
public class StarRatingBar extends LinearLayout {

    public interface OnRatingChangeListener {
        void onRatingChanged(int rating);
    }

    private final TextView[] stars = new TextView[5];
    /**
     * Starts at 1, so at least one star is always filled; this initial value is never reported to
     * the listener.
     */
    private int rating = 1;
    private OnRatingChangeListener listener;

    public StarRatingBar(Context context) {
        super(context);
        init(context);
    }

    public StarRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        for (int i = 0; i < 5; i++) {
            TextView star = new TextView(context);
            // Zero width with weight 1 gives every star an equal share of the row, matching the
            // equal slots in applyTouchX.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            star.setLayoutParams(params);
            star.setGravity(Gravity.CENTER);
            star.setPadding(4, 4, 4, 4);
            star.setTextSize(32f);
            stars[i] = star;
            addView(star);
        }
        refreshStars();
    }

    /**
     * Example: 0 becomes 1 and 9 becomes 5; an unchanged value still redraws but does not notify.
     */
    public void setRating(int value) {
        if (value < 1) {
            value = 1;
        } else if (value > 5) {
            value = 5;
        }
        if (rating == value) {
            refreshStars();
            return;
        }
        rating = value;
        refreshStars();
        if (listener != null) {
            listener.onRatingChanged(rating);
        }
    }

    public int getRating() {
        return rating;
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Stops a scrolling parent from stealing the drag; released again on up or
                    // cancel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                applyTouchX(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                applyTouchX(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                applyTouchX(event.getX());
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void applyTouchX(float x) {
        int width = getWidth();
        if (width <= 0) {
            return;
        }
        float slot = width / 5f;
        // Example: width 500 gives slot 100; x 250 yields 3, x -30 yields 1, and x 520 yields 6,
        // clamped to 5.
        int value = (int) (x / slot) + 1;
        if (value < 1) {
            value = 1;
        } else if (value > 5) {
            value = 5;
        }
        setRating(value);
    }

    private void refreshStars() {
        int active = getResources().getColor(R.color.modern_star);
        int inactive = getResources().getColor(R.color.modern_text_secondary);
        for (int i = 0; i < 5; i++) {
            if (i < rating) {
                stars[i].setText("\u2605");
                stars[i].setTextColor(active);
            } else {
                stars[i].setText("\u2606");
                stars[i].setTextColor(inactive);
            }
        }
    }
}
