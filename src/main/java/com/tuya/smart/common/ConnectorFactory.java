/*
 * Picks the controller that runs operations after a Bluetooth connection, choosing one
 * implementation for each BLE category id.
 */
package com.tuya.smart.common;

public class ConnectorFactory {
    /**
     * @return 返回一个用于连接蓝牙后执行操作的类
     */
    public static BleWifiControllerApi create(int deviceCategoryId) {
        // Categories are tested in order; any id that matches none of them falls back to
        // BleControllerV2, the same controller used for CATEGORY_WIFI.
        if (deviceCategoryId == BleCategory.CATEGORY_SINGLE)
            return new BleControllerV1();
        else if (deviceCategoryId == BleCategory.CATEGORY_SINGLE_SECONDARY)
            return new BleControllerV1Plus();
        else if (deviceCategoryId == BleCategory.CATEGORY_WIFI)
            return new BleControllerV2();
        else if (deviceCategoryId == BleCategory.CATEGORY_SINGLE_TERTIARY)
            return new BleWifiController();
        else if (deviceCategoryId == BleCategory.CATEGORY_WIFI_TERTIARY)
            return new BleWifiV2Controller();
        else
            return new BleControllerV2();
    }
}
