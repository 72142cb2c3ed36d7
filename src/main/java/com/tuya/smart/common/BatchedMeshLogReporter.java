/*
 * Every event or log post first looks up EventPlugin, and quietly does nothing when it is absent.
 * Each log method builds a map whose "data" holds a list of MeshLogUploadDataBean. It hands that
 * map to sendLog, which queues it under a fixed key with a handler that merges queued entries
 * through buildLogCallbackResult. registerCallback installs the same merge for the same key in
 * advance. The type set on each bean tells which kind of event was logged.
 */
package com.tuya.smart.common;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.smart.android.blemesh.bean.MeshLogUploadDataBean;
import com.tuya.smart.sdk.api.ITemporaryCallBack;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mesh logs that EventPlugin queues and merges under one key before they are sent. Every post is a
 * no-op when no EventPlugin is registered.
 */
public class BatchedMeshLogReporter {

    /**
     * This registers the same merge handler under the key that sendLog posts with, so entries
     * queued under that key can be combined.
     */
    public static void registerCallback(){
        // The plugin is looked up on every call and never cached, so one registered later takes
        // effect on the next call.
        EventPlugin eventPlugin = PluginManager.getPlugin(EventPlugin.class);
        if (eventPlugin != null) {
            eventPlugin.registerCallback("c07fd4cf7b4790aac531f45f3cd7cc6f", "c07fd4cf7b4790aac531f45f3cd7cc6f", new ITemporaryCallBack() {
                @Override
                public List<Map<String, Object>> onHandler(String repeatKey, String pmLog, List<Map<String, Object>> object) {
                    return buildLogCallbackResult(object);
                }
            });
        }
    }

    /**
     * Passes all arguments on unchanged. Nothing is queued or merged here.
     */
    public static void postEvent(String eventKey, Object data, Map<String, Object> pmlog, Map<String, Object> extras) {
        EventPlugin eventPlugin = PluginManager.getPlugin(EventPlugin.class);
        if (eventPlugin != null) {
            eventPlugin.postEvent(eventKey, data, pmlog, extras);
        }
    }

    public static void postPrivateEvent(Object data, Map<String, Object> pmlog, Map<String, Object> extras) {
        EventPlugin eventPlugin = PluginManager.getPlugin(EventPlugin.class);
        if (eventPlugin != null) {
            eventPlugin.postPrivateEvent(data, pmlog, extras);
        }
    }

    public static void postEventMap(String eventKey, Map<String, Object> data) {
        EventPlugin eventPlugin = PluginManager.getPlugin(EventPlugin.class);
        if (eventPlugin != null) {
            eventPlugin.postEventMap(eventKey, data);
        }
    }

    /**
     * Type 1 marks an added device. The other types used here are 4 for a delete result, 2 for
     * online, 3 for offline, 5 for sent dps and 6 for received dps.
     */
    public static void logDeviceAdded(String devId) {
        // A one-bean list gives the entry the same shape as a merged entry, so the merge can
        // concatenate it.
        List<MeshLogUploadDataBean> meshLogUploadDataBeans = new ArrayList<>();
        MeshLogUploadDataBean meshLogUploadDataBean = new MeshLogUploadDataBean();
        meshLogUploadDataBean.setType(1);
        meshLogUploadDataBean.setDevId(devId);
        meshLogUploadDataBeans.add(meshLogUploadDataBean);
        Map logMap = new HashMap<>();
        logMap.put("data", meshLogUploadDataBeans);
        sendLog(logMap);
    }

    /**
     * Builds a fresh handler on each call. It merges the same way as the one registerCallback
     * installs.
     */
    private static void sendLog(Map logMap) {
        EventPlugin eventPlugin = PluginManager.getPlugin(EventPlugin.class);
        if (eventPlugin != null) {
            eventPlugin.postLog("c07fd4cf7b4790aac531f45f3cd7cc6f",
                    "c07fd4cf7b4790aac531f45f3cd7cc6f",
                    logMap,
                    10,
                    new ITemporaryCallBack() {
                        @Override
                        public List<Map<String, Object>> onHandler(String repeatKey, String pmLog, List<Map<String, Object>> object) {
                        return buildLogCallbackResult(object);
                    }
                });
        }
    }

    /**
     * Concatenates the "data" lists of all queued entries into a single entry. Entries without
     * "data" are skipped. Returns null when nothing is left, not an empty list.
     */
    private static List<Map<String, Object>> buildLogCallbackResult(List<Map<String, Object>> object) {
        // Stays null unless some entry brings at least one bean. Example: entries with 2 beans, 1
        // bean and no "data" give one entry whose list holds the 3 beans in queue order. A "data"
        // value that is not a list throws ClassCastException.
        List<Map<String, Object>> resultObj = null;
        List<MeshLogUploadDataBean> logTmp = new ArrayList<>();
        for (Map<String, Object> logs : object) {
            List<MeshLogUploadDataBean> meshLogUploadDataBeans = (List<MeshLogUploadDataBean>) logs.get("data");
            if (meshLogUploadDataBeans != null) {
                logTmp.addAll(meshLogUploadDataBeans);
            }
        }
        if (!logTmp.isEmpty()) {
            Map logMap = new HashMap<>();
            logMap.put("data", logTmp);
            resultObj = new ArrayList<>();
            resultObj.add(logMap);
        }
        return resultObj;
    }

    /**
     * Example: a failure with code 12 is described as "delete failure,error:12". A null code is
     * appended as the text null.
     */
    public static void logDeleteResult(String devId, boolean success, String errorCode) {
        List<MeshLogUploadDataBean> logBeans = new ArrayList<>();
        MeshLogUploadDataBean meshLogUploadDataBean = new MeshLogUploadDataBean();
        meshLogUploadDataBean.setType(4);
        meshLogUploadDataBean.setDevId(devId);
        if (success) {
            meshLogUploadDataBean.setDes("delete success");
        } else meshLogUploadDataBean.setDes("delete failure,error:" + errorCode);
        logBeans.add(meshLogUploadDataBean);

        Map logMap = new HashMap<>();
        logMap.put("data", logBeans);
        sendLog(logMap);
    }

    /**
     * Node ids with no matching sub device are dropped before logging.
     */
    public static void logOnlineStatusByNodes(List<String> onlineNodeList, String meshId, boolean online){
        // A null or empty list logs nothing. Otherwise each node id is resolved to its sub device
        // within meshId.
        if(onlineNodeList!=null && !onlineNodeList.isEmpty()){
            final List<DeviceBean> deviceBeans = new ArrayList<>();
            for(String rawNodeId : onlineNodeList){
                DeviceBean deviceBean = PluginManager.getPlugin(HomeDeviceService.class).getMeshService().getSubDeviceBeanByNodeId(meshId, rawNodeId);
                if(deviceBean!=null){
                    deviceBeans.add(deviceBean);
                }
            }
            // logOnlineStatus still drops devices whose cached flag already matches.
            logOnlineStatus(deviceBeans, online);
        }
    }

    /**
     * Only devices whose cached local-online flag differs from the new state are logged. Call this
     * before the flag is updated, or nothing is recorded.
     */
    public static void logOnlineStatus(List<DeviceBean> devices, boolean online) {

        if (devices != null && !devices.isEmpty()) {

            List<MeshLogUploadDataBean> logBeans = new ArrayList<>();
            for (DeviceBean deviceBean : devices) {
                // Compares against the cached flag, so a device already in the new state adds no
                // bean.
                if (deviceBean.getIsLocalOnline() != online) {
                    MeshLogUploadDataBean meshLogUploadDataBean = new MeshLogUploadDataBean();
                    if (online) {
                        meshLogUploadDataBean.setType(2);
                    } else {
                        meshLogUploadDataBean.setType(3);
                        // Offline entries record whether Bluetooth was on at the moment of
                        // logging.
                        if (BluetoothStatus.isOpen()) {
                            meshLogUploadDataBean.setDes("bluetooth open");
                        } else {
                            meshLogUploadDataBean.setDes("bluetooth close");
                        }
                    }
                    // The device id is set for both the online and the offline type.
                    meshLogUploadDataBean.setDevId(deviceBean.getDevId());
                    logBeans.add(meshLogUploadDataBean);
                }
            }
            // Nothing is posted when every device already had the given state.
            if (!logBeans.isEmpty()) {
                Map logMap = new HashMap<>();
                logMap.put("data", logBeans);
                sendLog(logMap);
            }
        }

    }

    /**
     * The status must be a JSON object. Insertion order of the dps is kept, and an empty object
     * logs nothing.
     */
    public static void logDps(String devId, String status, boolean send){
        // The parsed map keeps key order and is attached to the bean as it is. Example:
        // {"1":true,"2":30} gives one bean, type 5 when sending and 6 otherwise, with dps 1 then
        // 2.
        LinkedHashMap<String, Object> dpsMap = JSONObject.parseObject(status, new TypeReference<LinkedHashMap<String, Object>>(){});
        if(dpsMap != null && !dpsMap.isEmpty()) {
            List<MeshLogUploadDataBean> logBeans = new ArrayList<>();
            MeshLogUploadDataBean meshLogUploadDataBean = new MeshLogUploadDataBean();
            if (send) {
                meshLogUploadDataBean.setType(5);
            } else {
                meshLogUploadDataBean.setType(6);
            }
            meshLogUploadDataBean.setDevId(devId);
            meshLogUploadDataBean.setDps(dpsMap);
            logBeans.add(meshLogUploadDataBean);

            Map logMap = new HashMap<>();
            logMap.put("data", logBeans);
            sendLog(logMap);
        }

    }
}
