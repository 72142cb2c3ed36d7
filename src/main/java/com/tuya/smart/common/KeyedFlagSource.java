package com.tuya.smart.common;

/**
 * Delegates each flag index to the given BleControllerApi.
 */
public class KeyedFlagSource extends FlagPackageBase {
    private BleControllerApi key;

    public KeyedFlagSource(BleControllerApi key) {
        this.key = key;
    }

    @Override
    byte[] getFlagBytes(int index) {
        return key.getFlagBytes(index);
    }
}
