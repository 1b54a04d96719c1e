/*
 * Builds a context whose resources use the stored language code.
 */
package de.quatanor.funnyjokes.legacy.util;

import android.content.Context;
import android.content.res.Configuration;

import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;

import java.util.Locale;

/**
 * Gives screens a context in the language that LegacyPrefs holds.
 */
public final class LocaleHelper {
    private LocaleHelper() {}

    public static Context wrap(Context context) {
        Locale locale = new Locale(LegacyPrefs.getLanguage(context));
        // This also sets the process-wide default locale, so formatting outside this context
        // follows the choice; the copied configuration keeps the other settings.
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
