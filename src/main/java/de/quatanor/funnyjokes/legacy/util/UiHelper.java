/*
 * Static helpers that give activities, text views, tab buttons, icons and dialogs a shared look
 * taken from the modern_* color and drawable resources. Dialogs from alertDialogBuilder are shown
 * through an overridden show() that calls fixDialogButtonOrder once the buttons exist.
 * showOptionDialog inflates a list layout, adds one tappable row per option and reports the tapped
 * index through OptionListener. shrinkTextToSingleLine posts its measuring step so that it runs
 * after the view has a measured width.
 */
package de.quatanor.funnyjokes.legacy.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.quatanor.funnyjokes.legacy.R;

/**
 * Einheitliche UI Hilfsfunktionen.
 */
public final class UiHelper {
  private UiHelper() {}

  public static void applyModernWindowBackground(Activity a) {
    // Coloring the decor view rather than the content view makes the color fill the whole window
    // behind the layout.
    a.getWindow().getDecorView().setBackgroundColor(a.getResources().getColor(R.color.modern_background));
  }

  public static void stylePrimaryText(TextView tv) {
    tv.setTextColor(tv.getResources().getColor(R.color.modern_text_primary));
  }

  public static void styleSecondaryText(TextView tv) {
    tv.setTextColor(tv.getResources().getColor(R.color.modern_text_secondary));
  }

  public static void toast(Activity a, String s) {
    Toast.makeText(a, s, Toast.LENGTH_SHORT).show();
  }

  /**
   * Einheitlicher AlertDialog mit konsistenter Button-Reihenfolge
   * (negativ links, positiv rechts). Das View-Tree wird nach dem Anzeigen explizit umgebaut.
   */
  public static AlertDialog.Builder alertDialogBuilder(Context ctx) {
    // The reorder happens only inside the builder's own show(); a caller that calls create() and
    // then shows the dialog itself gets no button reordering.
    return new AlertDialogBuilder(ctx);
  }

  /**
   * Stellt sicher, dass negativ links und positiv rechts steht.
   */
  public static void fixDialogButtonOrder(AlertDialog dialog) {
    if (dialog == null) return;
    // getButton returns null until the dialog has been created, so calling this before show() does
    // nothing.
    Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    if (negative == null || positive == null) return;
    ViewGroup parent = (ViewGroup) negative.getParent();
    if (parent == null) return;
    int idxN = parent.indexOfChild(negative);
    int idxP = parent.indexOfChild(positive);
    // Returns early if either button is not a child of the negative button's parent, or if
    // negative already comes before positive. Example: children [positive at 0, negative at 1]
    // give idxN 1 > idxP 0, so the buttons are rebuilt.
    if (idxN < 0 || idxP < 0 || idxN < idxP) return;
    // The neutral button is taken out as well, so the re-added order ends up negative, neutral,
    // positive.
    Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
    parent.removeView(negative);
    parent.removeView(positive);
    if (neutral != null) {
      parent.removeView(neutral);
      // addView appends at the end, so any other children of the bar stay in front of the re-added
      // buttons.
      parent.addView(negative);
      parent.addView(neutral);
      parent.addView(positive);
    } else {
      parent.addView(negative);
      parent.addView(positive);
    }
  }

  public static void setVisible(View v, boolean visible) {
    // GONE instead of INVISIBLE, so a hidden view also gives up its layout space.
    v.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public static void shrinkTextToSingleLine(final TextView view, int minTextSizeRes) {
    if (view == null) return;
    // getDimension returns pixels, and dividing by scaledDensity turns that into sp for the other
    // overload, which converts it back. Example: 24px at scaledDensity 2 passes 12sp.
    float minPx = view.getResources().getDimension(minTextSizeRes);
    float scale = view.getResources().getDisplayMetrics().scaledDensity;
    shrinkTextToSingleLine(view, minPx / scale);
  }

  public static void shrinkTextToSingleLine(final TextView view, final float minTextSizeSp) {
    if (view == null) return;
    // The line limit is set right away, so the layout pass before the posted step already lays the
    // text out on one line.
    view.setMaxLines(1);
    // Posting defers the work until after layout. If the width is still 0 at that point, the
    // method returns and does not try again.
    view.post(new Runnable() {
      public void run() {
        CharSequence text = view.getText();
        if (text == null || text.length() == 0) return;
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        if (width <= 0) return;

        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        float minPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minTextSizeSp, dm);
        TextPaint paint = view.getPaint();
        // The view's paint is reset to the current size before measuring, so every check uses the
        // size the loop is testing.
        float size = view.getTextSize();
        paint.setTextSize(size);
        // Steps down 0.5px until the text fits or the size is no longer above minPx, so the result
        // can be up to 0.5px below the minimum. Example: starting at 20 with minPx 19.8 and text
        // that is too wide ends at 19.5. The text is never enlarged.
        while (size > minPx && paint.measureText(text, 0, text.length()) > width) {
          size -= 0.5f;
          paint.setTextSize(size);
        }
        // size is already in pixels, hence COMPLEX_UNIT_PX.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
      }
    });
  }

  /**
   * Sternbewertung mit Halbstern-Unterstuetzung.
   * Schreibt fuer jeden der fuenf Sterne einen vollen, halben oder leeren Stern.
   */
  public static String formatStarRow(double average) {
    StringBuilder sb = new StringBuilder();
    // Example: average 3.6 gives full stars 1–3, star 4 becomes the half sign because 3.6 >= 3.5,
    // and star 5 is empty. Values at or below 0.5 give five empty stars, and values of 5 or more
    // give five full ones.
    for (int star = 1; star <= 5; star++) {
      if (average >= star) {
        sb.append('\u2605');
      } else if (average >= star - 0.5) {
        sb.append('\u00BD');
      } else {
        sb.append('\u2606');
      }
    }
    return sb.toString();
  }

  public static boolean isServerTeaser(String text) {
    if (text == null) return false;
    // Trimming first means trailing whitespace after the dots or the single ellipsis character
    // still counts.
    String t = text.trim();
    return t.endsWith("...") || t.endsWith("\u2026");
  }

  /**
   * Setzt Hintergrund und Textfarbe fuer selektierten bzw. unselektierten Tab.
   */
  public static void setTabSelected(Button b, boolean selected) {
    // Background and text color change together, so a tab never shows the selected background with
    // the unselected text color.
    b.setBackgroundResource(selected ?
        R.drawable.modern_tab_selected :
        R.drawable.modern_tab_unselected);
    b.setTextColor(selected ?
        b.getResources().getColor(R.color.modern_text_primary) :
        b.getResources().getColor(R.color.modern_tab_unselected_text));
  }

  /**
   * Setzt ein Icon mit der primaeren Textfarbe als Farbton.
   */
  public static void setActionIcon(ImageView view, int resId) {
    setActionIconTint(view, resId, R.color.modern_text_primary);
  }

  /**
   * Setzt ein Icon mit dem angegebenen Farbton.
   */
  public static void setActionIconTint(ImageView view, int resId, int colorRes) {
    view.setImageResource(resId);
    // SRC_IN keeps the icon's alpha shape and replaces all of its colors with the tint.
    view.setColorFilter(
        view.getResources().getColor(colorRes),
        android.graphics.PorterDuff.Mode.SRC_IN);
  }

  /**
   * Setzt bekannte Toolbar-Icons, sofern die jeweiligen Views vorhanden sind.
   */
  public static void applyStandardToolbarIcons(Activity activity) {
    // Each id is handled on its own. btn_search and search_button both get the search icon, and
    // btn_settings reuses the menu icon.
    bindActionIcon(activity, R.id.back_button, R.drawable.ic_toolbar_back);
    bindActionIcon(activity, R.id.menu_button, R.drawable.ic_toolbar_menu);
    bindActionIcon(activity, R.id.btn_search, R.drawable.ic_toolbar_search);
    bindActionIcon(activity, R.id.search_button, R.drawable.ic_toolbar_search);
    bindActionIcon(activity, R.id.btn_activity, R.drawable.ic_toolbar_activity);
    bindActionIcon(activity, R.id.btn_settings, R.drawable.ic_toolbar_menu);
    bindActionIcon(activity, R.id.report_button, R.drawable.ic_toolbar_report);
    bindActionIcon(activity, R.id.refresh_button, R.drawable.ic_toolbar_refresh);
    bindActionIcon(activity, R.id.mark_all_seen_button, R.drawable.ic_mark_all_seen);
    bindActionIcon(activity, R.id.post_button, R.drawable.ic_toolbar_post);
    bindActionIcon(activity, R.id.rate_button, R.drawable.ic_action_star);
    bindActionIcon(activity, R.id.favorite_button, R.drawable.ic_action_favorite);
    bindActionIcon(activity, R.id.share_button, R.drawable.ic_action_share);
    bindActionIcon(activity, R.id.comment_button, R.drawable.ic_action_comment);
  }

  private static void bindActionIcon(Activity activity, int viewId, int resId) {
    View view = activity.findViewById(viewId);
    // instanceof is also false for null, so ids missing from the current layout are skipped.
    if (view instanceof ImageView) {
      setActionIcon((ImageView) view, resId);
    }
  }

  /**
   * Dialog fuer einfache Auswahl-Listen ohne Button-Leiste.
   * Die Aktion wird direkt beim Antippen einer Zeile ausgefuehrt, das Dialog-Fenster
   * schliesst davor sofort.
   */
  public static void showOptionDialog(final Activity activity,
                                      String header,
                                      String footer,
                                      String[] options,
                                      final OptionListener listener) {
    // Declared final so the row click handlers can capture it; it is assigned before any row can
    // be tapped.
    final AlertDialog dialog;
    View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_report, null);
    // The casts expect dialog_report to contain these three ids, and options must not be null.
    TextView headerText = (TextView) dialogView.findViewById(R.id.report_title_text);
    TextView footerText = (TextView) dialogView.findViewById(R.id.report_why_text);
    LinearLayout optionsContainer = (LinearLayout) dialogView.findViewById(R.id.reason_container);
    // The header text is set even when empty, while the footer text is set only when it will be
    // shown.
    headerText.setText(header);
    if (header != null && header.length() > 0) {
      headerText.setVisibility(View.VISIBLE);
    } else {
      headerText.setVisibility(View.GONE);
    }
    if (footer != null && footer.length() > 0) {
      footerText.setText(footer);
      footerText.setVisibility(View.VISIBLE);
    } else {
      footerText.setVisibility(View.GONE);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setView(dialogView);
    dialog = builder.create();
    LayoutInflater inflater = LayoutInflater.from(activity);
    for (int i = 0; i < options.length; i++) {
      TextView option = (TextView) inflater.inflate(R.layout.list_item_dialog_option, optionsContainer, false);
      option.setText(options[i]);
      // Separators go before every row except the first, so n options give n-1 one-pixel dividers.
      // Example: at density 2, each divider has 32px side margins.
      if (i > 0) {
        View separator = new View(activity);
        separator.setBackgroundColor(activity.getResources().getColor(R.color.modern_divider));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.leftMargin = (int) (16 * activity.getResources().getDisplayMetrics().density);
        params.rightMargin = params.leftMargin;
        optionsContainer.addView(separator, params);
      }
      final int position = i;
      option.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // The dialog is already dismissed when the listener runs.
          dialog.dismiss();
          listener.onOptionSelected(position);
        }
      });
      optionsContainer.addView(option);
    }
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      DisplayMetrics dm = activity.getResources().getDisplayMetrics();
      int margin = (int) (24 * dm.density);
      // Width is the screen width minus 24dp on each side. Example: 1080px at density 3 gives a
      // margin of 72 and a width of 936px.
      window.setLayout(dm.widthPixels - 2 * margin, LinearLayout.LayoutParams.WRAP_CONTENT);
    }
  }

  public interface OptionListener {
    /**
     * index is the position of the tapped entry in the options array.
     */
    void onOptionSelected(int index);
  }

  /**
   * Dialog Wrapper, damit jeder Dialog das View-Tree nach dem Anzeigen repariert.
   */
  private static final class AlertDialogBuilder extends AlertDialog.Builder {
    AlertDialogBuilder(Context ctx) {
      super(ctx);
    }

    @Override
    public android.app.AlertDialog show() {
      // Creating and showing the dialog here before reordering ensures the buttons exist when
      // fixDialogButtonOrder looks them up.
      AlertDialog dialog = create();
      dialog.show();
      fixDialogButtonOrder(dialog);
      return dialog;
    }
  }
}
