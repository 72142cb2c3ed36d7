// Stand-in for the home SDK (com.tuya.smart.home.sdk.TuyaBleOperator): the BLE scan: it reports the unbound BLE and dual-mode devices near the phone until it is stopped.
package com.tuya.smart.home.sdk;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.ble.ITuyaBleOperator;
import com.tuya.smart.android.ble.api.ScanDeviceBean;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TyBleScanResponse;
import com.tuya.smart.cloud.TuyaCloud;

public class TuyaBleOperator implements ITuyaBleOperator {

    static final TuyaBleOperator INSTANCE = new TuyaBleOperator();

    private boolean scanning;

    /**
     * timeoutMillis and type are ignored; matches are reported within this call, not over a timed
     * Bluetooth scan.
     */
    @Override
    public void startLeScan(int timeoutMillis, ScanType type, TyBleScanResponse response) {
        scanning = true;
        for (JSONObject row : TuyaCloud.nearby()) {
            String kind = row.getString("type");
            if (scanning && ("ble".equals(kind) || "dual".equals(kind)) && !TuyaCloud.get().isBound(row.getString("devId"))) {
                ScanDeviceBean bean = new ScanDeviceBean();
                bean.setUuid(row.getString("uuid"));
                bean.setConfigType("dual".equals(kind) ? "config_type_wifi" : "config_type_single");
                response.onResult(bean);
            }
        }
    }

    @Override
    public void stopLeScan() {
        scanning = false;
    }
}
