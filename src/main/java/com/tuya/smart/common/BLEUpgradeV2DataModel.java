/*
 * Prepares a firmware file for a second packet format that can resume a partial transfer.
 * loadBinFile reads the file and computes its MD5 off the calling path, then sends 302 with the
 * version or 303 on failure. buildFileInfoPackage then describes the file to the device;
 * getFileAccessIndex compares the device's saved progress with the file and returns a byte offset,
 * which the caller passes to setOffsetIndex. getRequestPackage then hands out chunks from that
 * offset until it returns null. setPackageSize may change the chunk size between packets.
 */
package com.tuya.smart.common;

import android.os.Message;

import com.tuya.sdk.ble.core.bean.OTA2AccessBean;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BLEUpgradeV2DataModel {
    private static final String TAG = "BLEUpgradeV2DataModel";
    private SafeHandler handler;
    private String binPath;
    private byte[] fileMd5;
    private byte[] binData;

    private int index;
    private int offset = 0;
    /**
     * Default chunk size, and also the floor that setPackageSize keeps.
     */
    private int packageSize = 10;

    public BLEUpgradeV2DataModel(SafeHandler handler, String binPath) {
        this.handler = handler;
        this.binPath = binPath;
        this.index = 0;
    }

    public byte[] getRequestPackage() {
        L.i(TAG, "getRequestPackage: index = " + this.index + ", offset = " + offset + ", length = " + binData.length + ", percent = " + offset * 1.0f / binData.length);
        // Returns null once the offset reaches the file end; the caller uses that as the stop
        // signal.
        if (offset >= binData.length) {
            L.d(TAG, "getRequestPackage:  send Over");
            return null;
        }
        byte[] data = ByteArrayCrcUtil.copyOfLength(binData, offset, packageSize);
        offset += data.length;
        // The CRC32 covers only this chunk, not the whole file, and is written little-endian.
        byte[] crcBytes = IntBytes.intToBytesLe(Crc32Util.crc32(data));

        byte[] pkgLengthBytes = IntBytes.intToBytesAlt(data.length);
        // Post-increment, so the first packet after load or setOffsetIndex carries index 0.
        byte[] indexBytes = IntBytes.intToBytesAlt(index++);

        List<byte[]> pack = new ArrayList<>();
        pack.add(indexBytes);
        pack.add(pkgLengthBytes);
        pack.add(crcBytes);
        pack.add(data);

        // Layout is index, chunk length, chunk CRC32, then the chunk bytes.
        return ByteArrayCrcUtil.concatByteList(pack);
    }

    public byte[] buildFileInfoPackage(String pid) {
        byte[] packageV;
        // A null binData means no load has succeeded, so the upgrade is cancelled with 303.
        if (binData == null) {
            // 303: upgrade cancelled
            handler.sendEmptyMessage(303);
            packageV = null;
        } else {
            List<byte[]> vL = new ArrayList<>();
            //file pid
            byte[] bPid = ByteStringUtil.toUtf8Bytes(pid);
            vL.add(bPid);
            //keep, filled with 0xFF
            vL.add(new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF});
            //file md5
            byte[] md5 = fileMd5;

            vL.add(md5);

            //file length, little end
            byte[] fileLength = IntBytes.intToBytesLe(binData.length);
            vL.add(fileLength);
            //file crc32, little end
            byte[] fileCrc32 = IntBytes.intToBytesLe(Crc32Util.crc32(binData));
            vL.add(fileCrc32);
            //keep 16 bytes, not used certain
            byte[] keepField = new byte[16];
            Arrays.fill(keepField, (byte) 0);
            vL.add(keepField);


            // The value field has this order: pid, four 0xFF bytes, MD5, length, CRC32 and 16 zero
            // bytes.
            byte[] value = ByteArrayCrcUtil.concatByteList(vL);

            L.i(TAG, "packageFileInfo: value = " + ByteFormatter.toHexString(value));
            // The length and CRC in the head describe only the value, not the head itself.
            byte[] valueLength = IntBytes.intToBytesLe(value.length);

            byte[] valueCrc = IntBytes.intToBytesLe(Crc32Util.crc32(value));

            byte[] head = ByteArrayCrcUtil.concatBytes(valueLength, valueCrc);

            // The result is the 8-byte head (length and CRC, both little-endian) followed by the
            // value.
            packageV = ByteArrayCrcUtil.concatBytes(head, value);

            L.i(TAG, "packageFileInfo: head = " + ByteFormatter.toHexString(head));
            L.i(TAG, "packageFileInfo: packageV = " + ByteFormatter.toHexString(packageV));
        }
        return packageV;
    }

    public int getIndex() {
        return index;
    }

    public int getPercent() {
        if (index == 0) {
            return 0;
        }
        // After setOffsetIndex(500) on a 1000-byte file the index is 0, so this reports 0 until
        // the next packet and then jumps to 51.
        float persent = (offset * 1.0f) / binData.length;
        int i = (int) (persent * 100);
        return i;
    }


    public int getFileAccessIndex(OTA2AccessBean info) {

        int currIndex = 0;

        // A different MD5 means the device holds part of another file, so the transfer restarts at
        // 0.
        boolean md5Result = Arrays.equals(info.getMd5(), fileMd5);
        if (md5Result) {
            int savedCRC32 = info.getAlreadyCrc();
            int savedIndex = info.getAlreadyIndex();
            // alreadyIndex is used here as a byte count, so the result is a byte offset for
            // setOffsetIndex.
            byte[] savedFilePart = ByteArrayCrcUtil.copyOfLength(binData, 0, savedIndex);

            int currCRC = Crc32Util.crc32(savedFilePart);
            // If the CRC32 of the first alreadyIndex bytes matches the device's value, that count
            // is returned as the resume offset, for example 4096; otherwise it stays 0.
            if (savedCRC32 == currCRC) {
                currIndex = info.getAlreadyIndex();
            }
        } else {
            L.e(TAG, "getFileAccessIndex: md5 is not equal ，start from 0");
        }
        return currIndex;
    }

    public void loadBinFile(final int version) {

        // The result arrives only as handler message 302 or 303, never as a return value.
        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                L.d(TAG, "getExecutorService ...execute  mPackagePath " + binPath);
                File file = new File(binPath);
                if (!file.exists()) {
                    L.d(TAG, "bin file not exist. ");
                    handler.sendEmptyMessage(303);
                } else {
                    try {
                        Long fileLength = file.length();

                        binData = new byte[fileLength.intValue()];
                        int re;
                        try (FileInputStream fis = new FileInputStream(file)) {
                            re = fis.read(binData);
                        }

                        MessageDigest md = MessageDigest.getInstance("MD5");
                        fileMd5 = md.digest(binData);

                        L.d(TAG, "read ok,send a  MSG_BLE_UPGRADE_CACHE_READY re = " + re + ", md5 = " + ByteFormatter.toHexString(fileMd5));
                        // An empty file cancels with 303 even though its MD5 has already been
                        // stored.
                        if (binData.length == 0) {
                            handler.sendEmptyMessage(303);
                        } else {
                            Message msg = Message.obtain();
                            // 302: cache ready
                            msg.what = 302;
                            // arg1 carries the caller's version back to whoever handles 302.
                            msg.arg1 = version;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(303);
                    }
                }
            }
        });
    }

    public void setOffsetIndex(int offsetIndex) {
        L.d(TAG, "setOffsetIndex() called with: offsetIndex = [" + offsetIndex + "]");
        this.offset = offsetIndex;
        // The index restarts with the new offset, so packet numbers count from the resume point
        // and not from the file start.
        this.index = 0;
    }

    public void setPackageSize(int packageSize) {
        // Values below 10 are raised to 10, so 5 becomes 10 and 128 stays 128.
        this.packageSize = packageSize < 10 ? 10 : packageSize;
    }
}
