// Stand-in for the home SDK (com.tuya.smart.android.ble.api.ScanDeviceBean): a BLE device seen by a scan; configType config_type_wifi marks a dual-mode device.
package com.tuya.smart.android.ble.api;

public class ScanDeviceBean {

    private String uuid;
    private String configType;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }
}
