/*
 * Factory that hands out a fresh BLE manager, operator or device object on every call and never
 * caches one. createDevice builds a TuyaBleDevice and createSubDevice builds a TuyaWifiBleDevice,
 * both from the same devId and uuid pair.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.ble.ITuyaBleManager;
import com.tuya.smart.android.ble.ITuyaBleOperator;
import com.tuya.smart.sdk.api.ITuyaDevice;

public class BleFactoryImpl implements BleFactory {

    @Override
    public ITuyaBleManager createBleManager() {
        return new BleManagerImpl();
    }

    @Override
    public ITuyaDevice createDevice(String devId, String uuid) {
        return new TuyaBleDevice(devId, uuid);
    }

    @Override
    public ITuyaDevice createSubDevice(String devId, String uuid) {
        return new TuyaWifiBleDevice(devId, uuid);
    }

    @Override
    public ITuyaBleOperator createBleOperator() {
        return new BleOperatorImpl();
    }

}
