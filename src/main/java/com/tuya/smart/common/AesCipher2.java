/*
 * Encrypts or decrypts a byte array with an AES key through the platform Cipher, building a fresh
 * Cipher on each call with no shared state. Both methods return their input unchanged when it or
 * the key is null, or when any step throws.
 */
package com.tuya.smart.common;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher2 {

    /**
     * The key bytes go straight into SecretKeySpec, so their length must be one AES accepts (16,
     * 24 or 32 bytes); otherwise init throws and the input comes back as is.
     */
    public static byte[] encrypt(byte[] plainText, byte[] psd) {
        byte[] bytes = plainText;
        if (bytes == null || psd == null) {
            return bytes;
        }

        try {
            SecretKeySpec skeySpec= new SecretKeySpec(psd,"AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] output = cipher.doFinal(plainText);
            bytes = output;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }

    public static byte[] decrypt(byte[] plainText, byte[] psd) {
        byte[] bytes = plainText;
        if (bytes == null || psd == null) {
            return bytes;
        }

        try {
            SecretKeySpec skeySpec= new SecretKeySpec(psd,"AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] output = cipher.doFinal(plainText);
            bytes = output;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }
}
