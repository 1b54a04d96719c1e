/*
 * Opens the app's legal web pages in an external viewer and turns the registration consent
 * sentence into text with two tappable links. The links are found by searching the formatted
 * sentence for the localized privacy and terms labels. Each match then gets a colour span and a
 * click span that calls openUrl.
 */
package de.quatanor.funnyjokes.legacy.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;

public final class LegalLinks {
    public static final String IMPRESSUM_URL = "https://legal.example/?p=impress";
    public static final String PRIVACY_POLICY_URL = "https://legal.example/?p=privacy_policy";
    public static final String TERMS_URL = "https://app.example/terms.html";
    public static final String ACCOUNT_DELETION_URL = "https://app.example/account-deletion.html";

    private LegalLinks() {
    }

    public static void openUrl(Activity activity, String url) {
        try {
            // Any failure to start the view activity, such as no installed handler, is swallowed,
            // so a tap may silently do nothing.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
        }
    }

    public static void openImpressum(Activity activity) {
        openUrl(activity, IMPRESSUM_URL);
    }

    public static void bindRegistrationConsentText(final Activity activity, TextView textView) {
        String privacyLabel = activity.getString(R.string.privacy_policy);
        String tosLabel = activity.getString(R.string.terms_of_service);
        // The two labels are substituted into the format string, so they appear in fullText as
        // long as the string resource uses both arguments.
        String fullText = activity.getString(R.string.registration_legal_consent, privacyLabel, tosLabel);

        SpannableString spannable = new SpannableString(fullText);
        int linkColor = activity.getResources().getColor(R.color.modern_accent);
        addLinkSpan(spannable, fullText, privacyLabel, linkColor, new View.OnClickListener() {
            public void onClick(View view) {
                openUrl(activity, PRIVACY_POLICY_URL);
            }
        });
        addLinkSpan(spannable, fullText, tosLabel, linkColor, new View.OnClickListener() {
            public void onClick(View view) {
                openUrl(activity, TERMS_URL);
            }
        });

        textView.setText(spannable);
        // LinkMovementMethod routes touches to the ClickableSpans; without it the labels would be
        // coloured but not clickable.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the tap highlight on the links.
        textView.setHighlightColor(activity.getResources().getColor(android.R.color.transparent));
    }

    private static void addLinkSpan(SpannableString spannable, String fullText, String label,
                                    int linkColor, final View.OnClickListener listener) {
        // Only the first occurrence is linked, so if the label text also appears earlier in the
        // sentence, that earlier text becomes the link; a missing label leaves the text plain.
        int start = fullText.indexOf(label);
        if (start < 0) {
            return;
        }
        int end = start + label.length();
        spannable.setSpan(new ForegroundColorSpan(linkColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ClickableSpan() {
            public void onClick(View view) {
                listener.onClick(view);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
