/*
 * Checks that AesCrypto's decrypt undoes its encrypt for a JSON-like text long enough to span
 * several blocks, using a sixteen-character key and a fixed sixteen-character IV.
 */
package com.cyraria.nbiot.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCryptoTest {
    private static final String IV = "0123456789abcdef";

    @Test
    public void decryptGivesTheTextBack() throws Exception {
        AesCrypto aes = AesCrypto.getInstance();
        String text = "{\"operatorCode\":\"L00001\",\"nonce\":42} and a longer tail to span several blocks";
        String key = "sixteen-byte-key";
        assertEquals(text, aes.decrypt(aes.encrypt(text, key, IV), key, IV));
    }
}
