/*
 * Wraps a newly built AESUtil on each call to encrypt or decrypt byte arrays and hex-text payloads
 * with a key supplied by the caller, and compares dotted version strings. Every encrypt path
 * appends a single 0x00 byte to the plaintext before encryption. The string variants first turn
 * the payload into hex characters through ByteStringUtil or HexUtil. Each method catches cipher
 * exceptions and returns an empty array or an empty string instead of throwing, so an empty result
 * from any of them signals failure.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.tuya.smart.android.common.utils.AESUtil;
import com.tuya.smart.android.common.utils.HexUtil;

/**
 * AES加解密工具类
 */
public class AesCipherUtil {

    private static final String BLE_UTIL_SALT = "BLEUtilhuohuo";


    /**
     * 禁止实例化
     */
    private AesCipherUtil() {
    }

    /**
     * bytes---aes加密
     *
     * @param input
     * @param aseKey
     * @return
     */
    public static byte[] aesEncryptBytes(byte[] input, byte[] aseKey) {
        AESUtil aes = new AESUtil();
        aes.setALGO("AES");
        aes.setKeyValue(aseKey);
        byte ascData[] = input;
        // The buffer is one byte longer than the input to hold the zero terminator, so a 15-byte
        // input is encrypted as 16 bytes.
        byte rawData[] = new byte[ascData.length + 1];
        System.arraycopy(ascData, 0, rawData, 0, ascData.length);
        rawData[rawData.length - 1] = 0; //结尾加0x0

        // Starts as an empty array so that a failed encryption returns zero bytes rather than
        // null.
        byte[] aesStr = new byte[0];
        try {
            aesStr = aes.encryptWithBytes(rawData); //进行aes加密
        } catch (Exception e) {
            e.printStackTrace();
        }

        return aesStr;
    }


    /**
     * bytes---aes解密
     *
     * @param input
     * @param aseKey
     * @return
     */
    public static byte[] aesDecryptBytes(byte[] input, byte[] aseKey) {
        AESUtil aes = new AESUtil();
        // Decryption uses the ECB/NoPadding transformation string, unlike the plain "AES" used by
        // the encrypt methods. The decrypted bytes are returned as they are, so a trailing
        // terminator added on the encrypt side is still present.
        aes.setALGO("AES/ECB/NoPadding");
        aes.setKeyValue(aseKey);
        byte[] dec = null;
        try {
            dec = aes.decryptWithBytes(input);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A failure leaves dec null, and it is swapped for an empty array so callers never receive
        // null.
        if (dec == null) {
            dec = new byte[0];
        }
        return dec;
    }


    /**
     * bytes---aes加密
     *
     * @param input
     * @param aseKey
     * @return
     */
    public static String aesEncryptAsciiHex(byte[] input, byte[] aseKey) {
        AESUtil aes = new AESUtil();
        aes.setALGO("AES");
        aes.setKeyValue(aseKey);
        // Each input byte becomes two lowercase ASCII hex characters, so {0x1A, 0x05} becomes
        // "1a05". With the terminator appended, 5 characters are encrypted.
        byte[] ascData = ByteStringUtil.asciiHexEncode(input);
        byte[] rawData = new byte[ascData.length + 1];
        System.arraycopy(ascData, 0, rawData, 0, ascData.length);
        rawData[rawData.length -1] = 0; //结尾加0x0
        // The hex digits and the zero byte are all single-byte ASCII, so the String built with the
        // default charset has one char per byte of rawData.
        String encrypt = new String(rawData);
        String encryptOver = "";
        try {
            encryptOver = aes.encrypt(encrypt); //进行aes加密
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Still empty when encryption threw; the exception is only printed.
        return encryptOver;
    }


    /**
     * 将字符串的UTF-8字节转换成十六进制字符串后进行加密
     *
     * @param input
     * @param aseKey
     * @return
     */
    public static String aesEncryptHexString(String input, byte[] aseKey) {
        AESUtil aes = new AESUtil();
        aes.setALGO("AES");
        aes.setKeyValue(aseKey);
        // The text is hex encoded from its UTF-8 bytes, so "A" becomes the byte 0x41 and then two
        // hex characters. A non-ASCII character contributes one byte pair for each of its UTF-8
        // bytes.
        byte[] inputStringBytes = ByteStringUtil.toUtf8Bytes(input);
        String inputTransfer = HexUtil.bytesToHexString(inputStringBytes);
        byte[] rawData = new byte[inputTransfer.getBytes().length + 1];
        System.arraycopy(inputTransfer.getBytes(), 0, rawData, 0, inputTransfer.getBytes().length);
        // The same zero terminator as the other encrypt paths is placed after the hex characters.
        rawData[rawData.length - 1] = 0; //结尾加0x0

        String encrypt = new String(rawData);
        String encryptOver = "";
        try {
            // Unlike the other methods, a failure here is swallowed without printing, and "" is
            // returned.
            encryptOver = aes.encrypt(encrypt); //进行aes加密
        } catch (Exception e) {

        }

        return encryptOver;
    }

    /**
     * The ciphertext is passed to AESUtil.decrypt as a hex string. The last byte of the decrypted
     * text is then removed when addZero is false, or overwritten with 0x00 when addZero is true.
     */
    public static String aesDecryptToString(byte[] input, byte[] aseKey, boolean addZero) {
        AESUtil aes = new AESUtil();
        aes.setALGO("AES");
        aes.setKeyValue(aseKey);
        String decrypt = HexUtil.bytesToHexString(input);
        String dec = null;
        try {
            dec = aes.decrypt(decrypt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String ret = "";
        // A null or empty decryption result, including a failed one, produces "".
        if (!TextUtils.isEmpty(dec)) {
            if (!addZero) {
                // Removes the terminator position, so decrypted bytes "1a" plus a final byte, 3
                // bytes in all, give the 2-character "1a".
                byte[] src = new byte[dec.getBytes().length - 1];
                System.arraycopy(dec.getBytes(), 0, src, 0, dec.getBytes().length -1);
                ret = new String(src);
            } else {
                // Keeps the full length but forces the last byte to 0, so "1aX" becomes "1a"
                // followed by 0x00.
                byte[] src = new byte[dec.getBytes().length];
                System.arraycopy(dec.getBytes(), 0, src, 0, dec.getBytes().length - 1);
                src[src.length -1] = 0;
                ret = new String(src);
            }
        }
        return ret;
    }


    /**
     * 比较版本大小，判断targetVersion 版本大于 baseVersion 版本
     * 比较策略 baseVersion 为做对比基准的版本号。baseVersion :2.9.1.1，可以大于 targetVersion = 2.9.1
     * @param baseVersion
     * @param targetVersion
     * @return
     */
    public static boolean isVersionGreater(String baseVersion, String targetVersion) {
        // An empty base counts as older than any target, so the result is true even when the
        // target is also empty. An empty target is never greater.
        if (TextUtils.isEmpty(baseVersion)) {
            return true;
        }
        if (TextUtils.isEmpty(targetVersion)) {
            return false;
        }
        try {
            String[] baseArrays = baseVersion.split("\\.");
            String[] currentArrays = targetVersion.split("\\.");
            // Parts are compared from the left, a missing part counting as 0.
            for (int i = 0; i < Math.max(baseArrays.length, currentArrays.length); i++) {
                int basePart = i < baseArrays.length ? Integer.parseInt(baseArrays[i]) : 0;
                int curPart = i < currentArrays.length ? Integer.parseInt(currentArrays[i]) : 0;
                if (curPart != basePart) {
                    return curPart > basePart;
                }
            }
        } catch (Exception e) {
            // A non-numeric part makes parseInt throw, which ends the comparison with false.
            e.printStackTrace();
        }

        // Equal versions, such as "1.0" and "1.0.0", leave the loop without a difference and are
        // not greater.
        return false;
    }

}
