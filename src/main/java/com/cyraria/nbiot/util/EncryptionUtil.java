/*
 * Encrypts and decrypts strings by passing them to AesCrypto, along with a key read from a native
 * library and a fixed IV.
 */
package com.cyraria.nbiot.util;

public class EncryptionUtil {
    static {
        // Static initializers run in textual order, so the library is loaded before aesKey calls
        // the native getAESKey.
        System.loadLibrary("keylib");
    }

    private static EncryptionUtil instance;
    private final String iv = "KmStkiZfPOnQWRbI";
    // First 16 characters of the key provided by the native library
    private static String aesKey = getAESKey().substring(0, 16);

    public EncryptionUtil() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized EncryptionUtil getInstance() {
        if (instance == null) {
            instance = new EncryptionUtil();
        }
        return instance;
    }


    public String encrypt(String data) throws Exception {
        return AesCrypto.getInstance().encrypt(data, aesKey, iv);
    }

    public String decrypt(String data) throws Exception {
        return AesCrypto.getInstance().decrypt(data, aesKey, iv);
    }

    public static native String getAESKey();
}
