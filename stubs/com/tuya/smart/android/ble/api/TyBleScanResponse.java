// Stand-in for the home SDK (com.tuya.smart.android.ble.api.TyBleScanResponse): what a BLE scan finds.
package com.tuya.smart.android.ble.api;

public interface TyBleScanResponse {
    void onResult(ScanDeviceBean bean);
}
