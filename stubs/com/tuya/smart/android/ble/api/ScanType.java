// Stand-in for the home SDK (com.tuya.smart.android.ble.api.ScanType): the kinds of BLE scan.
package com.tuya.smart.android.ble.api;

public enum ScanType {
    SINGLE
}
