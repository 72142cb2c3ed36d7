/*
 * Rebuilds one encrypted message from numbered Bluetooth frames, decrypts it and returns it as a
 * fixed-size block. unpack keeps state across calls: a frame with index 0 resets the buffers,
 * reads the total length and a flag byte, and each later frame must carry a larger index. Each
 * frame's payload is appended until the received byte count reaches the declared length. parse
 * returns null while frames are still missing or out of order. Once the message is complete, it
 * returns 260 bytes.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.common.utils.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class V1PlusReceiver implements FrameReceiver {


    private final int STATUS_OK = 0;
    private final int STATUS_WAIT = 1;
    private final int STATUS_BAD_ORDER = 2;
    private final int STATUS_ERROR = 3;
    /**
     * Index of the last accepted frame; later frames must exceed it.
     */
    private int lastIndex = 0;
    private int maxLength = 0;
    private int receivedLength = 0;
    private List<byte[]> packets = new ArrayList<>();
    /**
     * High nibble of the first frame's flag byte; parse uses it as the key slot for decryption.
     */
    private int encryptFlag = 0;
    private int keyIndex = 0;
    private static final String TAG = "V1PlusDataReceiver";

    private SecretKeyProvider secretKey;


    public V1PlusReceiver(SecretKeyProvider secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public byte[] getInitKey() {
        // Always slot 5 of the provider, independent of the flag byte in any frame.
        return secretKey.keyAt(5);
    }

    /**
     * Returns the payloads stored so far; they stay available after a complete parse until the
     * next index-0 frame clears them.
     */
    public byte[] joinPackets() {
        return ByteArrayCrcUtil.concatByteList(packets);
    }

    @Override
    public byte[] parse(byte[] receive) {
        byte[] received = null;
        int ret = unpack(receive);
        if (ret == STATUS_OK) {
            L.w(TAG, "parseDataReceived: MTP_OK start parse");
            byte[] encryptData = ByteArrayCrcUtil.concatByteList(packets);
            // The key is chosen by encryptFlag; keyIndex is not consulted here.
            byte[] pwdKey = secretKey.keyAt(encryptFlag);
            byte[] value = AesCipherUtil.aesDecryptBytes(encryptData, pwdKey);
            if (value != null && value.length > 4) {
                // Decrypted layout: 2-byte sequence number, 1-byte type, 1-byte length, then
                // parameters. The sequence number is read past and dropped from the output.
                ByteBuffer byteBuffer = ByteBuffer.wrap(value);
                byte[] sn = new byte[2];
                byteBuffer.get(sn);
                int type = byteBuffer.get() & 0xff;
                int length = byteBuffer.get() & 0xff;
                // Everything after the 4-byte header is copied; the length byte is passed on but
                // not used to trim the copy.
                byte[] param = ByteArrayCrcUtil.copyOfLength(value, 4, value.length - 4);
                byte[] head = {(byte) type, (byte) length};
                byte[] data = ByteArrayCrcUtil.concatBytes(head, param);
                // Pads to 260 bytes with 0xFF. Example: 10 parameter bytes give a 12-byte data
                // block plus 248 fill bytes, and data of 260 or more bytes gets no fill.
                int fillLength = Math.max(0, 260 - data.length);
                //将数据后面阔内容阔长度填充
                byte[] fill = new byte[fillLength];
                Arrays.fill(fill, (byte) 0xFF);
                received = ByteArrayCrcUtil.concatBytes(data, fill);
            } else {
                L.e(TAG, "parseDataReceived: decrypt error = " + ByteFormatter.toHexString(value));
                // A failed or too-short decryption still yields 260 bytes, all 0xFF, so callers
                // get a non-null block once the frames are complete.
                received = new byte[260];
                Arrays.fill(received, (byte) 0xFF);
            }
        } else if (ret == STATUS_WAIT) {
            L.d(TAG, "parseDataReceived: wait for next frame");
        } else {
            L.e(TAG, "parseDataReceived: something wrong");
        }
        return received;
    }

    /**
     * 处理 数据包 组包合包
     *
     * @param bytes
     * @return
     */
    private int unpack(byte[] bytes) {
        int status = STATUS_BAD_ORDER;
        if (null == bytes || bytes.length == 0) {
            return status;
        }

        int index = 0;
        int i;
        for (i = 0; (i < 4 && i < bytes.length); i++) {
            //取出数据包的  0-3个字节
            byte b = bytes[i];
            // The frame index is a little-endian varint: 7 bits per byte, with the top bit meaning
            // another byte follows. Example: 0x81 0x01 gives 1 | (1 << 7) = 129, and the payload
            // starts at offset 2.
            index |= (b & 0x7f) << (7 * i);
            //是不是还有更多 片
            if (((b >> 7) & 0x1) == 0) {
                break;
            }
        }
        // Four bytes that all have the continuation bit set give an index too long to accept.
        if (i == 4) {
            return status;
        }
        int offset = i + 1;
        //如果是第一个帧
        if (index == 0) {
            int maxLen = 0;
            //最多允许四字节
            int frameIndex;
            for (frameIndex = i + 1; (frameIndex <= i + 4 && frameIndex < bytes.length); frameIndex++) {

                byte b = bytes[frameIndex];
                // The total length uses the same varint form, starting right after the index.
                // Example: 0x00 0x20 gives index 0 and a length of 32.
                maxLen |= (b & 0x7f) << (7 * (frameIndex - 1 - i));
                if (((b >> 7) & 0x1) == 0) {
                    break;
                }
            }
            // Counters and stored frames are reset before the length is validated, so a rejected
            // first frame still discards the previous message.
            maxLength = maxLen;
            receivedLength = 0;
            lastIndex = 0;
            packets.clear();
            // All four length bytes had the continuation bit set, so the length is rejected.
            if (frameIndex == i + 5) {
                return status;
            }
            //不够的话
            if (bytes.length < frameIndex + 2) {
                return status;
            }


            //取出加密标志和密钥序号
            offset = frameIndex + 1;
            // Example: a flag byte of 0x15 gives encryptFlag 1 and keyIndex 5. The mask also
            // removes the sign bits that shifting a negative byte carries in.
            encryptFlag = (bytes[offset] >> 4) & 0x0F;
            keyIndex = bytes[offset] & 0x0F;
            offset++;
        }

        // Duplicate or backward frames are refused without touching the stored payloads.
        if (index != 0 && index <= lastIndex) {
            L.e(TAG, "unpack:  something wrong lastIndex = " + lastIndex + ", index = " + index);
            return status;
        }

        byte[] tmp = ByteArrayCrcUtil.copyOfLength(bytes, offset, bytes.length - offset);
        receivedLength += tmp.length;
        lastIndex = index;
        packets.add(tmp);

        L.i(TAG, "index = " + index + ",maxLength = " + maxLength + ", receLength = " + receivedLength + ",tempLength = " + tmp.length);

        // Longer than declared is an error, and that state persists until a new index-0 frame
        // resets it.
        if (receivedLength < maxLength) {
            status = STATUS_WAIT;
        } else if (receivedLength == maxLength) {
            status = STATUS_OK;
        } else {
            status = STATUS_ERROR;
        }

        return status;
    }


}
