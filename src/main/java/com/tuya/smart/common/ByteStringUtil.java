/*
 * Converts between byte arrays and ASCII, UTF-8 or hex text, and checks whether bytes are
 * printable ASCII. AesCipherUtil uses toUtf8Bytes and asciiHexEncode to build the text it
 * encrypts. asciiHexEncode writes lowercase digits while hexStringToBytes upper-cases before
 * decoding, so the first's output decodes with the second.
 */
package com.tuya.smart.common;

import java.nio.charset.Charset;

public class ByteStringUtil {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public static String bytesToAsciiString(byte[] asc) {
        StringBuffer tStringBuf = new StringBuffer();
        char[] tChars = new char[asc.length];
        for (int i=0; i<asc.length; i++) {
            tChars[i] = (char)asc[i];
        }
        tStringBuf.append(tChars);
        return tStringBuf.toString();
    }

    public static byte[] asciiStringToBytes(String src) {
        byte[] asc = new byte[src.length()];
        for (int i = 0; i < src.length(); i++) {
            // Only the low byte of each char is stored.
            asc[i] = (byte)src.charAt(i);
        }
        return asc;
    }

    public static void main(String[] args) {
    }

    /**
     * 检查二进制是否是ASCII可打印字符
     * @param input
     * @return
     */
    public static boolean isPrintableAscii(byte[] input) {
        if (null == input || input.length == 0) {
            return false;
        }
        for (byte per : input) {
            // Printable means 32 (space) to 126 ('~') inclusive. Null or empty input counts as not
            // printable.
            int value = (int) (per & 0xFF);
            if (value < 32 || value > 126) {
                return false;
            }
        }
        return true;
    }
    public static String toHexDisplay(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        // n bytes need 2n digits plus n-1 dashes, so {0x01, 0x02} gives "(0x) 01-02".
        char[] out = new char[data.length * 3 - 1];
        for (int j = 0; j < data.length; j++) {
            int v = data[j] & 0xFF;
            out[j * 3] = HEX_DIGITS[v >>> 4];
            out[j * 3 + 1] = HEX_DIGITS[v & 0x0F];
            if (j != data.length -1) {
                out[j * 3 + 2] = '-';
            }
        }
        return "(0x) " + new String(out);
    }

    public static byte[] toUtf8Bytes(String cmd) {
        return cmd.getBytes(UTF8_CHARSET);
    }

    public static String toUtf8String(byte[] bytes) {
        return bytes == null ? null : new String(bytes, UTF8_CHARSET);
    }

    public static byte[] asciiHexEncode(byte[] src) {
        byte[] asc = new byte[src.length*2];
        for (int i = 0; i < src.length; i++) {
            // The shift binds tighter than the mask, and the mask drops the sign extension: 0xAB
            // shifts to -6, and -6 & 0xf gives 0xA.
            int heigh = src[i] >> 4 & 0xf;
            asc[i*2] = hexDigitByte(heigh);
            int low = src[i] & 0xf;
            asc[i*2 + 1] = hexDigitByte(low);
        }
        return asc;
    }

    private static byte hexDigitByte(int i) {
        // Digits 0-9 map to '0'-'9' and 10-15 to lowercase 'a'-'f', so 0xAB encodes as "ab".
        return i < 10 ? (byte)(i + '0') : (byte)(i + 'a' - 10);
    }

    private static byte hexCharValue(final char c) {
        // Yields -1 for a character outside the uppercase table.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * hexString---转---byte[]
     *
     * @return
     */
    public static byte[] hexStringToBytes(final String s) {
        byte[] d = null;
        if ((s != null) && !s.equals("")) {
            final String upperCase = s.toUpperCase();
            // Upper-casing lets the lowercase output of asciiHexEncode decode. An odd final
            // character is dropped by the halved length.
            d = new byte[upperCase.length() / 2];
            final char[] hexChars = upperCase.toCharArray();
            for (int i = 0; i < d.length; ++i) {
                final int pos = i * 2;
                d[i] = (byte) (hexCharValue(hexChars[pos]) << 4 | (byte) hexCharValue(hexChars[pos + 1]));
            }
        }
        return d;
    }
}
