/*
 * Checks three helpers with plain inputs: the gender-and-age text shown on a profile, the relative
 * time for an ISO timestamp with an offset, and the two checks made on a downloaded update file.
 * Birth dates are built relative to today, so the age results hold on whatever day the test runs.
 */
package de.quatanor.funnyjokes.legacy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the profile header, the times shown and the update check rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Today moved back by the given years and then by plusDays, written as yyyy-MM-dd;
     * dateYearsAgo(30, -1) is a birthday that fell yesterday 30 years ago, so the age is exactly
     * 30.
     */
    private static String dateYearsAgo(int years, int plusDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        c.add(Calendar.DAY_OF_YEAR, plusDays);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    @Test
    public void genderAndAge() {
        String male = context.getString(de.quatanor.funnyjokes.legacy.R.string.gender_male);
        assertEquals(male + ", 30", GenderAgeFormatter.format(context, "male", dateYearsAgo(30, -1)));
        // The birthday is tomorrow, so the 30th year is not full yet.
        assertEquals("29", GenderAgeFormatter.format(context, "anonymous", dateYearsAgo(30, 1)));
        // An unparsable date drops the age and leaves only the gender.
        assertEquals(male, GenderAgeFormatter.format(context, "male", "not a date"));
        // With neither gender nor date the result is null rather than an empty string.
        assertNull(GenderAgeFormatter.format(context, "", ""));
    }

    @Test
    public void timeAgoKeepsTheOffsetOfTheTimestamp() {
        // Three hours ago, written in a zone two hours ahead of UTC.
        String stamp = java.time.OffsetDateTime.now(java.time.ZoneOffset.ofHours(2)).minusHours(3)
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));
        // The stamp is three hours old whatever its offset, so "3 hours ago" comes out only if the
        // offset is honoured when parsing.
        assertEquals("3 hours ago", TimeAgo.format(context, stamp));
    }

    @Test
    public void apkHashMustMatchTheServersAndBePresent() throws Exception {
        // A small temporary file stands in for the download; only its hash and signature are
        // looked at.
        File apk = File.createTempFile("update", ".apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write("abc".getBytes("UTF-8"));
        out.close();
        String sha = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";
        // The file's SHA-256 must equal the hex string given; changing letters in that string must
        // make it fail, and an empty expected value must not match.
        assertTrue(ApkIntegrityHelper.matchesExpectedSha256(apk, sha));
        assertFalse(ApkIntegrityHelper.matchesExpectedSha256(apk, sha.replace('B', 'C')));
        assertFalse(ApkIntegrityHelper.matchesExpectedSha256(apk, ""));
        // Not an archive signed like the installed app.
        assertFalse(ApkIntegrityHelper.matchesInstalledSignature(context, apk));
    }
}
