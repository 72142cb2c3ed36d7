/*
 * Builds outgoing BLE payloads: optional AES encryption with an IV prefix, packing of data points,
 * and splitting an encrypted command into frames of at most MAX_FRAME_SIZE bytes. buildCommand
 * lays out sequence number, code, length, command and checksum, and encrypts them with the session
 * key. It then cuts the result into frames whose headers use encodeLength's base-128 format; the
 * first frame also holds the total length and a byte giving IV presence and type. buildFrame
 * produces an unencrypted checksummed frame, and randomIv and digestOrRandom supply 16-byte
 * values.
 */
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.bean.RequestPackage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PacketUtils {

    /**
     * Flag 0 sends the data in the clear as one flag byte plus the data. Any other flag encrypts
     * and sends flag, IV and ciphertext. A null rand gets a fresh random IV.
     */
    public static byte[] encrypt(byte[] secretKey, int flag, byte[] rand, byte[] data) {
        if (data == null)
            data = new byte[0];
        byte[] res;
        if (flag == 0) {
            res = new byte[data.length + 1];
            res[0] = (byte) flag;
            System.arraycopy(data, 0, res, 1, data.length);
        } else {
            byte[] randBytes = rand != null ? rand : randomIv();
            byte[] raw = data;

            // Zero-pad to a multiple of 16 before encrypting, e.g. 20 bytes get 12 zeros to make
            // 32. A length already on a 16-byte boundary, including 0, is left as it is.
            int offset = data.length % 16;
            if (offset != 0) {
                byte[] offsetArray = new byte[16 - offset];
                Arrays.fill(offsetArray, (byte) 0);
                raw = ByteArrayCrcUtil.concatBytes(data, offsetArray);
            }

            byte[] encrypted = AesCipher.encrypt(secretKey, randBytes, raw);
            // If encryption returns null, the result is just the flag byte and the IV.
            if (encrypted == null) {
                encrypted = new byte[0];
            }

            res = new byte[1 + randBytes.length + encrypted.length];
            res[0] = (byte) flag;

            System.arraycopy(randBytes, 0, res, 1, randBytes.length);
            System.arraycopy(encrypted, 0, res, 1 + randBytes.length, encrypted.length);
        }
        return res;
    }

    /**
     * Each data point becomes id byte, type byte and value length byte, followed by the value
     * bytes. Ids and types above 255 keep only their low byte, and null ids or types become 0.
     * Lists of unequal size give an empty array.
     */
    public static byte[] encodeDpList(List<Integer> dpIds, List<Integer> dpTypes, List<RequestPackage> dpValues) {
        if (dpIds.size() == dpTypes.size() && dpIds.size() == dpValues.size()) {
            List<byte[]> dpList = new ArrayList<>(dpIds.size());
            int dpNum = dpIds.size();

            for (int i = 0; i < dpNum; ++i) {
                byte[] data = new byte[3];
                data[0] = (byte) (dpIds.get(i) == null ? 0 : dpIds.get(i));
                data[1] = (byte) (dpTypes.get(i) == null ? 0 : dpTypes.get(i));
                data[2] = (byte) dpValues.get(i).getLen();
                dpList.add(ByteArrayCrcUtil.concatBytes(data, dpValues.get(i).getData()));
            }

            return ByteArrayCrcUtil.concatByteList(dpList);
        } else {
            return new byte[0];
        }
    }

    /**
     * Binary string of exactly padded digits: shorter values are left-filled with zeros, and
     * longer ones keep their lowest bits. Example with padded 3: 5 gives 101, and 9 (1001) gives
     * 001.
     */
    private static String toBinaryPadded(int number, int padded) {
        String addStr = Integer.toBinaryString(1 << padded).substring(1);
        String code = Integer.toBinaryString(number);
        if (code.length() < padded) {
            code = addStr.substring(code.length()) + code;
        } else {
            code = code.substring(code.length() - padded);
        }
        return code;
    }

    public static final int MAX_FRAME_SIZE = 20;

    public static byte[][] buildCommand(int _type, byte[] sessionKey, byte[] iv, int sn, int code, byte[] command, int len) {
        List<byte[]> cmd = new ArrayList<>();
        List<byte[]> crcCmd = new ArrayList<>();


        // Flag byte for the first frame: the top bit says whether an IV is present, the next three
        // bits are the type, and the low four bits are zero. Example: IV present with type 2 gives
        // 10100000, i.e. 0xA0.
        String b = iv == null ? "0" + toBinaryPadded(_type, 3) + "0000" : "1" + toBinaryPadded(_type, 3) + "0000";

        // The checksum covers the IV too, but the IV stays out of the encrypted block and is put
        // in front of the ciphertext in the clear afterwards.
        if (iv != null) {
            crcCmd.add(iv);
        }

        cmd.add(IntBytes.toBytes(sn));
        cmd.add(new byte[]{(byte) code});
        cmd.add(new byte[]{(byte) len});
        cmd.add(command == null ? new byte[0] : command);

        crcCmd.add(IntBytes.toBytes(sn));
        crcCmd.add(new byte[]{(byte) code});
        crcCmd.add(new byte[]{(byte) len});
        crcCmd.add(command == null ? new byte[0] : command);

        byte[] crc = ChecksumUtil.checksum(ByteArrayCrcUtil.concatByteList(crcCmd));
        cmd.add(crc);
        byte[] encryptByte = AesCipherUtil.aesEncryptBytes(ByteArrayCrcUtil.concatByteList(cmd), sessionKey);

        if (iv != null)
            encryptByte = ByteArrayCrcUtil.concatBytes(iv, encryptByte);

        int p_l = encryptByte.length;
        int p_i = 0;
        int offset = 0;
        List<byte[]> data = new ArrayList<>();

        // The do-while emits at least one frame, even for empty input. Each header holds its frame
        // index, and frame 0 also holds the total length and the flag byte. The rest of the 20
        // bytes takes the next slice. Example: 48 encrypted bytes give a 3-byte first header with
        // 17 data bytes, then frames carrying 19 and 12.
        do {
            byte[] head = new byte[0];
            byte[] p_index = encodeLength(p_i);
            head = ByteArrayCrcUtil.concatBytes(head, p_index);
            if (p_i == 0) {
                byte[] frame_length = encodeLength(p_l);
                byte bByte = (byte) Integer.parseInt(b, 2);
                head = ByteArrayCrcUtil.concatBytes(head, frame_length);
                head = ByteArrayCrcUtil.concatBytes(head, new byte[]{bByte});
            }

            int remindLength = MAX_FRAME_SIZE - head.length;
            byte[] per = ByteArrayCrcUtil.copyOfLength(encryptByte, offset, remindLength);
            byte[] frame = ByteArrayCrcUtil.concatBytes(head, per);
            data.add(frame);

            offset += per.length;
            ++p_i;
        } while (offset < p_l);

        return ByteArrayCrcUtil.byteListToArray(data);
    }

    // base-128 encoding, low bits first, high bit set when more bytes follow
    private static byte[] encodeLength(int source) {

        // Example: 300 gives 0xAC (44 with the continuation bit) then 0x02; 0 gives a single 0x00
        // byte.
        int value = source;
        byte[] result = new byte[0];
        do {
            int bit = value % 128;

            value /= 128;
            if (value > 0) {
                bit = bit | 0x80;
            }
            byte b = (byte) bit;
            result = ByteArrayCrcUtil.concatBytes(result, new byte[]{b});
        } while (value > 0);
        return result;
    }

    /**
     * Unencrypted frame: sequence and acknowledged sequence as short bytes, code and length via
     * IntBytes.toBytes, and the command only when len is non-zero. A checksum over all of it is
     * appended last.
     */
    public static byte[] buildFrame(int sn, int ack_sn, int code, byte[] command, int len) {
        List<byte[]> list = new ArrayList<>();
        list.add(IntBytes.toShortBytes(sn));
        list.add(IntBytes.toShortBytes(ack_sn));
        list.add(IntBytes.toBytes(code));
        list.add(IntBytes.toBytes(len));

        if (len != 0)
            list.add(command == null ? new byte[0] : command);

        byte[] data = ByteArrayCrcUtil.concatByteList(list);
        byte[] crc = ChecksumUtil.checksum(data);
        return ByteArrayCrcUtil.concatBytes(data, crc);
    }

    /**
     * 16 bytes from SecureRandom, used by encrypt as the IV when none is given.
     */
    public static byte[] randomIv() {
        byte[] b = new byte[16];
        SecureRandom random = new SecureRandom();

        for (int i = 0; i < b.length; i++) {
            byte pos = (byte) random.nextInt(255);
            b[i] = pos;
        }
        return b;
    }


    /**
     * A missing MD5 provider is rethrown unchecked, so digestOrRandom can catch it.
     */
    private static byte[] md5(byte[] data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return md5.digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * MD5 digest of data, or 16 random bytes if hashing throws.
     */
    public static byte[] digestOrRandom(byte[] data) {
        try {
            return md5(data);
        } catch (Exception e) {
            e.printStackTrace();
            return randomIv();
        }
    }
}
