// Stand-in for the home SDK (com.tuya.smart.android.ble.api.ScanDeviceBean): a BLE device seen by a scan; configType config_type_wifi marks a dual-mode device.
package com.tuya.smart.android.ble.api;

public class ScanDeviceBean {

    private String uuid;
    private String name;
    private String productId;
    private String configType;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }
}
