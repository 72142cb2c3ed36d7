/*
 * Watches one device, known by devId and BLE uuid, and forwards its status, data point (dp) and
 * info changes to a single IDevListener. Input arrives from three places: a BLE notify listener
 * registered by uuid, the SDK event bus, and two MQTT listeners registered on the device list
 * manager. Every status report is recomputed in notifyStatusChanged by merging the local BLE state
 * with the cloud online flag. The constructor does all registration and onDestroy undoes it, while
 * unregisterDevListener only drops the BLE notify listener and the IDevListener.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.manager.WiFiOperateController;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.smart.android.base.event.NetWorkStatusEvent;
import com.tuya.smart.android.base.event.NetWorkStatusEventModel;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.NetworkUtil;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.interior.event.BLELinkEvent;
import com.tuya.smart.interior.event.BLELinkEventModel;
import com.tuya.smart.interior.event.DevUpdateEvent;
import com.tuya.smart.interior.event.DevUpdateEventModel;
import com.tuya.smart.interior.event.DeviceUpdateEvent;
import com.tuya.smart.interior.event.DeviceUpdateEventModel;
import com.tuya.smart.interior.event.MeshRelationUpdateEvent;
import com.tuya.smart.interior.event.MeshRelationUpdateEventModel;
import com.tuya.smart.interior.event.SubDeviceRelationUpdateEvent;
import com.tuya.smart.interior.event.SubDeviceRelationUpdateEventModel;
import com.tuya.smart.interior.event.ZigbeeSubDevDpUpdateEvent;
import com.tuya.smart.interior.event.ZigbeeSubDevDpUpdateEventModel;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.ITuyaDeviceListManager;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

public final class BleDeviceMonitor implements NetWorkStatusEvent, BLELinkEvent, DevUpdateEvent,
        DeviceUpdateEvent, MeshRelationUpdateEvent, SubDeviceRelationUpdateEvent,
        ZigbeeSubDevDpUpdateEvent {
    private static final String TAG = "TuyaBleMonitor";
    private String devId;
    private String uuid;
    /**
     * True only while the BLE notify registration is believed active: it is set from the register
     * result and cleared on unregister or destroy, and onEvent(BLELinkEventModel) retries the
     * registration when this is false and the device comes online.
     */
    private boolean bleListening;
    private IDevListener devListener;
    private ITuyaDeviceListManager deviceListManager;
    /**
     * Used only in log output; it stays "" when no DeviceBean exists at construction.
     */
    private String deviceName = "";
    /**
     * onStatusChanged is left empty, so status reaches the listener only through
     * notifyStatusChanged from bus and MQTT events; BLE notifications contribute dp strings only.
     */
    private BleNotifyListener bleNotifyListener = new BleNotifyListener() {
        @Override
        public void onStatusChanged() {
        }

        @Override
        public void onDpUpdate(String dps) {
            handleDpUpdate(dps);
        }
    };
    private PushApi<ZigbeeDpResultBean> zigbeeDpListener = new PushApi<ZigbeeDpResultBean>() {
        @Override
        public void onResult(ZigbeeDpResultBean o) {
            handleZigbeeDpResult(o);
        }
    };
    private PushApi<MeshOnlineStatusBean> meshStatusListener = new PushApi<MeshOnlineStatusBean>() {
        @Override
        public void onResult(MeshOnlineStatusBean o) {
            handleMeshOnlineStatus(o);
        }
    };

    /**
     * Registration happens before the DeviceBean lookup, so events can arrive while the rest of
     * the constructor runs; onDestroy must be called to release the event bus and MQTT
     * registrations.
     */
    public BleDeviceMonitor(String devId, String uuid) {
        this.devId = devId;
        this.uuid = uuid;
        bleListening = TuyaBleManager.INSTANCE.registerOnBLENotifyListener(this.uuid,
                bleNotifyListener);
        TuyaSdk.getEventBus().register(this);
        // When the plugin is absent, deviceListManager stays null and the Zigbee dp and mesh
        // online MQTT paths never fire; onDestroy checks for the same null.
        HomeDeviceService homeDeviceService = PluginManager.getPlugin(HomeDeviceService.class);
        if (homeDeviceService != null) {
            deviceListManager = homeDeviceService.getDeviceListManager();
        }
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(this.devId);
        if (deviceBean != null) {
            String mParentId = deviceBean.getParentId();
            String mNodeId = deviceBean.getNodeId();
            deviceName = deviceBean.getName();
            String mMeshId = deviceBean.getMeshId();
            log("TuyaBleMonitor() called with: devId = [" + devId + "], uuid = [" + uuid + "], " +
                    "mParentId= " + mParentId + ", mDeviceName=" + deviceName + ", mNodeId = " + mNodeId +
                    ",meshId  = " + mMeshId);
            // Cached data is uploaded now only if the network is up; otherwise the
            // NetWorkStatusEvent handler uploads it when the network becomes available.
            if (NetworkUtil.networkAvailable(TuyaSmartNetWork.getAppContext())) {
                TuyaBleManager.INSTANCE.uploadCacheData(this.devId);

            }
        }
        if (deviceListManager != null) {
            deviceListManager.registerDeviceMqttListener(MeshOnlineStatusBean.class,
                    meshStatusListener);
            deviceListManager.registerDeviceMqttListener(ZigbeeDpResultBean.class, zigbeeDpListener);
        }
    }

    /**
     * Replaces any earlier listener, because only one is held. After unregisterDevListener, BLE
     * notify registration comes back only through an online BLELinkEvent for this device, not
     * through this call.
     */
    public void registerDevListener(IDevListener listener) {
        log("registerDevListener: listener = " + listener);
        this.devListener = listener;
    }

    /**
     * The event bus and MQTT registrations stay active, so events keep arriving but are dropped by
     * the devListener null checks until a listener is set again.
     */
    public void unregisterDevListener() {
        log("unregisterDevListener: ");
        bleListening = false;
        TuyaBleManager.INSTANCE.unregisterBLENotifyListener(uuid, bleNotifyListener);
        this.devListener = null;

    }

    public void onDestroy() {
        log("onDestroy: ");
        this.devListener = null;
        bleListening = false;
        TuyaBleManager.INSTANCE.unregisterBLENotifyListener(uuid, bleNotifyListener);
        TuyaSdk.getEventBus().unregister(this);
        if (deviceListManager != null) {
            deviceListManager.unRegisterDeviceMqttListener(MeshOnlineStatusBean.class,
                    meshStatusListener);
            deviceListManager.unRegisterDeviceMqttListener(ZigbeeDpResultBean.class,
                    zigbeeDpListener);
        }
    }

    /**
     * The two checks are independent: re-registration happens only on an online event for this
     * device, but a status recompute happens on any link event for this devId, whether online or
     * offline.
     */
    @Override
    public void onEvent(BLELinkEventModel bleLinkEventModel) {
        log("onEvent() called with: bleLinkEventModel = [" + bleLinkEventModel + "]");
        if (bleLinkEventModel.isOnline() && TextUtils.equals(bleLinkEventModel.getDevId(), devId)) {
            if (!bleListening) {
                bleListening = TuyaBleManager.INSTANCE.registerOnBLENotifyListener(uuid,
                        bleNotifyListener);
            }
        }
        if (devListener != null) {
            if (TextUtils.equals(bleLinkEventModel.getDevId(), devId)) {
                notifyStatusChanged();
            }
        }

    }

    /**
     * Acts on every network event, with no device filter, so an available network always triggers
     * an upload of this device's cached data.
     */
    @Override
    public void onEvent(NetWorkStatusEventModel eventModel) {
        if (eventModel.isAvailable()) {
            TuyaBleManager.INSTANCE.uploadCacheData(devId);

        }
        if (devListener != null) {
            devListener.onNetworkStatusChanged(devId, eventModel.isAvailable());
        }
    }

    /**
     * Mode 1 reports removal and mode 2 reports an info update; any other mode, or an event for a
     * different devId, is ignored.
     */
    @Override
    public void onEventMainThread(DeviceUpdateEventModel event) {
        log("DeviceUpdateEventModel: "
                + " event = " + event.getDevId() + ", model = " + event.getMode());
        if (TextUtils.equals(event.getDevId(), devId)) {
            if (devListener != null) {
                if (event.getMode() == 1) {
                    devListener.onRemoved(devId);
                } else if (event.getMode() == 2) {
                    devListener.onDevInfoUpdate(devId);
                }
            }
        }

    }

    /**
     * Accepted only when the event's meshId resolves to a device that is this device's parent. For
     * example, meshId "m1" resolving to devId "gw1", with this device's parentId "gw1" and the
     * event devId equal to devId, forwards the dps.
     */
    @Override
    public void onEventMainThread(ZigbeeSubDevDpUpdateEventModel event) {
        log("ZigbeeSubDevDpUpdateEventModel: bean " + event.getMeshId() + ", dps = " + event
                .getDps() + ", devId = " + event.getDevId() + ", name = " + deviceName + ", mIDevListener = " + devListener);
        DeviceBean parentBean = ModuleBusiness.INSTANCE.getDeviceBean(event.getMeshId());
        if (parentBean != null && TextUtils.equals(getParentDevId(), parentBean.getDevId()) && TextUtils.equals(event.getDevId(), devId)) {
            handleDpUpdate(event.getDps());
        }
    }

    /**
     * getCids is split as a comma list of node ids. For example, "0a,0b" with this device's node
     * id "0b" gives one status recompute, and the loop breaks at the first match.
     */
    @Override
    public void onEventMainThread(MeshRelationUpdateEventModel event) {
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean == null) {
            return;
        }
        String[] cids = event.getCids().split(",");
        for (String nodeId : cids) {
            if (TextUtils.equals(nodeId, deviceBean.getNodeId())) {
                notifyStatusChanged();
                break;
            }
        }
    }

    @Override
    public void onEventMainThread(SubDeviceRelationUpdateEventModel event) {
        L.d(TAG, "SubDeviceRelationUpdateEventModel event meshId = " + event.getMeshId()
                + ", devId = " + event.getDevId() + ",type = " + event.getType());
        if (TextUtils.equals(event.getDevId(), devId)) {
            notifyStatusChanged();
        }
    }

    /**
     * Matches the event devId against this device's parent, so an update to the gateway makes this
     * child recompute its status.
     */
    @Override
    public void onEventMainThread(DevUpdateEventModel event) {
        if (TextUtils.equals(event.getDevId(), getParentDevId())) {
            log("DevUpdateEventModel() called with: event = [" + event.getGwId() + "], devId = " +
                    event.getDevId() + ",name = " + deviceName + ",listener = " + devListener);
            notifyStatusChanged();
        }
    }



    /**
     * Looked up on every call rather than cached, so a parent change in ModuleBusiness is seen at
     * once; it returns "" when no DeviceBean exists.
     */
    private String getParentDevId() {
        String parentDevId = "";
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean != null) {
            parentDevId = deviceBean.getParentId();
        }
        return parentDevId;
    }

    /**
     * Applies the same parent-and-devId filter as the ZigbeeSubDevDpUpdateEventModel handler, so
     * MQTT and event-bus dp reports follow identical rules.
     */
    private void handleZigbeeDpResult(ZigbeeDpResultBean bean) {
        log("on_MQ_4_Result: bean " + bean.getMeshId() + ", dps = " + bean
                .getDps() + ", devId = " + bean.getDevId());
        DeviceBean parentBean = ModuleBusiness.INSTANCE.getDeviceBean(bean.getMeshId());
        if (parentBean != null && TextUtils.equals(getParentDevId(), parentBean.getDevId()) && TextUtils.equals(bean.getDevId(), devId)) {
            handleDpUpdate(bean.getDps());
        }
    }


    /**
     * Shared sink for BLE notifications and both Zigbee paths. Null, empty and "{}" payloads are
     * dropped, as is everything while no listener is set.
     */
    public void handleDpUpdate(String dps) {
        log("onDpUpdate() called with: dps = [" + dps + "], name = " + deviceName + ", mIDevListener = " + devListener);
        if (devListener != null && !TextUtils.isEmpty(dps) && !TextUtils.equals(dps, "{}")) {
            devListener.onDpUpdate(devId, dps);
        }
    }


    /**
     * Node ids from both the offline and the online lists are merged, because the list a node
     * appears in is not used. Any appearance of this device's node only triggers
     * notifyStatusChanged, which reads the real state from the BLE manager and the cloud.
     */
    private void handleMeshOnlineStatus(MeshOnlineStatusBean bean) {
        log("MQ_25_MeshOnlineStatusUpdateBean: " + "bean online = " + bean.getOnlineNodeIds()
                + ",offline = " + bean.getOfflineNodeIds() + ", meshId = " + bean.getMeshId() + ", devId = " +
                bean.getDevId());
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean == null) {
            return;
        }
        DeviceBean parentBean = ModuleBusiness.INSTANCE.getDeviceBean(bean.getMeshId());
        if (parentBean == null || !TextUtils.equals(getParentDevId(), parentBean.getDevId())) {
            return;
        }
        List<String> nodeIds = new ArrayList<>();
        if (bean.getOfflineNodeIds() != null) {
            nodeIds.addAll(bean.getOfflineNodeIds());
        }
        if (bean.getOnlineNodeIds() != null) {
            nodeIds.addAll(bean.getOnlineNodeIds());
        }
        for (String nodeId : nodeIds) {
            if (TextUtils.equals(deviceBean.getNodeId(), nodeId)) {
                notifyStatusChanged();
                break;
            }
        }
    }

    /**
     * Online if either the local BLE link or the cloud reports online, so losing one of the two
     * alone does not report offline.
     */
    private void notifyStatusChanged() {

        // status 12 means the device is online over the local BLE link
        boolean isLocalOnline = TuyaBleManager.INSTANCE.getBleDeviceStatus(devId) == 12;
        boolean mergeStatus = isLocalOnline || WiFiOperateController.INSTANCE.isBleDeviceCloudOnline(devId);
        log("notifyStatusChanged: mergeStatus = " + mergeStatus + ", isLocalOnline = " + isLocalOnline + ", device = " + deviceName + ", uuid = " + uuid + ",listener = " + devListener);
        if (devListener != null) {
            devListener.onStatusChanged(devId, mergeStatus);
        }

    }


    /**
     * Each message goes to logcat and to BleLogger under "local_monitor".
     */
    public void log(String content) {
        L.i(TAG, content);
        BleLogger.INSTANCE.logBle("local_monitor", content);
    }

}
