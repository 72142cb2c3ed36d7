/*
 * Static helpers for byte arrays: hex formatting and parsing, ASCII and UTF-8 conversion, big- and
 * little-endian integer packing, and slicing, joining, splitting and reversing arrays. Many of
 * them answer a null input with null, an empty string or 0 instead of throwing, while concat,
 * copyTail, copyBytes and the string converters need non-null input.
 */
package com.tuya.smart.common;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.List;

/**
 * utility class processing bytes
 */
public class ByteUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String toHexDump(byte[] array) {
        if (array == null || array.length == 0) {
            return "";
        }
        // Three chars per byte minus the trailing separator, e.g. {0x0A,0xFF} becomes "(0x)
        // 0A-FF".
        char[] result = new char[array.length * 3 - 1];
        for (int i = 0; i < array.length; i++) {
            int v = array[i] & 0xFF;
            result[i * 3] = HEX_DIGITS[v >>> 4];
            result[i * 3 + 1] = HEX_DIGITS[v & 0x0F];
            if (i != array.length - 1)
                result[i * 3 + 2] = '-';
        }

        return "(0x) " + new String(result);
    }

    private static byte hexDigitValue(char ch) {
        // Only uppercase digits are found; any other character, a lowercase one included, gives
        // -1, which is why hexToBytes uppercases its input first.
        return (byte) "0123456789ABCDEF".indexOf(ch);
    }

    /**
     * Turn the byte array into a hexadecimal string
     *
     * @param src src a byte array
     * @return a hexadecimal string represent in bytes
     */
    public static String toHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input yields null here, where toHexDump gives an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            // Integer.toHexString is lowercase and drops the leading zero, so 0x05 is padded to
            // "05" and 0xAB comes out as "ab".
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * convert hex string to bytes
     *
     * @param hexString input hex string
     * @return hexadecimal string represent in bytes
     */
    public static byte[] hexToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        // An odd-length string ignores its last character: "ABC" gives {0xAB}.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (hexDigitValue(hexChars[pos]) << 4 | hexDigitValue(hexChars[pos + 1]));
        }
        return d;
    }

    public static String bytesToAscii(byte[] asc) {
        StringBuffer tStringBuf = new StringBuffer();
        char[] tChars = new char[asc.length];
        for (int i = 0; i < asc.length; i++) {
            // The byte is sign-extended into the char, so 0x41 becomes 'A' but 0x80 becomes
            // U+FF80.
            tChars[i] = (char) asc[i];
        }
        tStringBuf.append(tChars);
        return tStringBuf.toString();
    }

    public static byte[] asciiToBytes(String src) {
        byte[] asc = new byte[src.length()];
        for (int i = 0; i < src.length(); i++) {
            // Keeps only the low 8 bits of each char.
            asc[i] = (byte) src.charAt(i);
        }
        return asc;
    }

    public static String bytesToString(byte[] bytes) {
        return bytes == null ? null : new String(bytes, UTF_8);
    }

    public static byte[] stringToUtf8Bytes(String cmd) {
        return cmd.getBytes(UTF_8);
    }

    public static int bytesToInt(byte[] v) {
        // BigInteger reads the array as a signed big-endian number and intValue keeps its low 32
        // bits, so {0xFF} gives -1 and {0x00,0xFF} gives 255.
        return v == null ? 0 : new BigInteger(v).intValue();
    }

    public static int bytesToUnsignedShortBE(byte[] v) {
        // {0x12,0x34} gives 0x1234 (4660); bytes past the second are ignored and fewer than two
        // give 0.
        return v != null && v.length >= 2 ? (v[0] & 0xff) << 8 | v[1] & 0xff : 0;
    }

    // bigendian
    public static int readIntBigEndian(final byte[] src, int start) {
        // Gives 0 when fewer than four bytes follow start, the same value as four encoded zero
        // bytes.
        return src != null && src.length >= start + 4 ?
                (src[start] & 0xFF) << 24 |
                        (src[start + 1] & 0xFF) << 16 |
                        (src[start + 2] & 0xFF) << 8 |
                        (src[start + 3] & 0xFF) : 0;
    }

    // low endian
    public static int readShortLittleEndian(final byte[] v) {
        // {0x34,0x12} gives 0x1234.
        return v != null && v.length >= 2 ?
                (v[0] & 0xFF) | (v[1] & 0xFF) << 8 : 0;
    }

    // low endian
    public static int readIntLittleEndian(final byte[] src, int start) {
        return src != null && src.length >= start + 4 ?
                src[start] & 0xFF |
                        (src[start + 1] & 0xFF) << 8 |
                        (src[start + 2] & 0xFF) << 16 |
                        (src[start + 3] & 0xFF) << 24 : 0;
    }

    public static byte[] shortToBytesBigEndian(int num) {
        byte[] b = new byte[2];
        // Only the low 16 bits of num are kept, e.g. 0x12345 gives {0x23,0x45}.
        b[1] = (byte) (num & 0xFF);
        b[0] = (byte) ((num >> 8) & 0xFF);
        return b;
    }

    public static byte[] intToBytesBigEndian(int a) {
        return new byte[]{
                (byte) (a >> 24 & 0xFF),
                (byte) (a >> 16 & 0xFF),
                (byte) (a >> 8 & 0xFF),
                (byte) (a & 0xFF)
        };
    }

    public static byte[] shortToBytesLittleEndian(int num) {
        // 0x1234 gives {0x34,0x12}.
        byte[] b = new byte[]{
                (byte) (num & 0xFF),
                (byte) ((num >> 8) & 0xFF)};
        return b;
    }

    public static byte[] intToBytesLittleEndian(int a) {
        // 0x01020304 gives {0x04,0x03,0x02,0x01}.
        return new byte[]{
                (byte) (a & 0xFF),
                (byte) (a >> 8 & 0xFF),
                (byte) (a >> 16 & 0xFF),
                (byte) (a >> 24 & 0xFF)};
    }

    // byte[] addition of data1 and data2
    public static byte[] concat(byte[] data1, byte[] data2) {
        // data2 follows data1 in the result; neither may be null.
        byte[] data3 = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, data3, 0, data1.length);
        System.arraycopy(data2, 0, data3, data1.length, data2.length);
        return data3;
    }

    // byte[] addition of list
    public static byte[] concatAll(List<byte[]> buffer) {
        if (null == buffer) {
            return null;
        }
        int size = 0;
        // The first pass sums the lengths so the result is allocated once; the second copies each
        // array at the running offset lastPos, so a null element throws.
        for (int i = 0; i < buffer.size(); i++) {
            size += buffer.get(i).length;
        }
        byte[] result = new byte[size];
        int lastPos = 0;
        for (int i = 0; i < buffer.size(); i++) {
            System.arraycopy(buffer.get(i), 0, result, lastPos, buffer.get(i).length);
            lastPos += buffer.get(i).length;
        }
        return result;
    }

    public static byte[] copyRange(byte[] bytes, int start, int end) {
        if (bytes == null) {
            return null;
        }
        // end is clamped to the length and start to 0..length, e.g. {1,2,3,4} with start 1 and end
        // 10 gives {2,3,4}; end is not raised to start, so it must be at least start.
        if (bytes.length <= end) {
            end = bytes.length;
        }
        if (start > bytes.length) {
            start = bytes.length;
        }
        if (start <= 0) {
            start = 0;
        }
        int l = end - start;
        byte[] nByte = new byte[l];
        System.arraycopy(bytes, start, nByte, 0, l);
        return nByte;
    }


    public static byte[] copyLength(byte[] bytes, int index, int length) {
        if (bytes == null) {
            return null;
        }
        if (index > bytes.length) {
            index = bytes.length;
        }
        // index clamps to the length and length to the bytes remaining, so {1,2,3} from index 1
        // with length 5 gives {2,3}.
        int remind = bytes.length - index;
        if (remind <= length) {
            length = remind;
        }

        byte[] nByte = new byte[length];
        System.arraycopy(bytes, index, nByte, 0, length);
        return nByte;
    }

    public static byte[][] splitIntoChunks(byte[] source, int length) {
        if (null == source) {
            return null;
        }
        // Ceiling division: 45 bytes in chunks of 20 gives three chunks of 20, 20 and 5 bytes; a
        // length of 0 throws ArithmeticException and an empty source gives an empty outer array.
        int size = source.length / length + (source.length % length == 0 ? 0 : 1);
        byte[][] newByte = new byte[size][];
        int remindLength = source.length;
        for (int i = 0; i < size; i++) {
            int i1 = remindLength > length ? length : remindLength;
            byte[] nByte = new byte[i1];
            System.arraycopy(source, i * length, nByte, 0, i1);
            newByte[i] = nByte;
            // Can go negative after the last chunk; the loop is bounded by size, computed
            // beforehand, so that value is never used.
            remindLength = remindLength - length;
        }
        return newByte;
    }

    public static byte[] reverse(final byte[] a) {
        if (a == null) {
            return null;
        }
        int p1 = 0;
        int p2 = a.length;
        byte[] result = new byte[p2];

        // p2 walks down from the end while p1 walks up, filling a new array and leaving the input
        // untouched.
        while (--p2 >= 0) {
            result[p2] = a[p1++];
        }
        return result;
    }

    public static byte[] copyTail(byte[] bytes, int offset) {
        // Copies from offset to the end of the array.
        return copyBytes(bytes, offset, bytes.length - offset);
    }

    public static byte[] copyBytes(byte[] bytes, int offset, int len) {
        // Nothing is clamped: an offset or len outside the array makes System.arraycopy throw
        // IndexOutOfBoundsException.
        byte[] result = new byte[len];
        System.arraycopy(bytes, offset, result, 0, len);
        return result;
    }


}
