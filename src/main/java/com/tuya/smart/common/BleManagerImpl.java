/*
 * Implements the BLE manager interface by forwarding nearly every call to the TuyaBleManager
 * singleton, so this class keeps no state of its own. Two methods add logic: isBleLocalOnline
 * treats virtual devices as online before asking for the link status, and scanFilter turns raw
 * advertisement bytes into a JSON description for the configuration flow through
 * buildScanResultJson. Log registration goes to the BleLogger singleton.
 */
package com.tuya.smart.common;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.smart.android.ble.ITuyaBleManager;
import com.tuya.smart.android.ble.api.BleConfigType;
import com.tuya.smart.android.ble.api.BleConnectStatusListener;
import com.tuya.smart.android.ble.api.BleLogCallback;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;
import java.util.Map;

public class BleManagerImpl implements ITuyaBleManager {
    @Override
    public void notifyNoneForScan() {
        TuyaBleManager.INSTANCE.notifyNoneForScan();
    }

    @Override
    public void connectBleDevice(List<BleConnectBuilder> builderList) {
        TuyaBleManager.INSTANCE.connectBleDevice(builderList);
    }

    @Override
    public void addScanLinkTaskIds(String idJsonString) {
        // The JSON string of ids is handed to addConnectTask unchanged.
        TuyaBleManager.INSTANCE.addConnectTask(idJsonString);
    }

    @Override
    public void disconnectLinkedIds(List<String> ids) {
        TuyaBleManager.INSTANCE.disconnectLinkedIds(ids);
    }

    @Override
    public void startBleConfig(long homeId, String devUuid, Map<String, Object> params, ITuyaBleConfigListener configListener) {
        TuyaBleManager.INSTANCE.configTuyaBleDevice(homeId, devUuid, params, configListener);
    }

    @Override
    public void stopBleConfig(String devUuid) {
        TuyaBleManager.INSTANCE.configCancel(devUuid);
    }

    @Override
    public boolean isBleLocalOnline(String devId) {
        // A virtual device answers true without any query to the manager; otherwise only a status
        // equal to 12 counts as online.
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean != null && deviceBean.isVirtual()) {
            return true;
        }
        return TuyaBleManager.INSTANCE.getBleDeviceStatus(devId) == 12;
    }

    @Override
    public String getDeviceAllDps(String devId) {
        return TuyaBleManager.INSTANCE.getAllDpsStatus(devId);
    }

    @Override
    public String scanFilter(byte[] scan, String devName, String address) {
        // Returns null when the advertisement does not parse into a device. The parsed uuid fills
        // both the id and the uuid fields, and the name is left empty.
        BLEScanDevBean devBean = BleScanManager.getInstance().parseScanResult(devName, address, 0, scan);
        if (devBean != null) {
            return buildScanResultJson(devBean.devUuId, "", devBean.isProductKey, devBean.productId, devBean.category,
                    devBean.devUuId, devBean.mac, devBean.support5G);
        }
        return null;
    }

    @Override
    public void readBleRssi(String devId, BleRssiListener listener) {
        TuyaBleManager.INSTANCE.requestRssi(devId, listener);
    }

    @Override
    public void postDataChannel(String devId, String command, DataChannelListener listener) {
        TuyaBleManager.INSTANCE.sendDataChannelCommand(devId, command, listener);
    }

    @Override
    public int getConfigDeviceFlag(String uuid) {
        return TuyaBleManager.INSTANCE.getConfigFlag(uuid);
    }

    @Override
    public void registerBusinessLog(BleLogCallback logCallback) {
        // Only one callback is held at a time; registering replaces the previous one.
        BleLogger.INSTANCE.setCallback(logCallback);
    }

    @Override
    public void unregisterBusinessLog(BleLogCallback logCallback) {
        // The argument is ignored: whatever callback is installed is cleared, even if a different
        // one was registered.
        BleLogger.INSTANCE.setCallback(null);
    }

    @Override
    public void startBleOta(String uuid, int type, String version, String binPackagePath, OnBleUpgradeListener listener) {
        TuyaBleManager.INSTANCE.deviceFirmwareUpgrade(uuid, type, version, binPackagePath, listener);
    }

    @Override
    public void cancelBleOta(String uuid) {
    }

    @Override
    public void registerDeviceConnectStatus(String devId, BleConnectStatusListener statusListener) {
        // Listeners are keyed by devId, and unregisterDevcieConnectStatus removes the listener by
        // that same id.
        TuyaBleManager.INSTANCE.addBleConnectStatsListener(devId, statusListener);
    }

    @Override
    public void unregisterDevcieConnectStatus(String devId) {
        TuyaBleManager.INSTANCE.removeBleConnectStatsListener(devId);
    }

    /**
     * Builds a fastjson object with the fixed provider name and config action, then the device
     * fields. configType is set only for category 100 or 200; any other category leaves that key
     * out of the JSON.
     */
    private static String buildScanResultJson(String id, String name, boolean isProductKey, String productId, int category, String uuid, String mac, boolean support5G) {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("name", name);
        obj.put("providerName", BleConfigType.PROVIDER_SINGLE_BLE.getType());
        obj.put("configAction", "action_config");
        if (category == 100) {
            obj.put("configType", BleConfigType.CONFIG_TYPE_SINGLE.getType());
        } else if (category == 200) {
            obj.put("configType", BleConfigType.CONFIG_TYPE_WIFI.getType());
        }
        obj.put("mac", mac);
        obj.put("uuid", uuid);
        obj.put("productId", productId);

        // two-bit flag: product key bit, then 5G support bit
        String flag = support5G ? "1" : "0";
        if (isProductKey) {
            flag = "1" + flag;
        } else {
            flag = "0" + flag;
        }
        obj.put("flag", Integer.parseInt(flag, 2));
        return obj.toJSONString();
    }
}
