// Stand-in for the home SDK (com.tuya.smart.android.ble.api.ITuyaBleConfigListener): what a BLE pairing reports.
package com.tuya.smart.android.ble.api;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface ITuyaBleConfigListener {
    void onSuccess(DeviceBean bean);

    void onFail(String code, String msg, Object handle);
}
