/*
 * Keeps Bluetooth LE links to bound devices, with one BleDeviceController per device uuid. Connect
 * requests become TargetDeviceBean tasks: those with a known address and device type start at
 * once, and the rest wait in pendingTargets while BleScanManager scans. Bound scan results are
 * matched to waiting tasks by uuid, filled in and then started. Every controller reports through
 * one shared ConfigListener, which tells per-uuid config listeners the result, sends online events
 * and resumes scanning. Forced and scan-started configs honour a cap of four links by
 * disconnecting the least active ones and starting 1.5 s later. A 60 s timeout drops waiting
 * targets, and turning Bluetooth on queues every known device again.
 */
package com.tuya.smart.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.ble.core.bean.BLEDpBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.connect.bean.TargetDeviceBean;
import com.tuya.sdk.ble.core.manager.DeviceScanCache;
import com.tuya.sdk.ble.core.utils.DataKV;
import com.tuya.sdk.blelib.connect.listener.BluetoothStateListener;
import com.tuya.sdk.blelib.utils.BluetoothUtils;
import com.tuya.smart.android.ble.api.BleConnectStatusListener;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BleConnectManager {

    private static final String LOG_TAG = "tyble_ConnectManager";
    /**
     * 60,000 ms. scanForTargetDevice posts the timeout when targets are waiting and no controller
     * is pairing. When it runs, waiting targets are dropped, but controllers that have already
     * started are left alone.
     */
    private static final int TASK_TIMEOUT_MS = 1000 * 60;
    /**
     * isReachConnectLimit compares its count against this cap. disconnectLeastActiveDevice keeps
     * the first MAX_CONNECT_COUNT - 1 controllers in its order and disconnects the rest.
     */
    private static final int MAX_CONNECT_COUNT = 4;

    /**
     * volatile makes the double-checked lock in getInstance publish a fully constructed manager to
     * other threads.
     */
    private static volatile BleConnectManager instance = null;

    /**
     * Runs once for the singleton. It hooks Bluetooth on/off events, and whenever the bound scan
     * list changes it tries to match waiting targets. Changes to the unbound list are ignored
     * here.
     */
    private BleConnectManager() {
        BleClientHolder.getInstance().getBluetoothClient().registerBluetoothStateListener(bluetoothStateListener);
        BleScanManager.getInstance().setListener(new BleScanManager.ScanListener() {
            @Override
            public void onBindListChanged() {
                L.i(LOG_TAG, "onBindDeviceListUpdate: ");
                matchScanResultAndTask();
            }

            @Override
            public void onUnbindListChanged() {

            }
        });
    }

    public static BleConnectManager getInstance() {
        if (instance == null) {
            synchronized (BleConnectManager.class) {
                if (instance == null) {
                    instance = new BleConnectManager();
                }
            }
        }
        return instance;
    }

    /**
     * Used only by addConnectTask to drop a repeated request. Both values are updated only when a
     * request is accepted.
     */
    private long lastConnectTime = 0;
    private String lastConnectIdJson = "";
    /**
     * Bound to the main looper, so the timeout and every delayed startTask run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            L.e(LOG_TAG, "taskEffectiveTimeout: ");
            // Also removes any other copies of this runnable that are still queued on the handler.
            mainHandler.removeCallbacks(timeoutTask);
            pendingTargets.clear();
            BleScanManager.getInstance().stopScan();
        }
    };

    private BluetoothStateListener bluetoothStateListener = new BluetoothStateListener() {
        @Override
        public void onBluetoothStateChanged(boolean openOrClosed) {
            L.i(LOG_TAG, "onBluetoothStateChanged() called with: openOrClosed = [" + openOrClosed + "]");
            // Only the switch to on is handled. Turning Bluetooth off leaves controllers and
            // waiting targets unchanged here.
            if (openOrClosed) {
                reconnectAfterBleOpen();
            }
        }
    };

    /**
     * Every controller made in startTask gets this same listener, so these callbacks arrive for
     * all devices.
     */
    private ConfigListener configListener = new ConfigListener() {

        @Override
        public void onStatusChanged(String devId, String status) {
            // Status goes only to the listener registered under this devId. An empty devId or no
            // registered listener drops it.
            if (!TextUtils.isEmpty(devId)) {
                BleConnectStatusListener listener = connectStatusListeners.get(devId);
                if (listener != null) {
                    listener.onConnectStatusChanged(devId, status);
                }
            }
        }

        @Override
        public void onConfigSuccess(String uuid, DeviceBean deviceBean) {
            L.i(LOG_TAG, "onConfigSuccess() called with: devId = [" + (deviceBean == null ? "null" : deviceBean.getDevId())+ "], uuid = [" + uuid + "], devName = [" + (deviceBean == null ? "null" : deviceBean.getName()) + "]");
            // A null device bean skips everything, including the rescan.
            if (deviceBean != null) {
                BleScanManager.getInstance().onDeviceBound(uuid);
                BleLinkEventSender.sendDeviceOnline(deviceBean.getDevId(), true);
                // The listener list is removed before it is notified, so each listener gets one
                // result per config. A later addConfigListener starts a new list.
                List<ITuyaBleConfigListener> configResultListeners = configListenerMap.remove(uuid);
                if(configResultListeners != null && configResultListeners.size() > 0){
                    for (ITuyaBleConfigListener listener : configResultListeners) {
                        listener.onSuccess(deviceBean);
                    }
                }
                MeshLogReporter.logOnlineState(deviceBean.getDevId(), true);
                // Scanning pauses while any controller is pairing (see scanForTargetDevice), so
                // each config result restarts it for the targets still waiting.
                scanForTargetDevice();
            }
        }

        @Override
        public void onError(String devId, String uuid, String devName, boolean force, String errorSubCode, String errorMsg, Object handle) {
            L.e(LOG_TAG, "onError() called with: devId = [" + devId + "], uuid = [" + uuid + "], devName = [" + devName + "], errorCode = [" + errorSubCode + "], errorMsg = [" + errorMsg + "]");
            // Sub-code 206 puts the device back in the queue, with the same force flag, instead of
            // reporting a failure. Its config listeners stay registered for the next attempt.
            if (TextUtils.equals(errorSubCode, TuyaErrorCode.getSubCode(206))) {
                reconnectDevice(devId,force);
            } else {
                BleLinkEventSender.sendDeviceOnline(devId, false);
                if (!TextUtils.isEmpty(devId)) {
                    MeshLogReporter.logOnlineState(devId, false);
                }

                List<ITuyaBleConfigListener> configResultListeners = configListenerMap.remove(uuid);
                if(configResultListeners != null && configResultListeners.size() > 0){
                    for (ITuyaBleConfigListener listener : configResultListeners) {
                        listener.onFail(errorSubCode, errorMsg, handle);
                    }
                }
            }
            // Runs after both branches, so the queue keeps moving after a failure too.
            scanForTargetDevice();
        }

        @Override
        public void onDisConnect(String devId, String uuid, String devName, boolean isOtaOver) {
            L.e(LOG_TAG, "mConfigListener onDisConnect devId " + devId +" isOtaOver:" + isOtaOver);
            // A disconnect always reports the device offline. Any config still waiting on this
            // uuid fails with sub-code 208.
            BleLinkEventSender.sendDeviceOnline(devId, false);
            if (!TextUtils.isEmpty(devId)) {
                MeshLogReporter.logOnlineState(devId, false);
            }

            List<ITuyaBleConfigListener> configResultListeners = configListenerMap.remove(uuid);
            if(configResultListeners != null && configResultListeners.size() > 0){
                for (ITuyaBleConfigListener listener : configResultListeners) {
                    listener.onFail(TuyaErrorCode.getSubCode(208), TuyaErrorCode.getErrorMessage(208), null);
                }
            }
            scanForTargetDevice();
        }
    };

    /**
     * Targets still waiting to be found by a scan
     */
    private List<TargetDeviceBean> pendingTargets = Collections.synchronizedList(new ArrayList<TargetDeviceBean>());
    /**
     * Keyed by uuid. startTask creates, replaces and reuses entries. Both remove methods below
     * drop them.
     */
    private Map<String, BleDeviceController> controllers = new ConcurrentHashMap<>();
    /**
     * Keyed by uuid. A list lives only until the first success, error or disconnect for that uuid.
     */
    private Map<String, List<ITuyaBleConfigListener>> configListenerMap = new ConcurrentHashMap<>();

    /**
     * Keyed by devId, one listener per device. A second add for the same id replaces the first.
     */
    private Map<String, BleConnectStatusListener> connectStatusListeners = new ConcurrentHashMap<>();


    /*=================Public Method !!!!!=====================*/

    public void disconnectDevices(List<String> idList) {
        for (String devId : idList) {
            // Ids without a device bean or product bean, or whose device is not Bluetooth, are
            // skipped. Nothing happens for a device that has no controller.
            DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
            if (deviceBean == null || deviceBean.getProductBean() == null || !deviceBean.isBluetooth()) {
                continue;
            }
            BleDeviceController controller = controllers.get(deviceBean.uuid);
            if (controller != null) {
                controller.disconnect();
            }
        }
    }


    /**
     * Starts connecting to the devices whose ids are given as a JSON array.
     *
     * @param idJson JSON array of device ids
     */
    public void addConnectTask(String idJson) {
        L.i(LOG_TAG, "addConnectTask() called with: idJson = [" + idJson + "]");

        // Whether Bluetooth Is Enable
        if (!BluetoothUtils.isBluetoothEnabled()) {
            return;
        }

        // Ignore the same request repeated within 5 seconds while a device is in config
        long sinceLastTime = System.currentTimeMillis() - lastConnectTime;
        // Example: the same JSON sent at t and again at t+3 s while some controller is pairing is
        // ignored. The same JSON at t+6 s, different JSON, or no pairing in progress goes through.
        if (isInConfig() && sinceLastTime < 5 * 1000
                && TextUtils.equals(lastConnectIdJson, idJson)
                ) {
            L.e(LOG_TAG, "addConnectTask: repeat task, ignore !");
            return;
        }

        lastConnectTime = System.currentTimeMillis();
        lastConnectIdJson = idJson;
        // Each id becomes a NORMAL-level builder with direct connect set. Direct connect picks
        // buildDirectTarget in addConnectBuilders.
        List<String> idList = JSONArray.parseArray(idJson, String.class);
        List<BleConnectBuilder> builderList = new ArrayList<>(idList.size());
        for (String s : idList) {
            builderList.add(new BleConnectBuilder().setDevId(s).setLevel(BleConnectBuilder.Level.NORMAL).setDirectConnect(true));
        }
        addConnectBuilders(builderList);
    }


    public void addConnectBuilders(List<BleConnectBuilder> builderList) {
        if (builderList == null || builderList.isEmpty()) {
            return;
        }
        // The queue is cleared and the timeout cancelled before the Bluetooth check. So a call
        // made while Bluetooth is off still drops earlier waiting targets.
        pendingTargets.clear();
        mainHandler.removeCallbacks(timeoutTask);
        // Whether Bluetooth Is Enable
        if (!BluetoothUtils.isBluetoothEnabled()) {
            return;
        }
        List<TargetDeviceBean> taskList = new ArrayList<>();
        for (BleConnectBuilder builder : builderList) {
            DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(builder.getDevId());
            // Devices that fail needsBleConnect are skipped. So are devices whose controller is
            // already pairing or paired, so a live link is not restarted.
            if (BleCacheHelper.needsBleConnect(deviceBean)) {
                BleDeviceController controller = findControllerByUuid(deviceBean.getUuid());
                if (controller != null && (controller.isPairing() || controller.isPaired())) {
                    L.d(LOG_TAG, "addConnectTask: already in pairing or paired ");
                    continue;
                }
                TargetDeviceBean target = null;
                if(builder.isDirectConnect()){
                    target = BleCacheHelper.buildDirectTarget(deviceBean);
                }
                else{
                    target = BleCacheHelper.buildNormalTarget(deviceBean);
                }
                // dispatchTargets uses the level to order tasks and to decide whether the connect
                // cap applies.
                target.level = builder.getLevel();
                taskList.add(target);
            }
        }
        dispatchTargets(taskList);
    }

    /**
     * Splits tasks into those that must be found by scanning first and those that can start now.
     * It then starts them with forced ones first and rescans for whatever is still waiting.
     */
    private void dispatchTargets(List<TargetDeviceBean> taskList) {
        if (taskList.size() == 0) {
            return;
        }
        List<TargetDeviceBean> ordered = new ArrayList<>();
        for (TargetDeviceBean target : taskList) {
            // A missing address or a deviceType of -1 means the device must be found by a scan
            // first. matchScanResultAndTask fills in both values and sends the task back here.
            if (TextUtils.isEmpty(target.address) || target.deviceType == -1) {
                addTargetDevice(target);
                continue;
            }
            // Each forced target goes to the front, so forced ones run in reverse input order.
            // Example: [N1, F1, F2] becomes [F2, F1, N1].
            if(target.level == BleConnectBuilder.Level.FORCE){
                ordered.add(0, target);
                continue;
            }
            ordered.add(target);
        }
        for (TargetDeviceBean target : ordered) {
            if(target.level == BleConnectBuilder.Level.FORCE){
                // Only forced targets check the cap. NORMAL targets start whatever the current
                // link count.
                if(!isReachConnectLimit()){
                    startTask(target);
                    continue;
                }
                // At the cap, extra links are dropped first and the start waits 1.5 s on the main
                // thread. The pause gives those disconnects time to happen.
                disconnectLeastActiveDevice();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startTask(target);
                    }
                }, 1500);
                continue;
            }
            startTask(target);
        }
        // Starts or keeps scanning for the targets that went to the queue above. It also cancels
        // the timeout when nothing is waiting.
        scanForTargetDevice();
    }

    /**
     * Only devices in the unbound scan cache can be configured. An unknown uuid fails with
     * sub-code 120 right away, and no listener is registered.
     */
    public void startConfigFromScan(String devUUId, Map<String, Object> params, ITuyaBleConfigListener listener) {
        BLEScanDevBean bleScanDevBean = null;
        for (BLEScanDevBean scanDevBean : DeviceScanCache.INSTANCE.mUnbindDeviceList) {
            if (TextUtils.equals(devUUId, scanDevBean.devUuId)) {
                bleScanDevBean = scanDevBean;
                break;
            }
        }
        if (bleScanDevBean != null) {
            if(listener != null){
                addConfigListener(devUUId, listener);
            }
            startConfigFromScan(bleScanDevBean, params);
        } else {
            if (listener != null) {
                listener.onFail(TuyaErrorCode.getSubCode(120), TuyaErrorCode.getErrorMessage(120), null);
            }
        }
    }

    /**
     * Listeners are deduplicated with equals, so adding the same one twice still gives one
     * callback per result.
     */
    private void addConfigListener(String uuid, ITuyaBleConfigListener listener){
        List<ITuyaBleConfigListener> configResultListeners = configListenerMap.get(uuid);
        if (configResultListeners == null) {
            configResultListeners = new ArrayList<>();
        }
        if (!configResultListeners.contains(listener)){
            configResultListeners.add(listener);
        }
        configListenerMap.put(uuid, configResultListeners);
    }
    public int getSupport5G(String uuid){
        BLEScanDevBean bleScanDevBean = null;
        for (BLEScanDevBean scanDevBean : DeviceScanCache.INSTANCE.mUnbindDeviceList) {
            if (TextUtils.equals(uuid, scanDevBean.devUuId)) {
                bleScanDevBean = scanDevBean;
                break;
            }
        }
        // Returns 1 only when the uuid is in the unbound scan cache and flagged support5G.
        // Otherwise it returns 0, including for unknown uuids.
        return bleScanDevBean != null && bleScanDevBean.support5G ? 1 : 0;
    }

    public void stopConfig(String uuid) {
        L.d(LOG_TAG, "stopConfig: uuid" + uuid);
        // Empty uuids and uuids without a controller are ignored.
        if(!TextUtils.isEmpty(uuid)){
            BleDeviceController controller = findControllerByUuid(uuid);
            if (controller != null){
                controller.stopConfig();
            }
        }
    }
    /*=========REF : SOME HELPER METHOD ================*/


    // reconnect after ble open
    private void reconnectAfterBleOpen() {
        L.d(LOG_TAG, "reconnectAfterBleOpen() called ");
        // clear all task and re add to connect
        pendingTargets.clear();
        // Drops everything queued on mainHandler, including the timeout and any delayed startTask
        // runs, before all devices are re-queued.
        mainHandler.removeCallbacksAndMessages(null);

        // Controllers without a devId are skipped. The others are only put back in the queue here
        // and start once a scan finds them.
        for (BleDeviceController deviceController : controllers.values()) {
            if(TextUtils.isEmpty(deviceController.getDevId())){
                continue;
            }
            String devId = deviceController.getDevId();
            reconnectDevice(devId, false);
        }
        scanForTargetDevice();
    }

    private void reconnectDevice(String devId, boolean force) {
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        // Only devices that pass needsBleConnect are queued again. A target already queued for the
        // same uuid is replaced.
        if (BleCacheHelper.needsBleConnect(deviceBean)) {
            addTargetDevice(BleCacheHelper.buildTargetBean(deviceBean, force));
        }
    }

    private void scanForTargetDevice() {
        L.d(LOG_TAG, "scanForTargetDevice  size = " + pendingTargets.size() + ",isInConfig = " + isInConfig());
        // Nothing waiting means there is nothing to time out.
        if (pendingTargets.isEmpty()) {
            mainHandler.removeCallbacks(timeoutTask);
        } else {
            // Pairing blocks scanning, and no timeout is posted then. The queue waits until the
            // next ConfigListener callback calls this method again.
            if (!isInConfig()) {
                BleScanManager.getInstance().startScan();
                // Matches at once because the bound scan cache may already hold devices found by
                // an earlier scan.
                matchScanResultAndTask();
                mainHandler.postDelayed(timeoutTask, TASK_TIMEOUT_MS);
            }
            else{
                L.e(LOG_TAG, "scanForTargetDevice: isInConfig");
            }
        }
    }

    public void notifyNoneForScan(){
        L.d(LOG_TAG,"!!!!!notifyNoneForScan: "+pendingTargets.size());
        // Clears the queue and stops the scan. The posted timeout, if any, stays queued.
        pendingTargets.clear();
        BleScanManager.getInstance().stopScan();
    }

    /**
     * Synchronized so that the lookup, replacement and put of a uuid's controller happen as one
     * step.
     */
    private synchronized void startTask(TargetDeviceBean task) {
        L.d(LOG_TAG, "startTask() called with: task = [" + task + "]");
        BleDeviceController controller = findControllerByUuid(task.uuid);

        // A controller built for another device type cannot be reused. Example: a stored type-2
        // controller and a task of type 3 gives a new controller from ConnectorFactory.
        if (controller != null && controller.getDeviceType() != task.deviceType) {
            controllers.remove(task.uuid);
            controller = null;
        }

        if (controller == null) {
            controller = ConnectorFactory.create(task.deviceType);
            controller.setConfigListener(configListener);
            controllers.put(task.uuid, controller);
        } else if (controller.isPaired()) {
            return;
        }

        // startConfig must come before connect so that connect uses this task's address, keys and
        // flags.
        controller.startConfig(
                task.isDirectly,
                task.level == BleConnectBuilder.Level.FORCE,
                task.address,
                task.deviceType,
                task.localKey,
                task.devId,
                task.uuid,
                task.productId,
                task.deviceName,
                task.params);
        controller.connect();
    }

    /**
     * True as soon as any controller is pairing. addConnectTask and scanForTargetDevice both
     * depend on this.
     */
    private boolean isInConfig() {
        for (BleDeviceController controller : controllers.values()) {
            if (controller.isPairing()) {
                return true;
            }
        }
        return false;
    }

    private BleDeviceController findControllerByUuid(String uuid) {
        return controllers.get(uuid);
    }

    private BleDeviceController findControllerByDevId(String devId) {
        // Linear search that returns the first controller whose devId matches.
        for (BleDeviceController controller : controllers.values()) {
            if (TextUtils.equals(controller.getDevId(), devId)) {
                return controller;
            }
        }
        return null;
    }

    private void addTargetDevice(TargetDeviceBean target) {
        // At most one waiting target per uuid: an older entry is dropped and the new one goes to
        // the end.
        Iterator<TargetDeviceBean> iterator = pendingTargets.iterator();
        while (iterator.hasNext()) {
            TargetDeviceBean next = iterator.next();
            if (TextUtils.equals(next.uuid, target.uuid)) {
                iterator.remove();
            }
        }
        pendingTargets.add(target);
        L.d(LOG_TAG, "addTargetDevice() size = [" + pendingTargets.size() + "], target.devId = [" + target.devId + "], target.deviceName = [" + target.deviceName + "], target.address = [" + target.address + "] ");
    }



    /**
     * Synchronized like startTask, so matching runs one at a time for scan callbacks, config
     * callbacks and dispatch.
     */
    private synchronized void matchScanResultAndTask() {
        List<BLEScanDevBean> configDevBeenList = DeviceScanCache.INSTANCE.mBindDeviceList;
        L.i(LOG_TAG, "matchScanResultAndTask() called configDevBeenList= " + configDevBeenList.size());
        if (configDevBeenList.size() == 0) {
            return;
        }
        List<TargetDeviceBean> matchList = new ArrayList<>();
        for (BLEScanDevBean scanBean : configDevBeenList) {
            L.i(LOG_TAG, "mac: " + scanBean.address);
            for (TargetDeviceBean targetBean : pendingTargets) {
                // A match copies the scanned type and address into the target and turns off direct
                // connect, since the device was found by scanning.
                if (TextUtils.equals(scanBean.devUuId, targetBean.uuid)) {
                    targetBean.deviceType = scanBean.deviceType;
                    targetBean.address = scanBean.address;
                    targetBean.isDirectly = false;
                    // Except for the two tertiary categories, the type and address are stored
                    // under the uuid as "type#address". Example: type 3 at address A is stored as
                    // "3#A".
                    if(!(targetBean.deviceType == BleCategory.CATEGORY_SINGLE_TERTIARY || targetBean.deviceType == BleCategory.CATEGORY_WIFI_TERTIARY)){
                        DataKV.INSTANCE.saveV(targetBean.uuid,targetBean.deviceType+"#"+targetBean.address);
                    }
                    matchList.add(targetBean);
                }
            }
        }
        L.i(LOG_TAG, "matchScanResultAndTask() called  matchList = " + matchList.size());

        if (!matchList.isEmpty()) {
            // The scan stops before dispatch. dispatchTargets starts it again through
            // scanForTargetDevice if targets are still waiting.
            BleScanManager.getInstance().stopScan();
            pendingTargets.removeAll(matchList);
            dispatchTargets(matchList);
        }
    }

    /**
     * Builds a non-direct task straight from the scan result and its params, storing type and
     * address the same way matchScanResultAndTask does.
     */
    private void startConfigFromScan(BLEScanDevBean bleScanDevBean, Map<String, Object> params) {
        final TargetDeviceBean task = new TargetDeviceBean();
        task.uuid = bleScanDevBean.devUuId;
        task.productId = bleScanDevBean.productId;
        task.deviceType = bleScanDevBean.deviceType;
        task.address = bleScanDevBean.address;
        task.deviceName = bleScanDevBean.deviceName;
        task.isDirectly = false;
        task.params = params;
        if(!(bleScanDevBean.deviceType == BleCategory.CATEGORY_SINGLE_TERTIARY || bleScanDevBean.deviceType == BleCategory.CATEGORY_WIFI_TERTIARY)){
            DataKV.INSTANCE.saveV(task.uuid,task.deviceType+"#"+task.address);
        }
        // Unlike dispatchTargets, this cap check applies to every scan-started config. At the cap
        // it also stops scanning with stopScanKeepCache and starts after 1.5 s.
        if(isReachConnectLimit()){
            disconnectLeastActiveDevice();
            BleScanManager.getInstance().stopScanKeepCache();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startTask(task);
                }
            }, 1500);
        }
        else{
            startTask(task);
        }
    }

    /*==================================manager control==================================*/
    public boolean publishDps(String virtualDevId, String dps, String uuid, final IResultCallback iControlCallback) {
        // Returns whether a controller exists for the uuid. When it returns false the callback is
        // never called, so the caller has to report the miss itself.
        L.d(LOG_TAG, "publishDps dps " + dps + " uuid " + uuid + " virtualDevId "  + virtualDevId);
        boolean found = false;
        if (!TextUtils.isEmpty(uuid)) {
            BleDeviceController controller = findControllerByUuid(uuid);
            if (controller != null) {
                controller.publishDps(virtualDevId, dps, iControlCallback);
                found = true;
            }
        }
        return found;
    }

    public boolean stopAndRemoveController(String uuid, final IResultCallback iControlCallback) {
        boolean found = false;
        if (!TextUtils.isEmpty(uuid)) {
            BleDeviceController controller = findControllerByUuid(uuid);
            if (controller != null) {
                controller.stop(iControlCallback);
                // The entry is removed right after stop is called. Later calls with this uuid
                // return false, and startTask would build a new controller.
                controllers.remove(uuid);
                found = true;
            }
        }
        return found;
    }

    public boolean resetAndRemoveController(String uuid,IResultCallback iResultCallback) {
        boolean found = false;
        if (!TextUtils.isEmpty(uuid)) {
            BleDeviceController controller = findControllerByUuid(uuid);
            if (controller != null) {
                // Same removal rule as stopAndRemoveController, but reset is requested instead of
                // stop.
                controller.reset(iResultCallback);
                controllers.remove(uuid);
                found = true;
            }
        }
        return found;
    }

    public boolean startUpgrade(String uuid, int upgradeStatus, String curVersion, String filePath, OnBleUpgradeListener listener) {
        boolean found = false;
        if (!TextUtils.isEmpty(uuid)) {
            BleDeviceController controller = findControllerByUuid(uuid);
            if (controller != null) {
                // The controller takes the file path first, which is a different argument order
                // from this method.
                controller.startUpgrade(filePath, upgradeStatus, curVersion, listener);
                found = true;
            }
        }
        return found;
    }


    /*=================BLE 缓存 ============*/
    /**
     * Without a controller for the device, its data is taken from the local store.
     *
     * @param devId device id
     */
    public void cacheDeviceData(String devId) {
        if (!TextUtils.isEmpty(devId)) {
            // Looked up by devId, not uuid. With no controller, a BleDeviceStore is created with
            // the id.
            BleDeviceController controller = findControllerByDevId(devId);
            if (null == controller) {
                BleDeviceStore dataCache = new BleDeviceStore();
                dataCache.setDeviceId(devId);
            } else {
                controller.cacheDeviceData();
            }
        }
    }

    public int getDeviceState(String devId) {
        BleDeviceController controller = findControllerByDevId(devId);
        if(controller == null){
            return 10;
        }
        // 10 means no controller or idle, 11 means pairing, 12 means paired. Paired is checked
        // first, so a controller reporting both gives 12.
        return controller.isPaired()?12: (controller.isPairing()?11:10);
    }

    public void controlDataChannel(String devId, String enable, DataChannelListener dataChannelListener) {
        BleDeviceController controller = findControllerByDevId(devId);
        if (controller != null) {
            // Only "start" and "stop" are accepted. Anything else fails with 257. A device without
            // a controller fails with 256, so the listener must not be null on these paths.
            if (TextUtils.equals(enable, "start")) {
                controller.startDataChannel(dataChannelListener);
            } else if (TextUtils.equals(enable, "stop")) {
                controller.stopDataChannel();
            }
            else{
                dataChannelListener.onFail(257,"ERROR_DC_PARAM");
            }
        }
        else{
            dataChannelListener.onFail(256,"ERROR_DC_INIT");
        }

    }


    public int registerRssiListener(String devId, BleRssiListener bleRssiListener) {
        BleDeviceController controller = findControllerByDevId(devId);
        if (controller != null) {
            // The controller's own return value is passed through. -1 means no controller for this
            // devId.
            return controller.registerRssiListener(bleRssiListener);
        }
        return -1;
    }


    public boolean registerDataListener(String uuid, BleNotifyListener notifyListener) {
        boolean found = false;
        // Returns false for an empty uuid or a missing controller. In that case the listener is
        // not kept for later.
        if (!TextUtils.isEmpty(uuid)) {
            BleDeviceController controller = findControllerByUuid(uuid);
            if (controller != null) {
                controller.registerDataListener(notifyListener);
                found = true;
            }
        }
        return found;
    }

    public void unregisterDataListener(String uuid, BleNotifyListener notifyListener) {
        BleDeviceController controller = findControllerByUuid(uuid);
        if (controller != null) {
            controller.unregisterDataListener(notifyListener);
        }
    }

    /**
     * Returns the device's dps as JSON
     */
    public String getDpsJson(String devId) {
        // Cached dps are merged with the controller's last reported ones, then written out as a
        // JSON object keyed by dp id.
        DeviceBean devWrapperBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        List<BLEDpBean> dpList = getRemoteDpList(devId);
        Map<String, Object> allDpMap = mergeDps(dpList, devWrapperBean);
        return JSONObject.toJSONString(allDpMap);
    }

    /**
     * combine notification dp and cache dp
     *
     * @param remoteDps dps reported by the device
     * @param devWrapperBean cached device
     * @return merged dps
     */
    private Map<String, Object> mergeDps(List<BLEDpBean> remoteDps, DeviceBean devWrapperBean) {
        // cache dps
        Map<String, Object> cacheDps = null;
        Map<String, SchemaBean> schemaMap = null;
        if (devWrapperBean != null) {
            cacheDps = devWrapperBean.getDps();
            schemaMap = devWrapperBean.getSchemaMap();
        }
        // Nulls become empty collections, so the merge still works with no device bean, no schema
        // or no report.
        if (remoteDps == null) {
            remoteDps = new ArrayList<>();
        }
        if (cacheDps == null) {
            cacheDps = new HashMap<>();
        }
        if (schemaMap == null) {
            schemaMap = new HashMap<>();
        }
        for (Map.Entry<String, Object> stringObjectEntry : cacheDps.entrySet()) {
            String key = stringObjectEntry.getKey();
            Object value = stringObjectEntry.getValue();
        }
        // Reported values overwrite cached ones with the same id. Example: cache {"1":true} plus
        // reports id 1 = false and id 2 = 5 gives {"1":false,"2":5}.
        for (BLEDpBean BLEDpBean : remoteDps) {
            Object dpValue;
            // enum values are resolved through the schema
            if (BLEDpBean.getType() == 4) {
                // Type 4 values are decoded with the schema entry whose key is the dp id as a
                // string. A missing entry passes null to getDpValueEnum.
                dpValue = BLEDpBean.getDpValueEnum(schemaMap.get(String.valueOf(BLEDpBean.getId())));
            } else {
                dpValue = BLEDpBean.getDpValueExceptEnum();
            }
            cacheDps.put(String.valueOf(BLEDpBean.getId()), dpValue);
        }
        return cacheDps;
    }

    /**
     * Returns the dp list last reported through the device's controller
     *
     * @param devId device id
     * @return dp list, or null
     */
    private List<BLEDpBean> getRemoteDpList(String devId) {
        // Returns null when there is no controller for the devId or no response yet. mergeDps
        // treats null as an empty list.
        BleDeviceController controller = findControllerByDevId(devId);
        List<BLEDpBean> dpList = null;
        if (controller != null) {
            BLEDpResponseBean dpResponse = controller.getDpResponse();
            if (dpResponse != null) {
                dpList = dpResponse.getDpList();
            }
        }
        return dpList;
    }

    public void addConnectStatusListener(String devId, BleConnectStatusListener listener) {
        // Replaces any listener already stored for this devId.
        connectStatusListeners.put(devId, listener);
    }

    public void removeConnectStatusListener(String devId) {
        if (!TextUtils.isEmpty(devId)) {
            connectStatusListeners.remove(devId);
        }
    }

    public void unregisterBluetoothListener(){
        // After this, turning Bluetooth on no longer queues devices again for this manager.
        BleClientHolder.getInstance().getBluetoothClient().unregisterBluetoothStateListener(bluetoothStateListener);
    }

    private synchronized boolean isReachConnectLimit() {
        int count = 0;
        for (BleDeviceController scanDevController : controllers.values()) {
            // Counted: controllers that have a devId and are paired or pairing. Example: three
            // paired and one pairing reaches the cap of four.
            if (!TextUtils.isEmpty(scanDevController.getDevId()) &&( scanDevController.isPaired() ||scanDevController.isPairing())) {
                count += 1;
            }
        }
        L.d(LOG_TAG, "isReachConnectLimit() called count = " + count);
        return count >= MAX_CONNECT_COUNT;
    }


    /**
     * Called only at the cap, from forced dispatch and scan-started config. The 1.5 s delays after
     * it allow for the disconnects.
     */
    private synchronized void disconnectLeastActiveDevice() {
        List<BleDeviceController> inInCongfigOrPairingList = new ArrayList<>();
        List<BleDeviceController> pairedList = new ArrayList<>();
        for (BleDeviceController controller : controllers.values()) {
            if (controller.isPairing()) {
                inInCongfigOrPairingList.add(controller);
            } else if (controller.isPaired()) {
                pairedList.add(controller);
            }
        }
        Collections.sort(pairedList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByLastConnectTime((BleDeviceController) o1, (BleDeviceController) o2);
            }

            public int compareByLastConnectTime(BleDeviceController t1, BleDeviceController t2) {
                // Sorts by last active time with the newest first, so the least active controllers
                // end up at the back.
                return Long.compare(t2.getLastActiveTime(), t1.getLastActiveTime());
            }
        });
        Collections.sort(inInCongfigOrPairingList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByLastConnectTime((BleDeviceController) o1, (BleDeviceController) o2);
            }

            public int compareByLastConnectTime(BleDeviceController t1, BleDeviceController t2) {
                return Long.compare(t2.getLastActiveTime(), t1.getLastActiveTime());
            }
        });

        // Paired controllers come before pairing ones, so pairing controllers are at the back and
        // disconnected first. Controllers that are neither are left out.
        pairedList.addAll(inInCongfigOrPairingList);
        List<BleDeviceController> needDisconnectList = null;
        // Example: paired at times 100 and 50 plus pairing A and B gives [100, 50, A, B]. Since 4
        // ≥ 4, subList(3, 4) disconnects only B.
        if (pairedList.size() >= MAX_CONNECT_COUNT) {
            needDisconnectList = pairedList.subList(MAX_CONNECT_COUNT - 1, pairedList.size());
        }
        if (needDisconnectList != null) {
            for (BleDeviceController controller : needDisconnectList) {
                L.i(LOG_TAG, "disconnectLeastActiveDevice: controller.tag  = " + controller.getTag());
                controller.disconnect();
            }
        }
    }
}
