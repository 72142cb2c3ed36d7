/*
 * Formats bytes as readable strings for display or logs: a dash-separated hex dump and a two-byte
 * version number.
 */
package com.tuya.smart.common;

public class ByteFormatter {

    public static String toHexString(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        // Three characters per byte plus four for the "(0x)" prefix; {0x0A, 0xFF} gives
        // "(0x)0A-FF", since %02X prints a byte as its unsigned value.
        final StringBuilder stringBuilder = new StringBuilder(data.length * 3 + 4);
        stringBuilder.append("(0x)");
        int length = data.length;
        for (int i = 0; i < length; i++) {
            if (i == length - 1) {
                stringBuilder.append(String.format("%02X", data[i]));
            } else {
                stringBuilder.append(String.format("%02X-", data[i]));
            }
        }
        return stringBuilder.toString();
    }

    public static String toVersionString(byte[] data) {
        if (data == null || data.length != 2) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        // Each nibble is one digit group and a zero high nibble is left out, so {0x01, 0x02} gives
        // "1.2" and {0x12, 0x05} gives "12.5".
        int main1 = (data[0] >> 4) & 0x0F;
        int main2 = data[0] & 0x0F;
        int sub1 = (data[1] >> 4) & 0x0F;
        int sub2 = data[1] & 0x0F;

        if (main1 > 0) {
            stringBuilder.append(main1);
        }
        stringBuilder.append(main2);
        stringBuilder.append(".");
        if (sub1 > 0) {
            stringBuilder.append(sub1);
        }
        stringBuilder.append(sub2);
        return stringBuilder.toString();
    }

}
