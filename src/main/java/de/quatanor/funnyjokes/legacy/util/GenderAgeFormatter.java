/*
 * Combines a localized gender label and an age in whole years, worked out from the birthday and
 * today's date, into one profile string.
 */
package de.quatanor.funnyjokes.legacy.util;

import android.content.Context;

import de.quatanor.funnyjokes.legacy.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats "Gender, age" for profile headers. An anonymous or empty gender and a missing or
 * unreadable yyyy-MM-dd birthday are left out; null when neither is left.
 */
public final class GenderAgeFormatter {
    private GenderAgeFormatter() {}

    public static String format(Context context, String gender, String birthday) {
        String label = genderLabel(context, gender);
        int age = age(birthday);
        if (label == null && age < 0) {
            return null;
        }
        if (label == null) {
            return String.valueOf(age);
        }
        // A label with age 34 gives "label, 34"; with no age, the label stands alone.
        return age < 0 ? label : label + ", " + age;
    }

    private static String genderLabel(Context context, String gender) {
        // Gender is matched exactly and case-sensitively; any other value, such as "anonymous" or
        // null, gives no label.
        if ("male".equals(gender)) {
            return context.getString(R.string.gender_male);
        }
        if ("female".equals(gender)) {
            return context.getString(R.string.gender_female);
        }
        if ("diverse".equals(gender)) {
            return context.getString(R.string.gender_diverse);
        }
        return null;
    }

    /**
     * Full years up to today, or -1.
     */
    private static int age(String birthday) {
        if (birthday == null || birthday.length() == 0) {
            return -1;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Parsing is non-lenient, so an impossible day such as a 30th of February throws and
            // gives -1 rather than rolling over.
            format.setLenient(false);
            Date date = format.parse(birthday);
            Calendar born = Calendar.getInstance();
            born.setTime(date);
            Calendar now = Calendar.getInstance();
            int years = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            // One year comes off while this year's birthday is still ahead: born on the 15th of a
            // month and checked on the 14th of that month 24 years later gives 24 - 1 = 23.
            if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH)
                    || (now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                    && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
                years--;
            }
            // A birthday in the future leaves a negative count, which is reported as -1.
            return years >= 0 ? years : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
