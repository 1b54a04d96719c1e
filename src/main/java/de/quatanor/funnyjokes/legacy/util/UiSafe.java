package de.quatanor.funnyjokes.legacy.util;

import android.app.Activity;
import android.os.Handler;

/**
 * Absicherung von UI-Aktionen gegen bereits beendete Activities.
 */
public final class UiSafe {

  private UiSafe() {}

  /**
   * Fuehrt einen Runnable ueber den Handler aus, jedoch nur wenn die Activity noch lebt.
   */
  public static void post(final Handler handler, final Activity activity, final Runnable action) {
    if (handler == null || activity == null || action == null) return;
    handler.post(new Runnable() {
      public void run() {
        // Checked when the action runs, not when posting, so an activity finishing in between
        // skips it.
        if (!activity.isFinishing()) {
          action.run();
        }
      }
    });
  }

  public static void onDestroy(Handler handler) {
    if (handler != null) {
      // A null token clears every pending callback and message on this handler, including ones not
      // posted through this class.
      handler.removeCallbacksAndMessages(null);
    }
  }
}
