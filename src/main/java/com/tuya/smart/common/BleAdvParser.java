/*
 * Parses raw BLE advertising records into BLEScanDevBean objects. A record is read as a run of
 * structures, each made of a length byte, a type byte and length-1 data bytes. parseScanDevice
 * takes the first structure of type 0xff, reads its first two bytes as a little-endian id and
 * picks one of four format parsers; most paths first require the type 2 or 3 structure to hold
 * 0x01a2. Each parser reads fixed-size fields with ByteBuffer and either returns null to reject
 * the record or fills the bean through setBLEDevBeanInfo. All methods are static and share no
 * state.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleAdvParser {

    /**
     * 获取广播包中所有构建的广播结构类型的数据
     *
     * @param type 构建广播的结构类型
     * @param adv  广播包原始数据
     * @return 所有构建的广播结构类型的数据
     */
    public static byte[] getAllDataByType(int type, byte[] adv) {
        // A null record gives null. The loop ends only on a zero length byte; if the bytes run out
        // first, the BufferUnderflowException is caught and null is returned, dropping any matches
        // already gathered.
        if (adv != null) {
            ByteBuffer buffer = ByteBuffer.wrap(adv);
            try {
                int size = (buffer.get() & 0xff);
                int curType;
                List<byte[]> dst = new ArrayList<byte[]>();
                while (size > 0) {
                    curType = (buffer.get() & 0xff);
                    // data excludes the type byte, so a length of 1 gives an empty array; both
                    // branches read it so the buffer stays positioned on the next length byte.
                    byte[] data = new byte[size - 1];
                    if (curType == type)
                    {
                        buffer.get(data);
                        dst.add(data);
                    }
                    else
                    {
                        buffer.get(data);
                    }
                    size = buffer.get() & 0xff;
                }
                // All matches are joined in record order; no match returns null.
                if (dst.size() > 0)
                {
                    return ByteArrayCrcUtil.concatByteList(dst);
                }
            } catch (BufferUnderflowException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取广播包中指定构建的广播结构类型的数据
     *
     * @param type 构建广播的结构类型
     * @param adv  广播包原始数据
     * @return 获取广播包中指定构建的广播结构类型的数据
     */
    public static byte[] getFirstDataByType(int type, byte[] adv) {
        if (adv == null) {
            return null;
        }

        // Example: the record 02 01 06 03 FF 59 02 00 read for type 0xff skips the first structure
        // (length 2, type 1, one data byte) and returns 59 02 from the second. A zero length byte
        // or an underflow before any match returns null.
        ByteBuffer buffer = ByteBuffer.wrap(adv);
        int size;
        try {
            size = (buffer.get() & 0xff);                 //read AD length
            while (size > 0){
                int curType = (buffer.get() & 0xff);
                byte[] data = new byte[size - 1];
                //read data
                if (curType == type){
                    buffer.get(data);
                    // Returns at the first match, so later structures of the same type and any
                    // malformed tail are never read.
                    return data;
                }else{
                    buffer.get(data);
                    size = buffer.get() & 0xff;
                }
            }
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * BLE扫描设备解析
     * return BLEScanDevBean/null
     * @param name
     * @param mac
     * @param rssi
     * @param scanRecord
     * @return
     */
    public static BLEScanDevBean parseScanDevice(String name, String mac, int rssi, byte[] scanRecord) {
        // Stays null when there is no type 0xff data of at least two bytes, the id matches no
        // branch, or the chosen parser rejects the record.
        BLEScanDevBean scanDevBean = null;
        byte[] rawData = getFirstDataByType(0xff, scanRecord);
        if (rawData != null && rawData.length >= 2) {
            // Little-endian: data 59 02 gives 0x0259, which selects the v2 branch.
            int curId = ((rawData[1] & 0xff) << 8 | (rawData[0] & 0xff));
            BLEScanDevBean devBean = new BLEScanDevBean(name, mac, rssi, scanRecord);
            if (curId == 22788 || curId == 22916) {
                scanDevBean = parseLegacyDevice(devBean, rawData);
            }  else if (curId == 26882 || curId == 27010) {
                // Both ids here and in the next branch need the 26 bytes parseSecureFlagDevice
                // reads; the boolean only picks the category it stores.
                if (hasExpectedServiceUuid(scanRecord) && (rawData.length >= 26)) {
                    scanDevBean = parseSecureFlagDevice(devBean, rawData, true);
                }
            } else if (curId == 22786 || curId == 22914) {
                if (hasExpectedServiceUuid(scanRecord) && (rawData.length >= 26)) {
                    scanDevBean = parseSecureFlagDevice(devBean, rawData, false);
                }
            } else if (curId == 0x0259){  // protocol v2
                if (hasExpectedServiceUuid(scanRecord) && (rawData.length == 28)) {    //2+1+1+8+16
                    scanDevBean = parseProtocolV2Device(devBean, rawData);
                }
            } else if (curId == 0x07d0){  // protocol v3
                if (hasExpectedServiceUuid(scanRecord)) {
                    scanDevBean = parseProtocolV3Device(devBean, rawData, scanRecord);
                }
            }
        }

        return scanDevBean;
    }

    /**
     * Checks the type 2 structure and falls back to type 3 only when type 2 is absent. It accepts
     * only when those bytes convert to 0x01a2; with no such structure it returns false.
     */
    private static boolean hasExpectedServiceUuid(byte[] data) {
        byte[] serviceList = getFirstDataByType(2, data);
        if (serviceList == null) {
            serviceList = getFirstDataByType(3, data);
        }
        if (serviceList != null) {
            int uuid = ByteConvertUtil.bytesToInt(serviceList);
            return uuid == 0x01a2;
        }
        return false;
    }

    /**
     * 解析蓝牙设备
     * 数据格式：厂商ID(2个字节)	mac地址(6个字节)	设备属性(1个字节)	PID(其余字节)
     *
     * @param devBean
     * @param rawData
     * @return
     */
    private static BLEScanDevBean parseLegacyDevice(BLEScanDevBean devBean, byte[] rawData) {
        // Fields are 2 bytes, 6 MAC bytes, 1 attribute byte, and the rest as product id, so the
        // 18-byte minimum leaves at least 9 product id bytes.
        if (rawData == null || rawData.length < 18) {
            return null;
        }
        boolean bind = false;
        byte[] time = new byte[2];
        byte[] mac = new byte[6];
        byte[] attr = new byte[1];
        byte[] product_id = new byte[rawData.length - time.length - mac.length - attr.length];

        ByteBuffer buffer = ByteBuffer.wrap(rawData);
        buffer.get(time);
        buffer.get(mac);
        buffer.get(attr);
        buffer.get(product_id);
        // An attribute byte of 1 selects source 200; any other value keeps 300.
        int attrInt = (attr[0] & 0xff);
        int devSource = 300;
        int pv = 1;
        int category = BleCategory.CATEGORY_SINGLE_TERTIARY;
        if (attrInt == 1) {
            devSource = 200;
        }
        // These are the same two bytes parseScanDevice read as its id, so bind is true only on the
        // 22916 branch.
        int bleVer = ByteArrayUtil.bytesToShortLittleEndian(time);
        if (bleVer == 22916) {
            bind = true;
        }

        String strMac = ByteArrayUtil.bytesToHexString(mac);
        String pid = ByteArrayUtil.bytesToUtf8String(product_id);
        if (strMac != null) {
            strMac = strMac.replace(":", "").toLowerCase();
        }
        // reverse the byte order of the mac address
        if (pid.startsWith("key") && !TextUtils.isEmpty(strMac) && strMac.length() == 12) {
            StringBuilder stringBuilder = new StringBuilder();
            List<char[]> mCharList = new ArrayList<>(6);
            for (int i = 0; i < strMac.length(); i += 2) {
                char[] chars = new char[2];
                chars[0] = strMac.charAt(i);
                chars[1] = strMac.charAt(i + 1);
                mCharList.add(chars);
            }
            for (int i = 5; i >= 0; i--) {
                stringBuilder.append(mCharList.get(i));
            }
            strMac = stringBuilder.toString();
        }

        // A product id made only of 0x00 or only of 0x46 bytes rejects the record.
        if (!isValidProductId(product_id)) {
            return null;
        }
        // The MAC string fills both address arguments, and the "key" prefix sets the flag that
        // follows false.
        devBean.setBLEDevBeanInfo(bind, pv, pid, product_id, strMac, strMac, false, pid.startsWith("key"), devSource, category);
        return devBean;
    }

    /**
     * 解析V2协议设备
     *
     * @param devBean
     * @param rawData
     * @return
     */
    private static BLEScanDevBean parseProtocolV2Device(BLEScanDevBean devBean, byte[] rawData) {

        final int LENGTH_CLIENT_ID = 2;
        final int LENGTH_PRODUCT_ID = 8;
        final int LENGTH_DEVICE_ID = 16;
        byte[] clientIds = new byte[LENGTH_CLIENT_ID];
        byte[] productId = new byte[LENGTH_PRODUCT_ID];
        byte[] bDeviceId = new byte[LENGTH_DEVICE_ID];

        // The caller guarantees exactly 28 bytes: 2 id, 1 flag, 1 version, 8 product id and 16
        // encrypted device id. No read here can underflow.
        ByteBuffer buffer = ByteBuffer.wrap(rawData);
        buffer.get(clientIds);
        // Bit 7 of the flag byte marks the device as bound. The byte is signed, so 0x80 shifts to
        // -1 and & 0x01 yields 1, while 0x7f gives 0.
        boolean isBind = (buffer.get() >> 7 & 0x01) == 1;

        int pv = buffer.get() & 0xff;
        // Only version 2 is accepted, even though the caller already matched the v2 id.
        if (pv != 2) {
            return null;
        }
        buffer.get(productId);
        buffer.get(bDeviceId);
        // the key derived from the product id is also used as IV
        byte[] key = PacketUtils.digestOrRandom(productId);
        byte[] iv = key;
        byte[] deviceId = AesCipher.decrypt(key, iv, bDeviceId);

        // A device id that does not decrypt to printable ASCII rejects the record.
        if (!ByteStringUtil.isPrintableAscii(deviceId)) {
            return null;
        }
        if (!isValidProductId(productId)) {
            return null;
        }

        int category = 100;
        devBean.setBLEDevBeanInfo(isBind, pv, ByteStringUtil.toUtf8String(productId),
                productId, ByteStringUtil.toUtf8String(deviceId), category, BleCategory.CATEGORY_WIFI);
        return devBean;
    }


    /**
     * 解析带安全标识的设备
     *
     * @param devBean
     * @param rawData
     * @param isSecurity
     * @return
     */
    private static BLEScanDevBean parseSecureFlagDevice(BLEScanDevBean devBean, byte[] rawData, boolean isSecurity) {
        if (rawData == null || rawData.length < 26) {
            return null;
        }
        // The bound bit here is bit 7 of rawData[0], the first id byte, because this layout has no
        // separate flag byte.
        boolean isBleBind = (rawData[0] >> 7 & 0x01) == 1;
        final int LENGTH_CLIENT_ID = 2;
        final int LENGTH_PRODUCT_ID = 8;
        final int LENGTH_DEVICE_ID = 16;
        byte[] clientIds = new byte[LENGTH_CLIENT_ID];
        byte[] productId = new byte[LENGTH_PRODUCT_ID];
        byte[] bDeviceId = new byte[LENGTH_DEVICE_ID];
        // The layout is 2 id + 8 product id + 16 device id = 26 bytes. The device id is used as
        // text without decryption.
        ByteBuffer buffer = ByteBuffer.wrap(rawData);
        buffer.get(clientIds);
        buffer.get(productId);
        buffer.get(bDeviceId);
        if (!isValidProductId(productId)) {
            return null;
        }

        devBean.setBLEDevBeanInfo(isBleBind, 1, ByteStringUtil.toUtf8String(productId), productId,
                ByteStringUtil.toUtf8String(bDeviceId), 100, isSecurity ? BleCategory.CATEGORY_WIFI_SECONDARY : BleCategory.CATEGORY_SINGLE);
        return devBean;
    }

    /**
     * 解析v3协议设备
     *
     * @param devBean
     * @param rawData v3设备的厂商信息字段
     * @param data    v3设备的原始广播数据
     * @return
     */
    private static BLEScanDevBean parseProtocolV3Device(BLEScanDevBean devBean, byte[] rawData, byte[] data) {
        // The fields read below take 24 bytes.
        if (rawData == null || rawData.length < 24) {
            return null;
        }
        final int LENGTH_COMPANY_ID = 2;
        final int LENGTH_CAPABILITY = 2;

        byte[] _company_id = new byte[LENGTH_COMPANY_ID];
        byte[] _capability= new byte[LENGTH_CAPABILITY];
        int pv;
        int securityFlag;

        ByteBuffer byteBuffer = ByteBuffer.wrap(rawData);
        byteBuffer.get(_company_id);
        // Uses the same signed-byte bit-7 read as v2.
        boolean isBind = (byteBuffer.get() >> 7 & 0x01) == 1;
        pv = byteBuffer.get() & 0xff;
        if (pv != 3) {
            return null;
        }
        securityFlag = byteBuffer.get() & 0xff;
        byteBuffer.get(_capability);
        int deviceStyle = byteBuffer.get() & 0xff;
        // Only flags 0 and 3 pass. With 3, the decrypted device id is Base62-encoded instead of
        // being checked as ASCII.
        if (securityFlag != 0 && !(securityFlag == 3)) {

            return null;
        }
        boolean isEcode = securityFlag == 3;
        byte[] bDeviceId = new byte[16];
        byteBuffer.get(bDeviceId);

        // Only the second capability byte is read. Bit 0x01 is the register style, and bits 0x02,
        // 0x10 and 0x20 each reject the record.
        int capability = _capability[1] & 0XFF;
        int registerStyle = capability & 0x01;
        int mesh = capability & 0x02;          //  mesh
        int wifi_2_4 = capability & 0x04;
        int wifi_5 = capability & 0x08;
        int zigbee = capability & 0x10;
        int nb = capability & 0x20;
        if (nb > 0 || zigbee > 0 || mesh > 0) {
            return null;
        }
        boolean isSupport5G = wifi_5 > 0;

        int category;
        int devSource;
        // Example: capability 0x05 has register style 1 and bit 0x04 set, giving category 100 with
        // CATEGORY_WIFI_QUATERNARY. 0x04 alone gives category 200 with CATEGORY_WIFI_TERTIARY, and
        // 0x00 returns null.
        if (registerStyle == 1) {
            if (wifi_2_4 <= 0 && wifi_5 <= 0) {
                category = 100;
                devSource = BleCategory.CATEGORY_SINGLE_SECONDARY;
            } else {
                category = 100;
                devSource = BleCategory.CATEGORY_WIFI_QUATERNARY;
            }
        } else {
            if (wifi_2_4 <= 0 && wifi_5 <= 0) {
                return null;
            } else {
                category = 200;
                devSource = BleCategory.CATEGORY_WIFI_TERTIARY;
            }
        }

        // The product id comes from the type 22 structure of the full record, not from rawData.
        byte[] type_16 = getFirstDataByType(22, data);
        if (type_16 == null) {
            return null;
        }
        byte[] productId;
        // type_16 excludes the type byte, so length+1 equals the structure's length byte. 12 means
        // 11 data bytes (2 skipped, 1 pid type, 8 product id); 20 means 19 (2, 1, 16).
        if (type_16.length + 1 == 12) {
            productId = new byte[8];
        } else if (type_16.length + 1 == 20) {
            productId = new byte[16];
        } else {
            return null;
        }
        ByteBuffer type_16_Buffer = ByteBuffer.wrap(type_16);
        type_16_Buffer.get(new byte[2]);
        int pidType = type_16_Buffer.get() & 0xFF;
        type_16_Buffer.get(productId);
        // This bind flag comes from the pid type byte and is stored separately from isBind; pid
        // types other than 0 and 1 reject the record.
        boolean bind = false;
        if (pidType == 0) {
            bind = false;
        } else if (pidType == 1) {
            bind = true;
        } else {
            return null;
        }

        // Uses the same key and IV scheme as v2, with the 8- or 16-byte product id as input.
        byte[] key = PacketUtils.digestOrRandom(productId);
        byte[] iv = key;

        byte[] deviceId = AesCipher.decrypt(key, iv, bDeviceId);
        if (!isEcode && !ByteStringUtil.isPrintableAscii(deviceId)) {
            return null;
        }
        String strDevId;
        if (isEcode){
            strDevId = Base62Codec.encodeBase62(deviceId);
        } else {
            strDevId = ByteStringUtil.toUtf8String(deviceId);
        }

        if (!isValidProductId(productId)) {
            return null;
        }
        devBean.setBLEDevBeanInfo(isBind, pv, ByteStringUtil.toUtf8String(productId), productId, strDevId, "", isSupport5G, bind, category, devSource);
        return devBean;
    }


    /**
     * 检验productId是否有效
     * @param b_product
     * @return
     */
    private static boolean isValidProductId(byte[] b_product) {
        boolean ret = true;
        // Null or empty ids fail, as do ids made only of 0x00 bytes or only of 0x46 bytes. The
        // comparison arrays are sized to the input, so any length works.
        if (b_product == null || b_product.length == 0) {
            ret = false;
        } else {
            byte[] b_zero = new byte[b_product.length];
            byte[] b_f = new byte[b_product.length];
            Arrays.fill(b_zero, (byte)0x00);
            Arrays.fill(b_f, (byte)0x46);
            if (Arrays.equals(b_product, b_zero) || Arrays.equals(b_product, b_f)) {
                ret = false;
            }
        }
        return ret;
    }
}
