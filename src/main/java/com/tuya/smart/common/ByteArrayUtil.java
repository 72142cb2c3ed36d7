/*
 * Static helpers turn byte arrays into hex, ASCII or UTF-8 text and back, pack and unpack 16- and
 * 32-bit integers in both byte orders, and concatenate, slice, split and reverse arrays. Besides
 * the clamped copy methods, it adds copyBytesLength and copyFromOffset, which copy exactly the
 * requested range without clamping. The only shared state is the constant hex table and charset,
 * so calls do not depend on each other. Unlike ByteArrayCrcUtil, concatByteList and copyOfLength
 * return null rather than an empty array for null input.
 */
package com.tuya.smart.common;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.List;

/**
 * 提供二进制数组处理及编码转换相关的静态方法
 */
public class ByteArrayUtil {
    /**
     * Nibble-to-digit table used only by bytesToDisplayHex, producing uppercase output.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * 对字节转换成String类型(length=3n-1), 可用于打印输出以方便查阅
     * @param data
     * @return
     */
    public static String bytesToDisplayHex(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        // Two digits per byte plus a dash between neighbours gives 3n-1 chars, so three bytes need
        // 8.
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


    /**
     * Looks up an uppercase digit's value, yielding -1 for anything outside "0123456789ABCDEF".
     */
    private static byte hexCharValue(final char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
    /**
     * 将字节转换成十六进制String类型(length=2n)
     * @param src
     * @return
     */
    public static String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        // Empty input returns null, so callers must check before using the string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Pads single-digit values: 0x05 becomes "05", not "5".
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * hexString---转---byte[]
     * @param s
     * @return
     */
    public static byte[] hexStringToBytes(final String s) {
        byte[] d = null;
        if ((s != null) && !s.equals("")) {
            // Upper-casing before lookup lets the lowercase output of bytesToHexString decode.
            // Integer halving ignores a trailing odd character.
            final String upperCase = s.toUpperCase();
            d = new byte[upperCase.length() / 2];
            final char[] hexChars = upperCase.toCharArray();
            for (int i = 0; i < d.length; ++i) {
                final int pos = i * 2;
                // "3C" decodes to 0x3C: the first digit fills the high nibble and the second the
                // low one.
                d[i] = (byte) (hexCharValue(hexChars[pos]) << 4 | (byte) hexCharValue(hexChars[pos + 1]));
            }
        }
        return d;
    }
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
            // Keeps the low 8 bits of each char, so 'A' gives 0x41.
            asc[i] = (byte)src.charAt(i);
        }
        return asc;
    }

    public static String bytesToUtf8String(byte[] bytes) {
        return bytes == null ? null : new String(bytes, UTF8_CHARSET);
    }
    public static byte[] utf8StringToBytes(String cmd) {
        return cmd.getBytes(UTF8_CHARSET);
    }


    public static int bytesToInt(byte[] v) {
        if (v == null) {
            return 0;
        }
        // Two's-complement big-endian, low 32 bits kept: {0x00, 0x80} gives 128, {0x80} gives
        // -128.
        BigInteger bigInt = new BigInteger(v);
        return bigInt.intValue();
    }
    public static int bytesToShortBigEndian(byte[] v) {
        if (v == null || v.length < 2) {
            return 0;
        }
        // Reads only the first two bytes; any further bytes are ignored.
        return ((v[0] & 0xFF)<<8) | (v[1] & 0xFF);
    }
    public static int bytesToIntBigEndian(byte[] src, int offset) {
        // Returns 0 unless four bytes exist from offset onward.
        if( src == null || src.length < offset + 4) {
            return 0;
        }
        return (src[offset]&0xFF)<<24 | (src[offset+1]&0xFF)<<16 | (src[offset+2]&0xFF)<<8 | src[offset+3]&0xFF;
    }

    public static int bytesToShortLittleEndian(byte[] v) {
        if (v == null || v.length < 2) {
            return 0;
        }
        // Reads v[0] as the low byte: {0xCD, 0xAB} gives 0xABCD.
        return ((v[1] & 0xFF)<<8) | (v[0] & 0xFF);
    }
    public static int bytesToIntLittleEndian(byte[] src, int offset) {
        if( src == null || src.length < offset + 4) {
            return 0;
        }
        // The byte at offset+3 fills the top 8 bits, so a value of 0x80 or more there makes the
        // result negative.
        return src[offset]&0xFF | (src[offset+1]&0xFF)<<8 | (src[offset+2]&0xFF)<<16 | (src[offset+3]&0xFF)<<24;
    }

    public static byte[] shortToBytesBigEndian(int num) {
        byte[] b = new byte[2];
        b[1] = (byte) (num & 0xFF);
        // Bits above the low 16 are discarded: 70000 (0x11170) gives {0x11, 0x70}.
        b[0] = (byte) ((num>>8) & 0xFF);
        return b;
    }
    public static byte[] intToBytesBigEndian(int value){
        byte[] byteNum = new byte[4];
        // 0x01020304 yields {0x01, 0x02, 0x03, 0x04}.
        byteNum[0] = (byte) ((value >> 24) & 0xFF);
        byteNum[1] = (byte) ((value >> 16) & 0xFF);
        byteNum[2] = (byte) ((value >> 8) & 0xFF);
        byteNum[3] = (byte) (value & 0xFF);
        return byteNum;
    }
    public static byte[] shortToBytesLittleEndian(int num) {
        byte b[] = new byte[2];
        b[0] = (byte) (num & 0xFF);
        b[1] = (byte) ((num >> 8) & 0xFF);
        return b;
    }

    public static byte[] intToBytesLittleEndian(int value){
        byte byteNum[] = new byte[4];
        // 0x01020304 yields {0x04, 0x03, 0x02, 0x01}.
        byteNum[0] = (byte) (value & 0xFF);
        byteNum[1] = (byte) ((value >> 8) & 0xFF);
        byteNum[2] = (byte) ((value >> 16) & 0xFF);
        byteNum[3] = (byte) ((value >> 24) & 0xFF);
        return byteNum;
    }

    /**
     * 合并两个字节数组
     * @param data1
     * @param data2
     * @return
     */
    public static byte[] concatBytes(final byte[] data1, final byte[] data2){
        // Both arguments are required; the result holds data1 followed by data2.
        byte[] data3 = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, data3, 0, data1.length);
        System.arraycopy(data2, 0, data3, data1.length, data2.length);
        return data3;
    }

    /**
     * 合并一个字节数组数据切片
     * @param bytes
     * @return
     */
    public static byte[] concatByteList(final List<byte[]> bytes){
        if(bytes == null) {
            // A null list returns null; a null element inside the list is not checked.
            return null;
        }
        int size = 0;
        for(int i = 0; i < bytes.size(); i++) {
            size += bytes.get(i).length;
        }
        byte[] result = new byte[size];
        int lastPos = 0;
        for(int i = 0; i < bytes.size(); i++) {
            System.arraycopy(bytes.get(i), 0, result, lastPos, bytes.get(i).length);
            // Each slice is copied at the running offset, so the output follows list order.
            lastPos += bytes.get(i).length;
        }
        return result;
    }

    /**
     * 拷贝字节数组中指定位置的数据
     * @param bytes
     * @param start 开始
     * @param end 结束位置
     * @return [start, end)字节数据
     */
    public static byte[] copySubrange(final byte[] bytes, int start, int end){
        if (bytes == null) {
            return null;
        }
        // Clamps end to the length, and start to between 0 and the length. For 8 bytes, start -3
        // and end 4 copy indices 0 to 3.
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

    /**
     * 拷贝一定长度的字节数据
     *
     * @param bytes
     * @param index
     * @param length
     * @return
     */
    public static byte[] copyOfLength(final byte[] bytes, int index, int length){
        if (bytes == null) {
            return null;
        }
        // A start past the end becomes the length, leaving nothing to copy.
        if(index > bytes.length){
            index = bytes.length;
        }

        byte[] nByte = null;
        int remind = bytes.length - index;
        // Caps the copy at the remaining bytes: 10 bytes, index 7, length 9 copy 3.
        if(remind <= length) {
            length = remind;
        }

        nByte = new byte[length];
        System.arraycopy(bytes, index, nByte, 0, length);

        return nByte;
    }

    /**
     * 拷贝一段字节数据
     *
     * @param bytes      字节数据
     * @param offset 起始位置
     * @param len    长度
     * @return 数据切片
     */
    public static byte[] copyBytesLength(byte[] bytes, int offset, int len) {
        // No clamping is done: offset and len must lie inside bytes, or System.arraycopy throws.
        byte[] result = new byte[len];
        System.arraycopy(bytes, offset,
                result, 0, len);
        return result;
    }

    /**
     * 拷贝字节数据从指定位置之后
     *
     * @param bytes
     * @param offset
     * @return
     */
    public static byte[] copyFromOffset(byte[] bytes, int offset) {
        // Copies everything from offset to the end, so offset 2 on 5 bytes returns 3 bytes, and
        // offset equal to the length returns an empty array.
        return copyBytesLength(bytes, offset, bytes.length - offset);
    }

    /**
     * 拆分字节数据，每length个字节一组，最后一组不足length时有几个数，就有几个数据
     * @param source
     * @param length
     * @return
     */
    public static byte[][] splitBytes(final byte[] source, int length) {
        byte[][] newByte = null;
        if (source == null) {
            return newByte;
        }
        // TODO, 检查length
        int size = (source.length / length) + ((source.length % length)==0 ? 0 : 1);
        // The chunk count is the ceiling of source.length / length: 9 bytes in chunks of 3 make
        // exactly 3.
        newByte = new byte[size][];
        int remindLength = source.length;
        for(int i = 0; i < size; i++) {
            int chunkLength = length;
            // Once the remaining bytes no longer exceed length, that chunk takes only what is
            // left: 7 bytes by 3 end with a single byte.
            if (remindLength <= length) {
                // 小于等于
                chunkLength = remindLength;
            }
            byte[] nByte = new byte[chunkLength];
            System.arraycopy(source, i * length, nByte, 0, chunkLength);
            newByte[i] = nByte;
            remindLength -= length;
        }
        return newByte;
    }

    /**
     * 逆转字节数据中各个字节的顺序
     * @param a 原字节数据
     * @return 逆序后的数据
     */
    public static byte[] reverseBytes(final byte[] a) {
        if (a == null) {
            return null;
        }
        int i = 0;
        int j = a.length;
        byte[] b = new byte[j];
        // Walks a forward while j walks b backward, so {1, 2, 3} becomes {3, 2, 1}.
        while (j-- > 0) {
            b[j] = a[i++];
        }
        return b;
    }

}
