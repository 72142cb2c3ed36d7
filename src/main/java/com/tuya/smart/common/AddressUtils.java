/*
 * Converts two-byte big-endian unicast addresses between byte arrays, unsigned ints and hex
 * strings; incrementAddress and encodeAddressHex decode through decodeAddress and re-encode, so
 * their results are always two bytes.
 */
package com.tuya.smart.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AddressUtils {
    private static final String TAG = AddressUtils.class.getSimpleName();

    public static byte[] incrementAddress(byte[] elementAddress) {
        int address = decodeAddress(elementAddress);
        // The sum can reach 0x10000, and only its low 16 bits are encoded, so 0xFFFF steps to
        // {0x00,0x00}.
        address++;
        return new byte[]{(byte) (address >> 8 & 0xFF), (byte) (address & 0xFF)};
    }

    public static int decodeAddress(byte[] unicastAddress) {
        // Reads only the first two bytes; the 0xffff mask turns the signed short into 0..65535,
        // e.g. {0x80,0x01} gives 32769.
        return ByteBuffer.wrap(unicastAddress)
                .order(ByteOrder.BIG_ENDIAN)
                .getShort() & 0xffff;
    }

    public static byte[] encodeAddress(int unicastAddress) {
        return new byte[]{(byte) (unicastAddress >> 8 & 0xFF), (byte) (unicastAddress & 0xFF)};
    }

    public static byte[] encodeAddressHex(String hex) {
        return encodeAddress(decodeAddress(ByteUtils.hexToBytes(hex)));
    }
}
