/*
 * Presents a device reachable over both Wi-Fi and BLE as one ITuyaDevice. It wraps a Wi-Fi device
 * created for devId and adds BLE handling keyed by uuid. Most methods forward straight to the
 * wrapped device and do nothing when it is null, never calling the callback. publishDps picks a
 * channel from network availability, the device bean's online flags and the BLE status from
 * TuyaBleManager. removeDevice and resetFactory run on Wi-Fi first and, after success, repeat over
 * BLE when the BLE status is 12. Device listeners go through a lazily created
 * BleWifiDeviceMonitor, which unRegisterDevListener and onDestroy release.
 */
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.NetworkUtil;
import com.tuya.smart.android.device.api.IGetDataPointStatCallback;
import com.tuya.smart.android.device.api.IPropertyCallback;
import com.tuya.smart.android.device.enums.DataPointTypeEnum;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.home.sdk.api.IWarningMsgListener;
import com.tuya.smart.home.sdk.callback.ITuyaDeviceUpgradeStatusCallback;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IDeviceListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.WifiSignalListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

import java.io.File;
import java.util.List;
import java.util.Map;

public class TuyaWifiBleDevice implements ITuyaDevice {


    private static final String TAG = "tyble_TuyaWifiDevice";

    /**
     * Created once in the constructor and may be null. Every forwarding call checks it, and the
     * listener monitor receives the same instance.
     */
    private ITuyaDevice wifiDevice;
    /**
     * devId identifies the device to ModuleBusiness and to TuyaBleManager's status and publish
     * calls. uuid is the extra key passed for BLE removal, reset and publishing.
     */
    private String devId;
    private String uuid;

    public TuyaWifiBleDevice(String devId, String uuid) {
        L.d(TAG, "TuyaWiFiBleDevice() called with: devId = [" + devId + "], uuid = [" + uuid + "]");
        this.devId = devId;
        this.uuid = uuid;
        this.wifiDevice = ModuleBusiness.INSTANCE.newWiFiDeviceIntance(devId);
    }

    @Override
    public void removeDevice(final IResultCallback iControlCallback) {
        // Removal always starts on Wi-Fi. BLE removal is attempted only after the Wi-Fi removal
        // succeeds, so a Wi-Fi failure leaves the BLE side untouched.
        if(wifiDevice != null) {
            wifiDevice.removeDevice(new IResultCallback() {
                @Override
                public void onError(String errorCode, String errorMsg) {
                    if(iControlCallback != null) {
                        iControlCallback.onError(errorCode, errorMsg);
                    }
                }

                @Override
                public void onSuccess() {
                    // status 12: device is reachable over BLE
                    boolean isBLE = TuyaBleManager.INSTANCE.getBleDeviceStatus(devId)
                            == 12;
                    if (isBLE) {
                        // The BLE removal's own outcome is not passed on: its callbacks are empty,
                        // and the caller's onSuccess below runs without waiting for it.
                        TuyaBleManager.INSTANCE.removeDevice(uuid, new IResultCallback() {
                            @Override
                            public void onError(String errorCode, String errorMsg) {

                            }

                            @Override
                            public void onSuccess() {

                            }
                        });
                    }
                    if(iControlCallback != null) {
                        iControlCallback.onSuccess();
                    }
                }
            });
        } else {
            if(iControlCallback != null) {
                // With no wrapped device the caller gets error code "error" at once. renameDevice
                // and publishDps use the same code with a differently worded message.
                iControlCallback.onError("error", "not found device");
            }
        }
    }

    @Override
    public void renameDevice(String name, final IResultCallback iControlCallback) {
        if (wifiDevice != null) {
            // Results from the Wi-Fi rename are relayed unchanged; nothing is done over BLE.
            wifiDevice.renameDevice(name, new IResultCallback() {
                @Override
                public void onError(String errorCode, String errorMsg) {
                    if(iControlCallback != null) {
                        iControlCallback.onError(errorCode, errorMsg);
                    }
                }

                @Override
                public void onSuccess() {
                    if(iControlCallback != null) {
                        iControlCallback.onSuccess();
                    }
                }
            });
        } else {
            if(iControlCallback != null) {
                iControlCallback.onError("error", "device not found");
            }
        }
    }

    @Override
    public void publishDps(String dps, IResultCallback iControlCallback) {
        L.i(TAG, "publishDps:" + dps + " this " + this);
        // The device bean supplies the online flags that pick the channel. Without a bean, the
        // call fails with "device not found".
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean != null) {
            boolean netConn = NetworkUtil.networkAvailable(TuyaSmartNetWork.getAppContext());
            // Wi-Fi is used when the network is available and the device is virtual, cloud online
            // or locally online. Example: network up, cloud offline and local online picks Wi-Fi.
            // Network down goes to the BLE check below, whatever the flags say.
            if (netConn && (deviceBean.isVirtual() || deviceBean.isCloudOnline() || deviceBean.getIsLocalOnline())) {
                L.d(TAG, "publishDps: wifi publish channel cloudOnline = " + deviceBean.isCloudOnline() + ", localOnline = " + deviceBean.getIsLocalOnline());
                if (wifiDevice != null) {
                    wifiDevice.publishDps(dps, iControlCallback);
                }
            } else {
                boolean isBLE = TuyaBleManager.INSTANCE.getBleDeviceStatus(devId)
                        == 12;
                // BLE status 12 sends the dps through TuyaBleManager with both devId and uuid.
                if (isBLE) {
                    L.d(TAG, "publishDps: ble channel");
                    TuyaBleManager.INSTANCE.publishDps(devId, dps, uuid, iControlCallback);
                } else {
                    L.d(TAG, "publishDps:  error channel");
                    // Neither channel is reported online, so the dps still goes to the Wi-Fi
                    // device rather than failing here.
                    if (wifiDevice != null) {
                        wifiDevice.publishDps(dps, iControlCallback);
                    }
                }
            }
        } else {
            if(iControlCallback != null) {
                iControlCallback.onError("error", "device not found");
            }
        }
    }

    /**
     * Created on the first registerDevListener and reused after that, so a later call hands its
     * listener to the same monitor. It is set back to null on release, so the next registration
     * builds a fresh monitor.
     */
    private BleWifiDeviceMonitor listenerProxy;
    @Override
    public void registerDevListener(IDevListener iDevListener) {
        L.d(TAG, "registerDevListener() called with: iDevListener = [" + iDevListener + "]");
        if (listenerProxy == null) {
            listenerProxy = new BleWifiDeviceMonitor(devId, uuid, wifiDevice);
        }
        listenerProxy.setDevListener(iDevListener);
    }

    @Override
    public void unRegisterDevListener() {
        if (listenerProxy != null) {
            // release is called before the reference is dropped. A second call does nothing,
            // because the field is then null.
            listenerProxy.release();
            listenerProxy = null;
        }
    }

    @Override
    public void getDp(String dps, IResultCallback iControlCallback) {
        if (wifiDevice != null) {
            wifiDevice.getDp(dps, iControlCallback);
        }
    }

    @Override
    public void resetFactory(final IResultCallback iControlCallback) {
        if (wifiDevice != null) {
            // Mirrors removeDevice: the reset runs on Wi-Fi first. Only after it succeeds is a BLE
            // reset started, when the status is 12. Its outcome is ignored, and the caller is told
            // of success straight away.
            wifiDevice.resetFactory(new IResultCallback() {
                @Override
                public void onError(String errorCode, String errorMsg) {
                    if(iControlCallback != null) {
                        iControlCallback.onError(errorCode, errorMsg);
                    }
                }

                @Override
                public void onSuccess() {
                    boolean isBLE = TuyaBleManager.INSTANCE.getBleDeviceStatus(devId)
                            == 12;
                    if (isBLE) {
                        TuyaBleManager.INSTANCE.resetFactory(uuid, new IResultCallback() {
                            @Override
                            public void onError(String errorCode, String errorMsg) {

                            }

                            @Override
                            public void onSuccess() {

                            }
                        });
                    }
                    if(iControlCallback != null) {
                        iControlCallback.onSuccess();
                    }
                }
            });
        } else {
            if(iControlCallback != null) {
                iControlCallback.onError("error", "not found device");
            }
        }
    }


    @Override
    public void getDeviceProperty(IPropertyCallback<Map> iPropertyCallback) {
        if (wifiDevice != null) {
            wifiDevice.getDeviceProperty(iPropertyCallback);
        }
    }

    @Override
    public void saveDeviceProperty(String key, String value, IResultCallback iControlCallback) {
        if (wifiDevice != null) {
            wifiDevice.saveDeviceProperty(key, value, iControlCallback);
        }
    }

    @Override
    public void getDataPointStat(DataPointTypeEnum type, long timeBefore, int limit, String seperator, IGetDataPointStatCallback iGetDataPointStatCallback) {
        if (wifiDevice != null) {
            wifiDevice.getDataPointStat(type, timeBefore, limit, seperator, iGetDataPointStatCallback);
        }
    }

    @Override
    public void updateIcon(File iconFile, IResultCallback callback) {
        if (wifiDevice != null) {
            wifiDevice.updateIcon(iconFile, callback);
        }
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy() called");
        // The monitor is released before the wrapped device is destroyed; the monitor was built
        // with that same device.
        if (listenerProxy != null) {
            listenerProxy.release();
            listenerProxy = null;
        }
        if (wifiDevice != null) {
            wifiDevice.onDestroy();
        }
    }

    @Override
    public void publishDps(String dps, TYDevicePublishModeEnum mode, IResultCallback iControlCallback) {
        if (wifiDevice != null) {
            wifiDevice.publishDps(dps, mode, iControlCallback);
        }
    }

    @Override
    public void getDpList(List<String> dps, IResultCallback iControlCallback) {
        if (wifiDevice != null) {
            wifiDevice.getDpList(dps, iControlCallback);
        }
    }

    @Override
    public void queryData(String s, IResultCallback iResultCallback) {
        if (wifiDevice != null)
            wifiDevice.queryData(s, iResultCallback);
    }

    @Override
    public void requestWifiSignal(WifiSignalListener wifiSignalListener) {
        if (wifiDevice != null)
            wifiDevice.requestWifiSignal(wifiSignalListener);
    }

    @Override
    public void getInitiativeQueryDpsInfoWithDpsArray(List<Integer> list, IResultCallback iResultCallback) {
        if (wifiDevice != null)
            wifiDevice.getInitiativeQueryDpsInfoWithDpsArray(list, iResultCallback);
    }

    @Override
    public void registerWarnMessageListener(IWarningMsgListener iWarningMsgListener) {
        if (wifiDevice != null)
            wifiDevice.registerWarnMessageListener(iWarningMsgListener);
    }

    @Override
    public void registerUpgradeStatusListener(ITuyaDeviceUpgradeStatusCallback callback) {
        if (wifiDevice != null) {
            wifiDevice.registerUpgradeStatusListener(callback);
        }
    }

    @Override
    public void publishCommands(Map<String, Object> map, IResultCallback callback) {
        if (wifiDevice != null){
            wifiDevice.publishCommands(map, callback);
        }
    }

    @Override
    public void registerDeviceListener(IDeviceListener listener) {
        if (wifiDevice != null){
            wifiDevice.registerDeviceListener(listener);
        }
    }

}
