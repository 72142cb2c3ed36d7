/*
 * Implements FlagPackageBase's flag lookup by forwarding each index to the controller given at
 * construction.
 */
package com.tuya.smart.common;

public class KeyedFlagSource extends FlagPackageBase {
    private BleControllerApi controller;

    public KeyedFlagSource(BleControllerApi controller) {
        this.controller = controller;
    }

    @Override
    byte[] getFlagBytes(int index) {
        return controller.getFlagBytes(index);
    }
}
