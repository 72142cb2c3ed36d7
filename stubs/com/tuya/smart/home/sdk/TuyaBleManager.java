// Stand-in for the home SDK (com.tuya.smart.home.sdk.TuyaBleManager): BLE pairing: a BLE-only device binds as it is; a dual-mode one needs the Wi-Fi it can join and a token of the home.
package com.tuya.smart.home.sdk;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener;
import com.tuya.smart.cloud.Answer;
import com.tuya.smart.cloud.CloudException;
import com.tuya.smart.cloud.TuyaCloud;
import java.util.Map;

public class TuyaBleManager {

    private final TuyaCloud cloud = TuyaCloud.get();

    public void startBleConfig(long homeId, String uuid, Map<String, Object> param, ITuyaBleConfigListener listener) {
        Answer.with(() -> {
            JSONObject row = TuyaActivatorManager.row(uuid);
            if ("dual".equals(row.getString("type"))) {
                if (param == null || cloud.homeOfToken((String) param.get("token")) != homeId
                        || !row.getString("ssid").equals(param.get("ssid")) || !row.getString("password").equals(param.get("password"))) {
                    throw new CloudException("WIFI_CONFIG", "device " + uuid + " cannot join that Wi-Fi");
                }
            }
            return cloud.bind(row, homeId, null);
        }, listener::onSuccess, (code, msg) -> listener.onFail(code, msg, null));
    }
}
