/*
 * Builds a SigMeshSearchDeviceBean from one advertisement: the device, its address and name, the
 * raw record, signal strength and a beacon parsed from the record. When the service data holds at
 * least 16 bytes, the category and product key are also decoded from it.
 */
package com.tuya.smart.common;

import android.bluetooth.BluetoothDevice;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

public class SigMeshSearchUtils {

    private static final String TAG = "SigMeshSearchUtils";

    public static SearchDeviceBean buildSearchDevice(BluetoothDevice device, byte[] scanRecord, byte[] serverData,
                                                     int rssi) {
        SigMeshSearchDeviceBean sigMeshSearchDeviceBean = new SigMeshSearchDeviceBean();
        sigMeshSearchDeviceBean.setType(1);
        sigMeshSearchDeviceBean.setDevice(device);
        sigMeshSearchDeviceBean.setMacAdress(device.getAddress());
        sigMeshSearchDeviceBean.setScanRecord(scanRecord);
        sigMeshSearchDeviceBean.setRssi(rssi);
        sigMeshSearchDeviceBean.setMeshBeacon(ByteArrayUtils.parseBeacon(scanRecord));
        if (device != null) {
            sigMeshSearchDeviceBean.setMeshName(device.getName());
        }

        // service data layout: 6 bytes mac, 2 bytes category, 8 bytes product key
        if (serverData != null && serverData.length >= 16) {
            byte[] macByte = new byte[6];
            byte[] category = new byte[2];
            byte[] pidkeyByte = new byte[8];

            System.arraycopy(serverData, 0, macByte, 0, macByte.length);
            System.arraycopy(serverData, macByte.length, category, 0, category.length);
            System.arraycopy(serverData, macByte.length + category.length, pidkeyByte, 0, pidkeyByte.length);

            // The MAC string built here is used only in the log line.
            String mac = ByteUtils2.joinBytes(macByte,":");
            // The two category bytes are written in reverse order, so bytes {0x34, 0x12} give
            // "1234".
            String categoryString = String.format("%02x", category[1] & 0xff) + String.format("%02x", category[0] & 0xff);
            String pidkey = ByteHexUtils.toHex(pidkeyByte);

            MeshLogger.info(TAG, "mac:" + mac + "  type:" + categoryString + "  pidkey:" + pidkey);
            // The product id is stored as the raw 8 bytes; its hex form appears only in the log.
            sigMeshSearchDeviceBean.setProductId(pidkeyByte);
            sigMeshSearchDeviceBean.setCategory(categoryString);


        }

        return sigMeshSearchDeviceBean;
    }

}
