/*
 * Converts bytes to and from a string of digits, lowercase letters and uppercase letters by
 * treating the data as a bit string cut into 6-bit groups. encodeBase62 maps each group to one
 * character. decodeBase62 maps each character back to 6 bits, then regroups the bits into bytes
 * through IntBytes.hexStringToBytes and ByteArrayCrcUtil.concatByteList. When the input is a
 * multiple of 3 bytes the bit counts line up: 3 bytes give 24 bits and 4 characters, and 4
 * characters give 3 bytes back.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class Base62Codec {

    /**
     * 62进制编码
     */
    public static String encodeBase62(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        // BigInteger drops leading zero bits, so the string is left-padded below to the full
        // data.length * 8 bits; signum 1 keeps a first byte with its high bit set from reading as
        // negative.
        String base = new BigInteger(1, data).toString(2); // 数据字节流 得到2进制数
        final int add_len = (data.length * 8) - base.length(); // 补足为8的倍数缺的位数
        if (add_len > 0) {
            StringBuilder builder = new StringBuilder(base);
            for (int i = 0; i < add_len; i++) { // 用0补齐8的倍数
                builder.insert(0, "0");
            }
            base = builder.toString();
        }
        StringBuilder encoded = new StringBuilder();
        final int len = base.length();
        // Example: bytes 00 00 0A give groups 0, 0, 0, 10, which encode as "000a"; only complete
        // 6-bit groups are turned into characters.
        for (int i = 0; i + 6 <= len; i += 6) { // 把二进制数按6位为一组，编码
            String str = base.substring(i, i + 6);
            int sub = Integer.parseInt(str, 2);
            if (sub < 10) {
                encoded.append(sub);
            } else if (sub < 36) {
                encoded.append((char) (sub + 97 - 10));
            } else if (sub < 62) {
                encoded.append((char) (sub + 65 - 36));
            }
        }
        return encoded.toString();
    }

    /**
     * 62进制解码
     */
    public static byte[] decodeBase62(String enc) {
        if (TextUtils.isEmpty(enc)) {
            return new byte[0];
        }
        StringBuilder decoded = new StringBuilder(); // 把二进制数按6位为一组，还原编码
        for (int i = 0; i < enc.length(); i++) { // 从62个数字字符 到 数字
            char c = enc.charAt(i);
            int decodec;
            if (c >= '0' && c <= '9') {
                decodec = c - '0';
            } else if (c >= 'a' && c <= 'z') {
                decodec = c - 'a' + 10;
            } else if (c >= 'A' && c <= 'Z') {
                decodec = c - 'A' + 36;
            } else {
                decodec = 0;
            }
            String str = Integer.toBinaryString(decodec);
            StringBuilder builder = new StringBuilder(str);
            for (int j = builder.length(); j < 6; j++) { // 补足为6位
                builder.insert(0, "0");
            }
            decoded.append(builder.toString());
        }
        String binaryStr = decoded.toString();
        int alen = binaryStr.length(); // 二进制字符串长度
        // The outer modulo keeps sub_len at 0 when the length is already a multiple of 8, e.g. 24
        // bits from 4 characters.
        int sub_len = (8 - (alen % 8)) % 8; // 补足为8的倍数缺的位数
        for (int i = 0; i < sub_len; i++) {
            decoded.append("1"); // 用1补齐8的倍数
        }
        binaryStr = decoded.toString();
        final int binaryLen = binaryStr.length(); // 二进制字符串长度
        List<byte[]> list = new ArrayList<byte[]>();
        for (int i = 0; i + 8 <= binaryLen; i += 8) { // 把二进制数按8位为一组，解码
            String subStr = binaryStr.substring(i, i + 8);
            Integer sub = Integer.parseInt(subStr, 2); // 2进制字符串 到 数字
            String str = Integer.toHexString(sub); // 数字 到 16进制字符串
            if ((str.length() % 2) != 0) {
                str = "0" + str;
            }
            byte[] bstr = IntBytes.hexStringToBytes(str); // 16进制字符串 到 byte数组
            list.add(bstr);
        }
        byte[] dec = ByteArrayCrcUtil.concatByteList(list); // list 到 byte数组
        return dec;
    }
}
