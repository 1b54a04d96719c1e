/*
 * Persists one auth token in private shared preferences as Base64 of a random 16-byte IV followed
 * by AES/CBC ciphertext. The key is derived from the package name, the device's ANDROID_ID and a
 * fixed salt. save, load and clear all work on the same two preference entries, and load moves a
 * token found in the plain auth_token entry into the encrypted one on first read.
 */
package de.quatanor.funnyjokes.legacy.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecureTokenStorage {
    private static final String PREF_AUTH_TOKEN_ENC = "auth_token_enc";
    private static final String KEY_SALT = "funnyjokes-legacy-token-v1";

    private SecureTokenStorage() {}

    /**
     * Writing the encrypted value and removing the plain entry in one commit keeps the two from
     * being stored together. A null token makes encrypt throw IllegalStateException.
     */
    public static void save(Context context, String token) {
        SharedPreferences prefs = prefs(context);
        prefs.edit()
                .putString(PREF_AUTH_TOKEN_ENC, encrypt(context, token))
                .remove("auth_token")
                .commit();
    }

    /**
     * A stored value that cannot be decrypted, for instance after a change of ANDROID_ID alters
     * the derived key, comes back as an empty string rather than null.
     */
    public static String load(Context context) {
        SharedPreferences prefs = prefs(context);
        String encrypted = prefs.getString(PREF_AUTH_TOKEN_ENC, null);
        if (encrypted != null && encrypted.length() > 0) {
            return decrypt(context, encrypted);
        }
        // Migrate a plain-text token from older versions
        String legacyPlain = prefs.getString("auth_token", null);
        if (legacyPlain != null && legacyPlain.length() > 0) {
            save(context, legacyPlain);
            return legacyPlain;
        }
        return null;
    }

    public static void clear(Context context) {
        prefs(context).edit()
                .remove(PREF_AUTH_TOKEN_ENC)
                .remove("auth_token")
                .commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("funnyjokes_legacy", Context.MODE_PRIVATE);
    }

    private static String encrypt(Context context, String plain) {
        try {
            byte[] iv = randomBytes(16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec key = secretKey(context);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));

            // This is the layout decrypt reads back: bytes 0 to 15 are the IV and the rest is
            // ciphertext.
            byte[] combined = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            return Base64.encodeToString(combined, Base64.NO_WRAP);
        } catch (Exception ex) {
            throw new IllegalStateException("Token encryption failed", ex);
        }
    }

    private static String decrypt(Context context, String encoded) {
        try {
            byte[] combined = Base64.decode(encoded, Base64.NO_WRAP);
            // Sixteen bytes or fewer cannot hold both an IV and a cipher block.
            if (combined.length <= 16) {
                return "";
            }
            byte[] iv = new byte[16];
            byte[] payload = new byte[combined.length - 16];
            System.arraycopy(combined, 0, iv, 0, iv.length);
            System.arraycopy(combined, 16, payload, 0, payload.length);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec key = secretKey(context);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] plain = cipher.doFinal(payload);
            return new String(plain, "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * SHA-256 gives 32 bytes, so the key is AES-256. It is recomputed on every call from the
     * package name, ANDROID_ID (or "unknown" when that is null) and KEY_SALT alone.
     */
    private static SecretKeySpec secretKey(Context context) throws Exception {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String safeId = androidId == null ? "unknown" : androidId;
        String seed = context.getPackageName() + "|" + safeId + "|" + KEY_SALT;
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        return new SecretKeySpec(keyBytes, "AES");
    }

    private static byte[] randomBytes(int size) throws Exception {
        byte[] output = new byte[size];
        new SecureRandom().nextBytes(output);
        return output;
    }
}
