/*
 * Joins one device's Wi-Fi listener and its BLE notify channel into a single IDevListener supplied
 * by the caller. The constructor subscribes to the SDK event bus for BLE link events, registers a
 * BLE notify listener for the uuid and attaches deviceListener to the device. release undoes all
 * three and clears the callback, so anything that arrives afterwards is dropped. Data-point
 * updates come in from both paths. Online status is merged: a BLE offline event is reported as
 * online if the cached device bean still shows cloud or local connectivity, and a Wi-Fi offline
 * report queues a BLE connect task.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.event.BLELinkEvent;
import com.tuya.smart.interior.event.BLELinkEventModel;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

public class BleWifiDeviceMonitor implements Releasable, BLELinkEvent {
    private IDevListener devListener;
    private String devId;
    private String uuid;
    /**
     * True once the BLE notify listener is registered for uuid; onEvent retries registration only
     * while this is false, and release resets it.
     */
    private boolean bleRegistered;
    private ITuyaDevice tuyaDevice;

    /**
     * Receives data points pushed over BLE and forwards them unchanged under this monitor's devId;
     * the no-argument onNotify is ignored.
     */
    private BleNotifyListener notifyListener = new BleNotifyListener() {
        @Override
        public void onNotify() {

        }

        @Override
        public void onNotify(String s) {
            if (devListener != null) {
                L.i(TAG, "onNotifyDpStatus: update dps");
                devListener.onDpUpdate(devId, s);
            } else {
                L.e(TAG, "mIDevListener is null --- " + BleWifiDeviceMonitor.this);
            }

        }
    };

    /**
     * May be called at any time; every path checks devListener for null first, so events before it
     * is set are dropped.
     */
    public void setDevListener(IDevListener devListener) {
        this.devListener = devListener;
    }

    public BleWifiDeviceMonitor(String devId, String uuid, ITuyaDevice device) {
        L.d(TAG, "BleWifiDeviceMonitor() called with: devId = [" + devId + "], uuid = [" + uuid + "] this = " + this);
        TuyaSdk.getEventBus().register(this);
        this.devId = devId;
        this.uuid = uuid;

        // Field initializers run before the constructor body, so notifyListener and deviceListener
        // are already set here even though deviceListener is declared further down; the
        // registration result is kept so a failed attempt can be retried on a later BLE online
        // event.
        bleRegistered = TuyaBleManager.INSTANCE.registerOnBLENotifyListener(this.uuid, notifyListener);
        this.tuyaDevice = device;
        if (tuyaDevice != null)
            tuyaDevice.registerDevListener(deviceListener);
    }

    @Override
    public void release() {
        // After this the BLE notify and device callbacks are unhooked and devListener is null, so
        // no further events reach the caller.
        TuyaSdk.getEventBus().unregister(BleWifiDeviceMonitor.this);
        TuyaBleManager.INSTANCE.unregisterBLENotifyListener(uuid, notifyListener);
        bleRegistered = false;
        this.devListener = null;
        this.deviceListener = null;
        if (tuyaDevice != null) {
            tuyaDevice.unRegisterDevListener();
        }
    }

    @Override
    public void onEvent(BLELinkEventModel bleLinkEventModel) {
        L.d(TAG, "BLELinkEventModel" +
                "  isOnline = " + bleLinkEventModel.isOnline() +
                ",devId = " + bleLinkEventModel.getDevId() +
                ", mIDevListener = " + devListener);
        // Retry BLE registration only on an online event for this same device, and only if the
        // earlier attempt did not succeed.
        if (bleLinkEventModel.isOnline() && TextUtils.equals(bleLinkEventModel.getDevId(), devId) && !bleRegistered) {
            bleRegistered = TuyaBleManager.INSTANCE.registerOnBLENotifyListener(uuid, notifyListener);
        }
        if (null != devListener && TextUtils.equals(bleLinkEventModel.getDevId(), devId)) {
            boolean mergeStatus = bleLinkEventModel.isOnline();
            // An offline BLE link alone does not mark the device unreachable. If the cached bean
            // reports cloud or local online, online is reported instead. Example: BLE offline with
            // cloud online gives onStatusChanged(devId, true). With no bean, the BLE status passes
            // through unchanged.
            if (!mergeStatus) {
                DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
                if (deviceBean != null) {
                    if (deviceBean.isCloudOnline() || deviceBean.getIsLocalOnline()) {
                        mergeStatus = true;
                    }
                }
            }
            devListener.onStatusChanged(devId, mergeStatus);
        }
    }

    private static final String TAG = "BleWifiDeviceMonitor";

    /**
     * Listener attached to the Wi-Fi side of the device; each callback forwards to devListener
     * only if it is set.
     */
    private IDevListener deviceListener = new IDevListener() {

        @Override
        public void onDpUpdate(String devId, String dpStr) {
            if (devListener != null) {
                DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
                // A missing bean lets the update through; otherwise updates are forwarded only
                // while the device is cloud or local online.
                if (deviceBean == null || deviceBean.isCloudOnline() || deviceBean.getIsLocalOnline()) {
                    devListener.onDpUpdate(devId, dpStr);
                }
            }
        }

        @Override
        public void onRemoved(String devId) {
            if (devListener != null) {
                devListener.onRemoved(devId);
            }
        }

        @Override
        public void onStatusChanged(String devId, boolean online) {
            L.d(TAG, "WIFI onStatusChanged() called with: devId = [" + devId
                    + "], online = [" + online + "] this = " + this
                    + ", mIDevListener= " + devListener);
            // A Wi-Fi offline report queues a BLE connect for this device, passing a JSON array
            // with the one id, e.g. ["abc"]. Offline is then still reported to the caller.
            if (!online) {
                List<String> idList = new ArrayList<>();
                idList.add(devId);
                TuyaBleManager.INSTANCE.addConnectTask(JSON.toJSONString(idList));
            }
            if (devListener != null) {
                devListener.onStatusChanged(devId, online);
            }
        }

        @Override
        public void onNetworkStatusChanged(String devId, boolean status) {
            if (devListener != null) {
                devListener.onNetworkStatusChanged(devId, status);
            }
        }

        @Override
        public void onDevInfoUpdate(String devId) {
            if (devListener != null) {
                devListener.onDevInfoUpdate(devId);
            }
        }
    };
}
