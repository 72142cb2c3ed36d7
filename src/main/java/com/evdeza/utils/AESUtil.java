/*
 * Turns Base64 ciphertext into UTF-8 text with the fixed key.
 */
package com.evdeza.utils;

import com.tuya.smart.common.AesCipher2;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decrypts what the JS side encrypted with the module's AES key (AES/ECB/PKCS5, Base64 text).
 * The key is a placeholder that an integrator replaces with the app's own 16-byte key.
 */
public class AESUtil {

    private static final String KEY = "YOUR_AES_KEY_16B";

    /**
     * Base64.getDecoder accepts only the basic alphabet without line breaks, so other input throws
     * IllegalArgumentException before decryption starts. The key's UTF-8 bytes are taken again on
     * each call.
     */
    public static String decrypt(String encrypted) {
        byte[] plain = AesCipher2.decrypt(Base64.getDecoder().decode(encrypted), KEY.getBytes(StandardCharsets.UTF_8));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
