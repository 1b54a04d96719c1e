/*
 * Offers two independent checks on a downloaded APK file. Each returns false on any exception
 * instead of throwing, so callers only ever see a yes or no.
 */
package de.quatanor.funnyjokes.legacy.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Checks a downloaded update before it is installed: its SHA-256 against the server's, and its
 * signing certificates against the installed app's.
 */
public final class ApkIntegrityHelper {
    private ApkIntegrityHelper() {}

    /**
     * An empty or missing expected hash fails, so an update is never installed unchecked.
     */
    public static boolean matchesExpectedSha256(File file, String expectedHex) {
        if (file == null || expectedHex == null || expectedHex.trim().length() == 0) {
            return false;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The file is hashed in 8 KiB chunks, so the archive is never held in memory whole.
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two lowercase hex digits; comparing trimmed and ignoring case
                // lets an uppercase server hash match.
                hex.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return hex.toString().equalsIgnoreCase(expectedHex.trim());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when the archive is signed by exactly the installed app's certificates.
     */
    @SuppressWarnings("deprecation")
    public static boolean matchesInstalledSignature(Context context, File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            // GET_SIGNATURES is deprecated, hence the suppression; archive info is null when the
            // file cannot be parsed.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // An archive for another package name fails even when it is signed with the same key.
            if (archive == null || installed == null
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            Set<Signature> expected = signatures(installed.signatures);
            // The certificates are compared as sets, so order and duplicates don't matter. An
            // empty installed set fails, so two empty sides never count as a match.
            return !expected.isEmpty() && expected.equals(signatures(archive.signatures));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null array gives an empty set.
     */
    private static Set<Signature> signatures(Signature[] signatures) {
        Set<Signature> set = new HashSet<Signature>();
        if (signatures != null) {
            for (Signature signature : signatures) {
                set.add(signature);
            }
        }
        return set;
    }
}
