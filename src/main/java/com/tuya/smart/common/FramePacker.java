/*
 * Splits a payload into frames whose header and payload share a 20-byte budget. Each frame starts
 * with its index as a variable-length number, and the first also carries the total length and a
 * version byte; the frames are then combined by ByteArrayUtils.concatAll.
 */
package com.tuya.smart.common;

import java.util.ArrayList;
import java.util.List;

public class FramePacker {

    public static final int MAX_FRAME_SIZE = 20;

    /**
     * 存在一个数据包中包含多条指令的问题，目前蓝牙单个包只能带20个byte,这个类需要将整个数据流打碎成小包
     */
    public static byte[][] packFrames(int version, byte[] data, int ep) {

        byte[][] retByte = new byte[][]{};
        // Null data or a negative ep gives an empty array; data longer than ep is cut to its first
        // ep bytes.
        if (data == null || ep < 0) {
            return retByte;
        }
        if (data.length <= ep) {
            ep = data.length;
        }
        byte[] input = ByteArrayUtils.copyRange(data, 0, ep);
        int pIndex = 0;
        int offset = 0;
        List<byte[]> packages = new ArrayList<>();
        do {
            byte[] head = new byte[]{};
            byte[] pkgIndex = encodeLength(pIndex);
            head = ByteArrayUtils.concat(head, pkgIndex);
            if (pIndex == 0) {
                byte[] frameLength = encodeLength(ep);
                // The version sits in the high nibble, e.g. version 2 gives 0x20.
                byte bByte = (byte) (version << 4);
                head = ByteArrayUtils.concat(head, frameLength);
                head = ByteArrayUtils.concat(head, new byte[]{bByte});
            }
            // For the first frame with ep 50 the header is {0x00,0x32,version byte}, leaving 17
            // bytes of the budget for payload.
            int remindLength = MAX_FRAME_SIZE - head.length;
            byte[] per = ByteArrayUtils.copyRange(input, offset, remindLength);
            byte[] frame = ByteArrayUtils.concat(head, per);
            packages.add(frame);
            offset += per.length;
            pIndex++;
        } while (offset < ep);
        retByte = ByteArrayUtils.concatAll(packages);
        return retByte;
    }

    /**
     * 将数字生成变长字节
     */
    private static byte[] encodeLength(final int inputLength) {
        int value = inputLength;
        byte[] result = new byte[]{};
        do {
            // Seven bits per byte, lowest group first, with 0x80 marking that more bytes follow:
            // 300 encodes as {0xAC,0x02} and 0 as {0x00}.
            int per = value % 128;
            value = value / 128;
            if (value > 0) {
                per |= 0x80;
            }
            byte b = (byte) per;
            result = ByteArrayUtils.concat(result, new byte[]{b});
        } while (value > 0);
        return result;
    }

    public static void main(String[] args) {

    }
}
