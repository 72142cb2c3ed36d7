/*
 * Lazily creates one shared BluetoothClient bound to the SDK application and hands it out through
 * a synchronized singleton.
 */
package com.tuya.smart.common;

import android.annotation.TargetApi;
import android.os.Build;

import com.tuya.sdk.blelib.BluetoothClient;
import com.tuya.smart.sdk.TuyaSdk;

/**
 * Holder for BluetoothClient
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BleClientHolder {
    private static BleClientHolder instance = null;
    private BluetoothClient bluetoothClient;

    private BleClientHolder() {
        bluetoothClient = new BluetoothClient(TuyaSdk.getApplication());
    }

    /**
     * Synchronized, so concurrent first calls build only one holder and one client;
     * TuyaSdk.getApplication() must already return the application when this first runs.
     */
    public synchronized static BleClientHolder getInstance() {
        if (instance == null) {
            instance = new BleClientHolder();
        }
        return instance;
    }

    public BluetoothClient getBluetoothClient() {
        return bluetoothClient;
    }
}
