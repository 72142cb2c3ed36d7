/*
 * Loads a firmware file in the background, computes its MD5 and CRC32, and reports through the
 * handler with message 302 (version in arg1) or 303 on any failure. Once 302 arrives,
 * getRequestPackage is called repeatedly to cut the file into numbered 16-byte packets, each
 * padded with 0xFF and followed by a native CRC16, until it returns null. The offset and index
 * counters are shared by getRequestPackage and getPercent, and loadBinFile resets both. binData
 * stays null until a load succeeds, so getRequestPackage, getFileSize and getPercent must wait for
 * 302.
 */
package com.tuya.smart.common;

import android.os.Message;

import com.tuya.ble.jni.BLEJniLib;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BLEUpgradeDataModel {
    private static final String TAG = "BLEUpgradeDataModel";
    private SafeHandler handler;
    private String binPath;
    private byte[] binData;
    private int index;
    private int fileCrc32;
    private byte[] fileMd5;

    private int packageSize;
    private int offset;

    public BLEUpgradeDataModel(final SafeHandler handler, String path) {
        this.index = 0;
        this.fileCrc32 = 0;

        this.handler = handler;
        this.binPath = path;
        // Must not exceed 16, the fixed data width of every packet, or the copy into dataReal
        // would not fit.
        this.packageSize = 16;
        this.offset = 0;
    }

    public byte[] getRequestPackage() {
        L.i(TAG, "getRequestPackage: index = " + this.index + ", offset = " + offset + ", length = " + binData.length + ", percent = " + offset * 1.0f/ binData.length);
        // offset only grows, so after the last chunk every call returns null, which is how the
        // caller detects the end.
        if (offset >= binData.length) {
            L.d(TAG, "getRequestPackage:  send Over");
            return null;
        }

        byte[] dataReal = new byte[16];

        // A short final chunk leaves 0xFF padding, so the CRC always covers 16 bytes; for a
        // 40-byte file the third packet carries 8 file bytes and 8 bytes of 0xFF.
        Arrays.fill(dataReal, (byte) 0xFF);

        byte[] data = ByteArrayCrcUtil.copyOfLength(binData, offset, packageSize);
        // The advance uses the chunk's actual length, not packageSize, so the last step lands
        // exactly on binData.length.
        offset += data.length;

        System.arraycopy(data, 0, dataReal, 0, data.length);

        byte[] indexBytes = ByteArrayCrcUtil.toBigEndianShortBytes(index);

        // The CRC is taken over the padded buffer, not the raw chunk, and before index is
        // incremented.
        short packageCRC16 = BLEJniLib.crc4otaPackage(dataReal, dataReal.length);
        byte[] crcBytes = ByteArrayCrcUtil.toBigEndianShortBytes(packageCRC16);
        index++;

        List<byte[]> list = new ArrayList<>(3);
        list.add(indexBytes);
        list.add(dataReal);
        list.add(crcBytes);
        // Layout is index, then 16 data bytes, then CRC, matching the order the list was filled.
        return  ByteArrayCrcUtil.concatByteList(list);
    }

    public int getIndex() {
        return index;
    }

    public int getFileSize() {
        return binData.length;
    }

    public int getFileCrc32() {
        return fileCrc32;
    }

    public int getPercent() {
        // Before the first packet is built progress is reported as 0.
        if(index== 0){
            return  0;
        }
        // Truncated: 8 bytes sent of a 40-byte file gives 0.2, so 20.
        float persent = (offset * 1.0f)/binData.length;
        int i = (int)(persent * 100);
        return i;
    }

    public void loadBinFile(final int version) {

        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                L.d(TAG, "getExecutorService ...execute  mPackagePath " + binPath);
                File file = new File(binPath);
                if (!file.exists()) {
                    L.d(TAG, "bin file not exist. ");
                    // 303: upgrade cancelled
                    handler.sendEmptyMessage(303);
                } else {
                    try {
                        Long fileLength = file.length();

                        // The whole file is held in memory, and its long length is narrowed to
                        // int.
                        binData = new byte[fileLength.intValue()];
                        int re;
                        try (FileInputStream fis = new FileInputStream(file)) {
                            re = fis.read(binData);
                        }

                        MessageDigest md = MessageDigest.getInstance("MD5");
                        fileMd5 = md.digest(binData);

                        L.d(TAG, "read ok,send a  MSG_BLE_UPGRADE_CACHE_READY re = " + re + ", md5 = " + ByteFormatter.toHexString(fileMd5));
                        // An empty file is treated like a missing one and cancels with 303.
                        if (binData.length == 0) {
                            handler.sendEmptyMessage(303);
                        } else {
                            // The counters are reset here, so a new load restarts the transfer
                            // from the first packet.
                            fileCrc32 = Crc32Util.crc32(binData);
                            offset = 0;
                            index = 0;

                            Message msg = Message.obtain();
                            // 302: cache ready
                            msg.what = 302;
                            msg.arg1 = version;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        // Any read or digest error ends in 303, so the handler always gets exactly
                        // one of 302 or 303.
                        e.printStackTrace();
                        handler.sendEmptyMessage(303);
                    }
                }
            }
        });
    }

}
