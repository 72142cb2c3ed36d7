/*
 * Reassembles a message split across several BLE frames and, once it is complete, returns it as a
 * fixed 260-byte block. Each frame starts with a base-128 index, the same layout encodeLength
 * writes. The index-0 frame also carries the total payload length and a type/flag byte, and it
 * resets the collected state. Because state persists between calls, frames must arrive in rising
 * index order.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.common.utils.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiFrameReceiver implements FrameReceiver {
    /**
     * Outcomes of unpack: complete, need more frames, malformed, or more bytes than announced.
     */
    private final int RESULT_OK = 0;
    private final int RESULT_WAIT = 1;
    private final int RESULT_ERROR = 2;
    private final int RESULT_OVERFLOW = 3;
    private int lastIndex = 0;
    private int maxLength = 0;
    private int receivedLength = 0;
    private static final String TAG = "BaseReceiver";
    private List<byte[]> frames = new ArrayList<>();
    private int type = 0;
    private int flag = 0;
    private BleControllerApi secretKey;

    public MultiFrameReceiver(BleControllerApi secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public byte[] getKey() {
        return secretKey.getKey(5);
    }

    public byte[] getFrameData() {
        return ByteArrayCrcUtil.concatByteList(frames);
    }

    @Override
    public byte[] parse(byte[] receive) {
        int ret = unpack(receive);
        byte[] bs = null;
        if (ret == RESULT_OK) {
            L.w(TAG, "parseDataReceived: MTP_OK start parse");
            byte[] tmpData = ByteArrayCrcUtil.concatByteList(frames);
            // Output layout is type byte, payload length byte, payload, then 0xff filler up to 260
            // bytes. Example: a 10-byte payload gives 12 bytes followed by 248 bytes of 0xff.
            byte[] data = ByteArrayCrcUtil.concatBytes(new byte[]{(byte) type, (byte) tmpData.length}, tmpData);
            // The length byte holds at most 255.
            if (data.length > 260 || tmpData.length > 255) {
                L.e(TAG, "parseDataReceived: frame data too long, length = " + tmpData.length);
                return null;
            }
            byte[] b_fill = new byte[260 - data.length];
            Arrays.fill(b_fill, (byte) 0xff);
            bs = ByteArrayCrcUtil.concatBytes(data, b_fill);
        } else if (ret == RESULT_WAIT) {
            L.d(TAG, "parseDataReceived: wait for next frame");
        } else {
            L.e(TAG, "parseDataReceived: something wrong");
        }
        // Null unless the message is complete; waiting, errors and overflow all return null.
        return bs;
    }

    private int unpack(byte[] receive) {
        if (null == receive || receive.length == 0) {
            return RESULT_ERROR;
        }
        //拼包索引的截取
        int index = 0;
        int i = 0;
        // Index bytes carry 7 bits each, low bits first, and continue while the high bit is set;
        // four continuation bytes in a row is an error. Example: 0x81 0x01 gives 1 + (1 << 7) =
        // 129.
        while (i < 4 && i < receive.length) {
            index |= ((0x7f & receive[i]) << (7 * i));
            if (((receive[i] >> 7) & 0x1) == 0) {
                break;
            }
            i++;
        }
        if (i == 4) {
            return RESULT_ERROR;
        }
        int k = i + 1;
        // Only the first frame carries the total length, in the same encoding and up to four
        // bytes. One byte follows with type in the high nibble and flag in the low nibble. This
        // frame restarts the count and drops any partial message.
        if (index == 0) {
            int tempLength = 0;
            for (; k <= i + 4 && k < receive.length; k++) {
                tempLength |= ((0x7f & receive[k]) << (7 * (k - 1 - i)));
                if (((receive[k] >> 7) & 0x1) == 0) {
                    break;
                }
            }
            maxLength = tempLength;
            receivedLength = 0;
            lastIndex = 0;
            if (k == i + 5 || receive.length < k + 2) {
                return RESULT_ERROR;
            }
            frames.clear();
            k++;
            type = (receive[k] >> 4) & 0xf;
            flag = receive[k] & 0xf;
            k++;
        }
        // Later frames need a strictly larger index than the previous one, so repeated or
        // reordered frames are rejected.
        if (index != 0 && index <= lastIndex) {
            L.e(TAG, "unpack:  something wrong lastIndex = " + lastIndex + ", index = " + index);
            return RESULT_ERROR;
        }
        byte[] temp = ByteArrayCrcUtil.copyOfLength(receive, k, receive.length - k);
        receivedLength += temp.length;
        lastIndex = index;
        frames.add(temp);
        L.i(TAG, "index = " + index + ",maxLength = " + maxLength + ", receLength = " + receivedLength + ",tempLength = " + temp.length );
        return receivedLength < maxLength ? RESULT_WAIT : (receivedLength == maxLength ? RESULT_OK : RESULT_OVERFLOW);
    }
}
