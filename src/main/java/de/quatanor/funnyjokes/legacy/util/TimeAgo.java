/*
 * Turns a server timestamp into a localized relative phrase such as a number of minutes or days
 * ago. parseIsoMillis first tries the UTC patterns with a whole-string match. It then tries again
 * without a trailing Z, and finally tries the offset patterns after rewriting "+hh:mm". format
 * sorts the elapsed seconds into plural strings, and any failure returns the input text unchanged.
 * A new SimpleDateFormat is created for every attempt.
 */
package de.quatanor.funnyjokes.legacy.util;

import android.content.Context;
import android.content.res.Resources;

import de.quatanor.funnyjokes.legacy.R;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeAgo {

    /**
     * These patterns are parsed in the UTC zone, so a literal 'Z' and a missing zone are both read
     * as UTC.
     */
    private static final String[] UTC_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    };
    /**
     * Here the unquoted Z reads a numeric zone such as +0200 from the string itself.
     */
    private static final String[] OFFSET_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    };

    private TimeAgo() {}

    public static String format(Context context, String isoDateTime) {
        // Null or empty input gives an empty string rather than an error.
        if (isoDateTime == null || isoDateTime.length() == 0) return "";
        try {
            long timestamp = parseIsoMillis(isoDateTime);
            // Future timestamps are clamped to zero and show "just now", as does anything under 60
            // seconds. For example, 30 s ago gives just now.
            long diff = Math.max(0, System.currentTimeMillis() - timestamp) / 1000L;
            if (diff < 60) {
                return context.getString(R.string.time_just_now);
            }
            // For example, 3700 s is 61 minutes. That is not under 60, so it falls through to
            // hours and shows 1 hour.
            long minutes = diff / 60L;
            if (minutes < 60) {
                return context.getResources().getQuantityString(
                        R.plurals.time_minutes_ago, (int) minutes, (int) minutes);
            }
            long hours = minutes / 60L;
            if (hours < 24) {
                return context.getResources().getQuantityString(
                        R.plurals.time_hours_ago, (int) hours, (int) hours);
            }
            long days = hours / 24L;
            if (days < 7) {
                return context.getResources().getQuantityString(
                        R.plurals.time_days_ago, (int) days, (int) days);
            }
            // Days 7 to 34 give 1 to 4 weeks. At 35 days, weeks reaches 5, so the month branch
            // shows 35/30 = 1 month.
            long weeks = days / 7L;
            if (weeks < 5) {
                return context.getResources().getQuantityString(
                        R.plurals.time_weeks_ago, (int) weeks, (int) weeks);
            }
            // Months are whole 30-day blocks. Day 359 gives 11 months, and day 360 reaches the
            // year branch.
            long months = days / 30L;
            if (months < 12) {
                return context.getResources().getQuantityString(
                        R.plurals.time_months_ago, (int) months, (int) months);
            }
            // 360 to 364 days already count as twelve months, so never show zero years
            long years = Math.max(1L, days / 365L);
            return context.getResources().getQuantityString(
                    R.plurals.time_years_ago, (int) years, (int) years);
        } catch (Exception e) {
            // Any failure, including the ParseException from parseIsoMillis, shows the raw
            // timestamp string instead.
            return isoDateTime;
        }
    }

    /**
     * A null or empty author falls back to the anonymous string. The time part may be empty or the
     * raw input, as format returns.
     */
    public static String formatByAuthor(Context context, String authorName, String isoDateTime) {
        String author = authorName != null && authorName.length() > 0
                ? authorName
                : context.getString(R.string.anonymous);
        return context.getString(R.string.by_author_time, author, format(context, isoDateTime));
    }

    /**
     * Tries the parses in order: the UTC patterns, then the UTC patterns without a trailing Z,
     * then the offset patterns after normalizing the offset.
     */
    private static long parseIsoMillis(String value) throws ParseException {
        String normalized = value.trim();
        Long parsed = tryParseUtcPatterns(normalized);
        if (parsed != null) return parsed.longValue();
        // A value ending in Z is checked once more against the patterns that have no literal Z.
        if (normalized.endsWith("Z")) {
            parsed = tryParseUtcPatterns(normalized.substring(0, normalized.length() - 1));
            if (parsed != null) return parsed.longValue();
        }
        // An offset such as "+02:00" becomes "+0200" before the Z pattern tries it.
        parsed = tryParseOffsetPatterns(normalizeOffset(normalized));
        if (parsed != null) return parsed.longValue();
        throw new ParseException("Unsupported timestamp format: " + value, 0);
    }

    private static Long tryParseUtcPatterns(String value) {
        for (String pattern : UTC_PATTERNS) {
            Long parsed = tryParseUtc(value, pattern);
            if (parsed != null) return parsed;
        }
        return null;
    }

    private static Long tryParseOffsetPatterns(String value) {
        for (String pattern : OFFSET_PATTERNS) {
            Long parsed = tryParseOffset(value, pattern);
            if (parsed != null) return parsed;
        }
        return null;
    }

    /**
     * Strict parsing with no lenient roll-over, in the UTC zone. A mismatch returns null instead
     * of throwing.
     */
    private static Long tryParseUtc(String value, String pattern) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            // The whole string must match, so an offset after the time is never read as UTC.
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            return date == null || position.getIndex() != value.length() ? null : date.getTime();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Uses parse(String), which does not require the whole string to be consumed. The zone comes
     * from the parsed offset.
     */
    private static Long tryParseOffset(String value, String pattern) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            Date date = format.parse(value);
            return date == null ? null : date.getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    // Turns a trailing "+hh:mm" offset into "+hhmm" so the Z pattern can parse it
    private static String normalizeOffset(String value) {
        // Fewer than six characters cannot hold "+hh:mm", so the value is returned unchanged.
        if (value.length() < 6) return value;
        int offsetStart = value.length() - 6;
        char sign = value.charAt(offsetStart);
        // For a value ending "+05:30", offsetStart points at '+' and the colon is at +3, so the
        // result ends "+0530". A plain time ending ":00:00" has ':' at offsetStart and is left
        // alone.
        if ((sign == '+' || sign == '-') && value.charAt(offsetStart + 3) == ':') {
            return value.substring(0, offsetStart + 3) + value.substring(offsetStart + 4);
        }
        return value;
    }
}
