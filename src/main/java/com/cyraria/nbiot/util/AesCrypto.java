/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, taking key and IV as
 * strings and carrying ciphertext as Base64 text, so decrypt reverses encrypt given the same key
 * and vector. getInstance lazily creates one shared instance, which holds no state, and each call
 * builds its own Cipher.
 */
package com.cyraria.nbiot.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    private static AesCrypto sInstance;

    private AesCrypto(){}

    public static AesCrypto getInstance(){
        if(sInstance == null) {
            sInstance = new AesCrypto();
        }
        return sInstance;
    }

    public String encrypt(String param, String key, String vector)
            throws Exception {

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // init throws unless the key bytes number 16, 24 or 32 and the vector bytes number 16.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(vector.getBytes());

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        byte[] encrypted = cipher.doFinal(param.getBytes("utf-8"));

        return new String(Base64.encode(encrypted, Base64.DEFAULT));
    }

    public String decrypt(String param, String key, String vector)
            throws Exception {
        byte[] raw = key.getBytes("ASCII");
        SecretKeySpec keySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(vector.getBytes()));
        byte[] original = cipher.doFinal(Base64.decode(param, Base64.DEFAULT));

        return new String(original, "utf-8");
    }
}
