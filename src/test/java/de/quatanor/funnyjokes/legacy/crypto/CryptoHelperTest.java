/*
 * Checks that text survives an encrypt and decrypt round trip through CryptoHelper, and that a
 * signature over a number and a text verifies only with that exact pair and the same second key.
 */
package de.quatanor.funnyjokes.legacy.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CryptoHelper as a caller uses it. */
@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {
    private static String key(int fill) {
        // 32 bytes all set to fill, Base64 without line breaks, so each fill value gives a
        // different fixed key.
        byte[] bytes = new byte[32];
        java.util.Arrays.fill(bytes, (byte) fill);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Test
    public void encryptDecryptSignVerify() throws Exception {
        CryptoHelper crypto = CryptoHelper.fromBase64Keys(key(1), key(2));
        String first = crypto.encrypt("Ein Witz über Käse");
        // Two encryptions of the same text must differ.
        assertNotEquals(first, crypto.encrypt("Ein Witz über Käse"));
        assertEquals("Ein Witz über Käse", crypto.decrypt(first));

        String signature = crypto.sign(42L, "hi");
        assertTrue(crypto.verify(42L, "hi", signature));
        assertFalse(crypto.verify(42L, "ho", signature));
        assertFalse(crypto.verify(43L, "hi", signature));
        // Same first key, different second key: the signature must fail.
        assertFalse(CryptoHelper.fromBase64Keys(key(1), key(3)).verify(42L, "hi", signature));
    }
}
