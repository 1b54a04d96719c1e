package de.quatanor.funnyjokes.legacy.util;

import android.content.Context;

import java.util.Locale;

/**
 * Refuses posts with words from a short list of English and German slurs and swear words. Whole
 * words only, ignoring case, so "class" does not match "ass".
 */
public final class BadWordFilter {
    private static final String[] WORDS = {
        "fuck", "fucking", "motherfucker", "shit", "bitch", "asshole", "cunt", "dick", "bastard",
        "fotze", "arschloch", "wichser", "hurensohn", "schlampe", "missgeburt", "spast", "scheisse",
        "scheiße", "ficken", "fick"
    };

    private BadWordFilter() {}

    public static boolean contains(Context context, String text) {
        if (text == null) {
            return false;
        }
        String[] tokens = text.toLowerCase(Locale.GERMAN).split("[^\\p{L}]+");
        for (String token : tokens) {
            for (String word : WORDS) {
                if (word.equals(token)) {
                    return true;
                }
            }
        }
        return false;
    }
}
