// Stand-in for the home SDK (com.tuya.smart.android.ble.ITuyaBleOperator): the BLE scan.
package com.tuya.smart.android.ble;

import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TyBleScanResponse;

public interface ITuyaBleOperator {
    void startLeScan(int timeoutMillis, ScanType type, TyBleScanResponse response);

    void stopLeScan();
}
