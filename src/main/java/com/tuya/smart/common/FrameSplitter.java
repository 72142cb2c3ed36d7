/*
 * Cuts the first packageSize bytes of a buffer into frames of at most 20 bytes. Each frame starts
 * with its index as a varint; the first frame also carries the total length as a varint and a byte
 * with the version in its high four bits.
 */
package com.tuya.smart.common;

import java.util.ArrayList;
import java.util.List;

public class FrameSplitter {
    public static final int FRAME_SIZE = 20;

    public static byte[][] splitFrames(int version,byte[] data, int packageSize) {

        if (data == null || packageSize < 0) {
            return new byte[0][];
        }

        if (data.length <= packageSize) {
            // packageSize is capped at the data length, so a larger value sends the whole buffer.
            packageSize = data.length;
        }

        byte[] contentBytes = ByteArrayCrcUtil.copyOfLength(data, 0, packageSize);

        int totalL = packageSize;
        int pIndex = 0;
        int offset = 0;
        List<byte[]> packages = new ArrayList<>();
        // do-while, so empty data or a zero packageSize still yields one frame holding only the
        // header.
        do {
            byte[] packIndex = new byte[]{};

            byte[] packagePreKey = encodeVarint(pIndex);
            packIndex = ByteArrayCrcUtil.concatBytes(packIndex, packagePreKey);

            if (pIndex == 0) {
                byte[] encodeVarint = encodeVarint(totalL);

                // The version goes in the high nibble, so version 2 becomes 0x20.
                byte typ = (byte) (version << 4);

                packIndex = ByteArrayCrcUtil.concatBytes(packIndex, encodeVarint);
                packIndex = ByteArrayCrcUtil.concatBytes(packIndex, new byte[]{typ});
            }

            // For 30 bytes, frame 0 has a 3-byte header and 17 data bytes; frame 1 has a 1-byte
            // header and the remaining 13.
            int remainlength = FRAME_SIZE - (packIndex.length);
            byte[] subdata = ByteArrayCrcUtil.copyOfLength(contentBytes, offset, remainlength);

            byte[] frame = ByteArrayCrcUtil.concatBytes(packIndex, subdata);

            packages.add(frame);
            offset += subdata.length;
            pIndex ++;
        } while (offset < totalL);
        return ByteArrayCrcUtil.byteListToArray(packages);
    }

    /**
     * Writes the low 7 bits first and sets the high bit while more follow, so 300 becomes 0xAC,
     * 0x02 and 0 becomes a single 0x00.
     */
    private static byte[] encodeVarint(int value) {
        byte[] bytes = new byte[0];
        do {
            int towrite = value % 0x80;
            value = value / 0x80;
            if (value > 0) {
                towrite |= 0x80;
            }
            bytes = ByteArrayCrcUtil.concatBytes(bytes, new byte[]{(byte)towrite});
        } while (value > 0);
        return bytes;
    }

}
