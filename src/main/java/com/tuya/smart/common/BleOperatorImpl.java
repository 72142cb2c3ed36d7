/*
 * Implements the BLE operator interface as a thin facade with no state of its own. Scanning goes
 * to the BleSearchManager singleton, and connect, disconnect and status listeners go to
 * NormalBleConnectManager keyed by the device uuid. RSSI reads go to the shared Bluetooth client
 * from BleClientHolder, and adapter queries go to BluetoothHelper. Results pass through unchanged,
 * except the RSSI reply, which is turned into a success flag.
 */
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.manager.DeviceScanCache;
import com.tuya.sdk.ble.core.manager.NormalBleConnectManager;
import com.tuya.sdk.blelib.connect.response.BleReadRssiResponse;
import com.tuya.sdk.blescan.utils.BluetoothHelper;
import com.tuya.smart.android.ble.ITuyaBleOperator;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.LeConnectResponse;
import com.tuya.smart.android.ble.api.LeConnectStatusResponse;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TyBleScanResponse;

public class BleOperatorImpl implements ITuyaBleOperator {

    @Override
    public void startLeScan(int timeout, ScanType scanType, TyBleScanResponse response) {
        BleSearchManager.getInstance().startScan(timeout, scanType, response);
    }

    @Override
    public void clearLeCache() {
        DeviceScanCache.INSTANCE.clearCache();
        // Both stores are cleared on each call; clearing only the scan cache would leave the
        // search manager's unbind list as it was.
        BleSearchManager.getInstance().clearUnbindList();
    }

    @Override
    public void stopLeScan() {
        BleSearchManager.getInstance().stopScan();
    }
    
    @Override
    public void connectBleDevice(String uuid, LeConnectResponse connectResponse) {
        NormalBleConnectManager.INSTANCE.connectBleDevice(uuid, connectResponse);
    }

    @Override
    public void registerBleConnectStatus(String uuid, LeConnectStatusResponse connectStatusResponse) {
        NormalBleConnectManager.INSTANCE.registerBleConnectStatus(uuid, connectStatusResponse);
    }

    @Override
    public void unregisterBleConnectStatus(String uuid) {
        NormalBleConnectManager.INSTANCE.unregisterBleConnectStatus(uuid);
    }

    @Override
    public void disconnectBleDevice(String uuid) {
        NormalBleConnectManager.INSTANCE.disconnectBleDevice(uuid);
    }

    @Override
    public void readBluetoothRssi(String mac, final BleRssiListener listener) {
        // The read is addressed by MAC address, unlike the connection methods above, which take a
        // uuid.
        BleClientHolder.getInstance().getBluetoothClient().readRssi(mac, new BleReadRssiResponse() {
            @Override
            public void onResponse(int code, Integer response) {
                // A null listener still triggers the read; only the result is dropped. The raw
                // response value is passed on as is, alongside the flag.
                if (listener != null) {
                    // code 0 means the read succeeded
                    final boolean succeed = code == 0;
                    listener.onResult(succeed, response);
                }
            }
        });
    }

    @Override
    public boolean isBluetoothOpened() {
        return BluetoothHelper.isBluetoothEnabled();
    }

    @Override
    public boolean openBluetooth() {
        return BluetoothHelper.openBluetooth();
    }

    @Override
    public boolean closeBluetooth() {
        return BluetoothHelper.closeBluetooth();
    }

    @Override
    public boolean isBleSupported() {
        return BluetoothHelper.isBleSupported();
    }

    @Override
    public int getBondState(String mac) {
        // The bond state comes back as the plain int from BluetoothHelper, with no mapping here.
        return BluetoothHelper.getBondState(mac);
    }

}
