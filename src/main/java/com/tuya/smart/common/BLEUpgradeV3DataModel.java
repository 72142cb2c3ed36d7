/*
 * Prepares a firmware file for a third packet format in which every packet and the file info begin
 * with a type byte. loadBinFile parses the dotted version into four bytes, reads the file and
 * computes its MD5 in the background, and sends 302 or 303. buildFileInfoPackage then describes
 * the file, and getFileAccessIndex checks the device's saved length against a CRC32 of the file's
 * start and returns a byte offset for setOffsetIndex. getRequestPackage then emits CRC16-checked
 * chunks from that offset until it returns null.
 */
package com.tuya.smart.common;

import android.os.Handler;

import com.tuya.sdk.ble.core.packet.bean.OTAFileRep;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BLEUpgradeV3DataModel {
    private static final String TAG = "BLEUpgradeV3DataModel";
    private Handler handler;
    private String version;
    private String binPath;
    private byte[] fileMd5;
    private byte[] binData;
    private int index;
    private int offset = 0;
    private byte[] versionBytes;

    private int packageSize = 10;
    private int type;

    public BLEUpgradeV3DataModel(SafeHandler handler, int type, String version, String path) {
        // Stays all zero until loadBinFile parses the version string.
        this.versionBytes = new byte[]{0, 0, 0, 0};

        this.handler = handler;
        this.version = version;
        this.type = type;
        this.binPath = path;
        this.index = 0;

    }

    public byte[] getRequestPackage() {
        L.i(TAG, "getRequestPackage: index = " + this.index + ", offset = " + offset + ", length = " + binData.length + ", percent = " + offset * 1.0f/ binData.length);
        // A null return marks the end of the file for the caller.
        if (offset >= binData.length) {
            L.d(TAG, "getRequestPackage:  send Over");
            return null;
        }
        // The advance below uses the chunk's real length, so a short last chunk ends exactly at
        // binData.length.
        byte[] data = ByteArrayCrcUtil.copyOfLength(binData, offset, packageSize);
        offset += data.length;

        byte[] indexBytes = IntBytes.intToBytes(index);
        byte[] lengthBytes = IntBytes.intToBytes(data.length);
        // This format checks each chunk with a CRC16, not the CRC32 used by the V2 model.
        byte[] crcBytes = Checksum.crc16(data);
        // index counts packets, not bytes. setOffsetIndex sets it back to 0 and leaves offset
        // where it was set.
        index++;

        List<byte[]> list = new ArrayList<>();
        list.add(new byte[]{(byte) type});

        list.add(indexBytes);
        list.add(lengthBytes);
        list.add(crcBytes);
        list.add(data);

        // Layout is type byte, index, chunk length, CRC16, then the chunk.
        return ByteArrayCrcUtil.concatByteList(list);
    }

    public byte[] buildFileInfoPackage(String pid){
        // Without a successful load the upgrade is cancelled with 303 and no package is built.
        if (binData == null) {
            // 303: upgrade cancelled
            handler.sendEmptyMessage(303);
            return null;
        }
        //type
        List<byte[]> vL = new ArrayList<>();
        vL.add(new byte[]{(byte) type});

        //file pid
        byte[] bPid = ByteStringUtil.toUtf8Bytes(pid);
        vL.add(bPid);

        //version
        vL.add(versionBytes);

        //file md5
        byte[] md5 = fileMd5;

        vL.add(md5);

        //file length
        byte[] fileLength = IntBytes.intToBytesBe(binData.length);
        vL.add(fileLength);

        //file crc32
        byte[] fileCrc32 = IntBytes.intToBytesBe(Crc32Util.crc32(binData));
        vL.add(fileCrc32);

        // Unlike V2, no length or CRC head is added; the caller gets the bare field sequence.
        return ByteArrayCrcUtil.concatByteList(vL);
    }


    public int getFileAccessIndex(OTAFileRep bean) {
        int firstStep = 0;
        try {
            // Only a CRC32 of the saved prefix is checked, with no MD5 comparison; any exception,
            // including one on a null binData, leaves the result at 0.
            byte[] savedFilePart = ByteArrayCrcUtil.copyOfLength(binData, 0, bean.alreadyLength);

            int currCRC = Crc32Util.crc32(savedFilePart);
            if (currCRC == bean.alreadyCRC32) {
                // The device's alreadyLength is returned as a byte offset, for example 2048 when
                // the CRC of the first 2048 bytes matches.
                firstStep = bean.alreadyLength;
            } else {
                L.e(TAG, "getFileAccessIndex:  crc32 is not equal ，start from 0");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return firstStep;
    }

    public int getIndex() {
        return index;
    }

    public int getType() {
        return type;
    }

    public int getPercent() {
        // Reports 0 until the first packet after a load or setOffsetIndex.
        if(index==0){
            return  0;
        }
        float persent = (offset * 1.0f)/binData.length;
        int i = (int)(persent * 100);
        return i;
    }


    public void loadBinFile() {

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
                        String[] splits = version.split("\\.");
                        // Right-aligned: "1.2.3" fills bytes 3, 2 and 1 with 3, 2 and 1 and leaves
                        // byte 0 as 0. A part that is not a number, or more than four parts,
                        // throws and ends in 303.
                        Arrays.fill(versionBytes, (byte) 0);
                        final int len = splits.length;
                        for (int i = 0; i < len; i++) {
                            versionBytes[3 - i] = (byte) (Integer.parseInt(splits[len - 1 - i]));
                        }

                        Long fileLength = file.length();

                        binData = new byte[fileLength.intValue()];
                        FileInputStream fis = new FileInputStream(file);
                        int re = fis.read(binData);
                        fis.close();

                        // The empty check comes before the MD5, so an empty file leaves fileMd5
                        // unchanged.
                        if (binData.length == 0) {
                            handler.sendEmptyMessage(303);
                        } else {
                            MessageDigest md = MessageDigest.getInstance("MD5");
                            fileMd5 = md.digest(binData);

                            L.d(TAG, "read ok,send a  MSG_BLE_UPGRADE_CACHE_READY re = " + re + ", md5 = " + ByteFormatter.toHexString(fileMd5));
                            // 302: cache ready
                            handler.sendEmptyMessage(302);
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
        this.index = 0;
    }

    public void setPackageSize(int packageSize) {
        // Values below 10 are raised to 10.
        this.packageSize = packageSize < 10 ? 10 : packageSize;
    }


}
