/*
 * Encrypts strings with AES in CBC mode under a 32-byte key and signs them with HMAC-SHA256 under
 * a separate 32-byte key, carrying both results as Base64 text. encrypt draws a fresh random IV
 * for each call and puts it in front of the ciphertext, and decrypt splits that same layout apart,
 * so the two must change together. sign and verify hash the timestamp and the text joined by a
 * newline, and verify recomputes the signature and compares the strings. A static initializer runs
 * once on class load to lift the cipher strength restriction on Android releases before KitKat.
 */
package de.quatanor.funnyjokes.legacy.crypto;

import android.os.Build;
import android.util.Base64;

import java.lang.reflect.Field;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoHelper {
    private static final String AES_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String AES_KEY_ALGORITHM = "AES";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final int IV_LENGTH = 16;

    static {
        // This runs on class load, before any instance exists, so the first Cipher.getInstance
        // call already sees the lifted restriction.
        allowAes256OnLegacyAndroid();
    }

    private final byte[] aesKey;
    private final byte[] hmacKey;
    private final SecureRandom secureRandom;

    public CryptoHelper(byte[] aesKey, byte[] hmacKey) {
        // Each key must be exactly 32 bytes, which makes the AES key 256 bits; a null or
        // wrong-length key fails here instead of later at cipher init.
        if (aesKey == null || aesKey.length != 32) {
            throw new IllegalArgumentException("AES key must be 32 bytes");
        }
        if (hmacKey == null || hmacKey.length != 32) {
            throw new IllegalArgumentException("HMAC key must be 32 bytes");
        }
        this.aesKey = aesKey;
        this.hmacKey = hmacKey;
        this.secureRandom = new SecureRandom();
    }

    public static CryptoHelper fromBase64Keys(String aesKeyBase64, String hmacKeyBase64) {
        // Decoded lengths are not checked here; the constructor rejects any key that does not
        // decode to 32 bytes.
        byte[] aesKey = Base64.decode(aesKeyBase64, Base64.DEFAULT);
        byte[] hmacKey = Base64.decode(hmacKeyBase64, Base64.DEFAULT);
        return new CryptoHelper(aesKey, hmacKey);
    }

    public String encrypt(String plainText) throws Exception {
        // A new random IV for each call means that encrypting the same text twice gives different
        // output.
        byte[] iv = new byte[IV_LENGTH];
        secureRandom.nextBytes(iv);

        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
        cipher.init(
                Cipher.ENCRYPT_MODE,
                new SecretKeySpec(aesKey, AES_KEY_ALGORITHM),
                new IvParameterSpec(iv)
        );
        // PKCS5 padding rounds up to a whole 16-byte block, so 5 UTF-8 bytes become 16 bytes of
        // ciphertext, and exactly 16 bytes become 32.
        byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));

        // The output is the IV followed by the ciphertext; for 5 bytes of text that is 16 + 16 =
        // 32 bytes, which NO_WRAP encodes as one 44-character line.
        byte[] output = new byte[IV_LENGTH + cipherText.length];
        System.arraycopy(iv, 0, output, 0, IV_LENGTH);
        System.arraycopy(cipherText, 0, output, IV_LENGTH, cipherText.length);

        return Base64.encodeToString(output, Base64.NO_WRAP);
    }

    public String decrypt(String encoded) throws Exception {
        byte[] payload = Base64.decode(encoded, Base64.DEFAULT);
        // A payload of 16 bytes or fewer has no ciphertext after the IV, while a well-formed
        // payload is at least 32 bytes; a wrong key or a damaged block still fails later, in
        // doFinal.
        if (payload.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Invalid encrypted payload");
        }

        byte[] iv = new byte[IV_LENGTH];
        byte[] cipherText = new byte[payload.length - IV_LENGTH];
        System.arraycopy(payload, 0, iv, 0, IV_LENGTH);
        System.arraycopy(payload, IV_LENGTH, cipherText, 0, cipherText.length);

        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
        cipher.init(
                Cipher.DECRYPT_MODE,
                new SecretKeySpec(aesKey, AES_KEY_ALGORITHM),
                new IvParameterSpec(iv)
        );
        byte[] plainBytes = cipher.doFinal(cipherText);
        return new String(plainBytes, "UTF-8");
    }

    public String sign(long timestamp, String plainText) throws Exception {
        // The newline keeps the timestamp and the text apart, so timestamp 42 with text "abc"
        // signs the UTF-8 bytes of "42\nabc".
        String dataToSign = timestamp + "\n" + plainText;
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(new SecretKeySpec(hmacKey, HMAC_ALGORITHM));
        byte[] sig = mac.doFinal(dataToSign.getBytes("UTF-8"));
        return Base64.encodeToString(sig, Base64.NO_WRAP);
    }

    public boolean verify(long timestamp, String plainText, String signature) throws Exception {
        // A null or empty signature returns false before any MAC is computed.
        if (signature == null || signature.length() == 0) {
            return false;
        }
        String expected = sign(timestamp, plainText);
        // The comparison is on Base64 strings, so only the exact NO_WRAP form that sign produces
        // matches.
        return constantTimeEquals(expected, signature);
    }

    private static void allowAes256OnLegacyAndroid() {
        // From KitKat onward this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return;
        }
        try {
            // Passing null as the target to Field.set works only because isRestricted is a static
            // field; any failure lands in the catch below and is ignored.
            Class<?> jceSecurity = Class.forName("javax.crypto.JceSecurity");
            Field restrictedField = jceSecurity.getDeclaredField("isRestricted");
            restrictedField.setAccessible(true);
            restrictedField.set(null, Boolean.FALSE);
        } catch (Exception ignored) {
            // Field not available on this platform; leave the restriction as is.
        }
    }

    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        // Strings of different lengths return at once, so only strings of equal length reach the
        // loop.
        if (a.length() != b.length()) {
            return false;
        }
        // Every pair of characters is XORed into diff without stopping at the first mismatch, and
        // diff stays 0 only when all pairs are equal.
        int diff = 0;
        for (int i = 0; i < a.length(); i++) {
            diff |= a.charAt(i) ^ b.charAt(i);
        }
        return diff == 0;
    }
}
