/*
 * Turns data-point (dp) reports read from a BLE device into a cloud upload and a local
 * notification, and keeps a running snapshot of the latest value for each dp. bindDevice must run
 * first: updateDpStatus returns early without a device id, and logDps tags its lines with the
 * bound address. For each report, updateDpStatus checks every dp against the device schema and
 * merges it into allDpResponse. If the device is not reachable over Wi-Fi, it hands the JSON to
 * uploadToServer and posts message 300 to the handler. Failed uploads are stored in dataCache, and
 * uploadCache sends them later.
 */
package com.tuya.smart.common;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.ble.core.bean.BLEDpBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.android.common.utils.Base64;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BleDpReporter {
    private static final String TAG = "tyble_DpsCache";
    /**
     * Holds the newest copy of every dp seen since construction, one entry per dp id.
     * updateDpStatus fills it and getAllDpResponse exposes it.
     */
    private BLEDpResponseBean allDpResponse = null;
    private String devId;
    private BleDeviceApi uploader = new BleDeviceApi();
    private String address;
    private Handler handler;
    private DeviceBean deviceBean;
    private BleDeviceStore dataCache = new BleDeviceStore();

    private AtomicInteger updateCount = new AtomicInteger(0);//统计 updateDpStatus 的调用次数

    public BleDpReporter(Handler handler) {
        this.handler = handler;
    }

    public void bindDevice(String address, String devId) {
        this.devId = devId;
        this.address = address;
        deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        dataCache.setDeviceAndAddress(devId, address);
    }

    public void resetUpdateCount() {
        updateCount.set(0);
    }

    private void incrementUpdateCount() {
        updateCount.incrementAndGet();
    }

    /**
     * The count goes up before any check, so rejected and null reports are also counted in the
     * value logged near the end.
     */
    public void updateDpStatus(int dpsTime, BLEDpResponseBean dpResponseBean) {
        incrementUpdateCount();
        if (dpResponseBean == null) {
            L.e(TAG, "updateDpStatus: dpResponseBean is null");
            logDps("updateDpStatus: dpResponseBean is null");
            return;
        }

        if (TextUtils.isEmpty(devId)) {
            L.e(TAG, "updateDpStatus: getVirtualDevId is null");
            logDps("updateDpStatus: getVirtualDevId is null");
            return;
        }

        // The device bean is fetched again on each report so that the schema and the online flags
        // used below are current.
        deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean != null) {
            Map<String, SchemaBean> schemaBeanMap = deviceBean.getSchemaMap();
            Map<String, Object> jsonObject = new HashMap<>();
            Map<String, Object> jsonObjectUpload = new HashMap<>();
            Object value;
            List<BLEDpBean> dpList = dpResponseBean.getDpList();
            for (BLEDpBean dpBean : dpList) {
                L.d(TAG, "updateDpStatus " + dpBean);
                // Schema entries are keyed by the dp id as a string, so dp id 5 is looked up under
                // "5".
                SchemaBean schemaBean = schemaBeanMap.get(String.valueOf(dpBean.getId()));
                if (schemaBean == null) {
                    L.e(TAG, "updateDpStatus: checkResult is false, dpId not contain: schemaBean is null");
                    logDps("updateDpStatus: checkResult is false, dpId not contain: schemaBean is null");
                    continue;
                }
                // Enum dps (type 4) need the schema to turn the raw index into a value, while
                // every other type decodes on its own.
                if (dpBean.getType() == 4) {
                    //EnumQuery
                    value = dpBean.getDpValueEnum(schemaBean);
                } else {
                    //非枚举类型
                    value = dpBean.getDpValueExceptEnum();
                }

                boolean checkResult = DpValueValidator.checkValueValid(schemaBean, String.valueOf(dpBean.getId()), value);
                L.d(TAG, "updateDpStatus: checkResult " + checkResult);
                if (!checkResult) {
                    logDps("updateDpStatus: checkResult is false, dpValue is illegal dpValue = [" + value + "]");
                    // One invalid value ends the whole report. Dps accepted earlier in the loop
                    // are already in allDpResponse, but nothing is uploaded and no message is
                    // posted.
                    return;
                }

                // A null value is kept out of both JSON maps but is still merged into
                // allDpResponse below.
                if (value != null) {
                    jsonObject.put(String.valueOf(dpBean.getId()), value);
                    jsonObjectUpload.put(String.valueOf(dpBean.getId()), value);
                }

                //保存当前
                if (allDpResponse != null) {
                    BLEDpBean curDpBean = null;
                    List<BLEDpBean> allDp = allDpResponse.getDpList();
                    for (BLEDpBean allDpBean : allDp) {
                        if (allDpBean.getId() == dpBean.getId()) {
                            curDpBean = allDpBean;
                            break;
                        }
                    }
                    // Replacing the old entry keeps one entry per id. The updated dp moves to the
                    // end of the list.
                    if (curDpBean != null) {
                        allDpResponse.getDpList().remove(curDpBean);
                        allDpResponse.getDpList().add(dpBean);
                    } else {
                        allDpResponse.getDpList().add(dpBean);
                    }
                } else {
                    // The first valid dp creates the snapshot, and later dps extend it.
                    allDpResponse = new BLEDpResponseBean();
                    allDpResponse.setType(4);
                    allDpResponse.getDpList().add(dpBean);
                }

                //上报云端单独处理
                if (dpBean.getType() == 0) {
                    //raw dp 上报时,Base64处理一下
                    jsonObjectUpload.put(String.valueOf(dpBean.getId()), ByteStringUtil.toUtf8String(Base64.encodeBase64(dpBean.getData())));
                }
            }
            // The plain map drives logging, the handler message and the change check in
            // uploadToServer. The upload map differs only for raw dps.
            String jsonString = new JSONObject(jsonObject).toString();
            if (allDpResponse != null) {
                L.i(TAG, "mAllDpBLEDpResponseBean:" + allDpResponse);
            }
            L.d(TAG, "jsonString:" + jsonString);
            logDps("[dps]dpsTime = " + dpsTime + ",jsonString:" + jsonString + ",count = " + updateCount.get());
            // A Wi-Fi device that is online through the cloud or the LAN skips upload and
            // notification. The snapshot has still been updated.
            if (deviceBean.getProductBean().hasWifi()) {
                if (deviceBean.isCloudOnline() || deviceBean.getIsLocalOnline()) {
                    L.i(TAG, " no upload ble dps:  isCloudOnline = " + deviceBean.isCloudOnline() + "， localOnline = " + deviceBean.getIsLocalOnline());
                    return;
                }
            }

            // The string is "{}" when every dp lacked a schema or had a null value. In that case
            // nothing is sent.
            if (!TextUtils.isEmpty(jsonString) && !TextUtils.equals(jsonString, "{}")) {
                String dpUpload = new JSONObject(jsonObjectUpload).toString();
                uploadToServer(devId, dpsTime, jsonString, dpUpload);
                // The Result carries the plain JSON, not the Base64 upload form.
                Message message = handler.obtainMessage(300);
                message.obj = new Result(jsonString);
                handler.sendMessage(message);
            } else {
                L.e(TAG, "updateDpStatus: dps is null ****************************");
            }
        } else {
            L.e(TAG, "updateDpStatus: deviceBean get is null");
            logDps("updateDpStatus: deviceBean get is null");
        }
    }

    /**
     * Starts the cloud report, then merges the new values into the device bean's dps map when at
     * least one of them differs. For example, stored {"1":true} and new {"1":true,"2":5} has a
     * missing key "2", so both entries are written. If every value is equal, the map is left
     * unchanged.
     */
    private void uploadToServer(String mDevId, int dpsTime, String jsonString, String dpUpload) {
        L.d(TAG, "uploadToServer onDpUpdate " + jsonString + " mDevId  = " + mDevId);
        MeshLogReporter.logDps(mDevId,jsonString,false);

        // A LinkedHashMap keeps the keys in the order they appear in the JSON.
        LinkedHashMap<String, Object> dataLinkedMap = JSONObject.parseObject(jsonString,
                new TypeReference<LinkedHashMap<String, Object>>() {
                });
        // reportToServer is asynchronous, so the dps map is updated without waiting for the cloud
        // result.
        reportToServer(dpsTime, dpUpload);

        if (deviceBean != null) {
            Map<String, Object> dpsMap = deviceBean.getDps();

            boolean hasNewDp = false;
            for (Map.Entry<String, Object> stringObjectEntry : dataLinkedMap.entrySet()) {
                Map.Entry<String, Object> map = (Map.Entry<String, Object>) stringObjectEntry;
                String key = map.getKey();
                L.d(TAG, "oldDps:" + dpsMap.get(key));
                if (dpsMap.get(key) == null || (dpsMap.get(key) != null && !map.getValue().equals(dpsMap.get(key)))) {
                    //如果是跟设备上一次不相同的dps上报，则认为状态有变化
                    hasNewDp = true;
                    // One changed key is enough, because putAll writes every new entry anyway.
                    break;
                }
            }

            if (hasNewDp) {
                dpsMap.putAll(dataLinkedMap);
            }
        }
    }

    /**
     * Sends the reports that dataCache kept after failed uploads. It does nothing until bindDevice
     * has given the store a device id.
     */
    public void uploadCache() {
        L.d(TAG, "uploadCache: dataCache.devId = " + dataCache.getDeviceId());
        if (!TextUtils.isEmpty(dataCache.getDeviceId())) {
            dataCache.uploadHistory();
        }
    }

    public BLEDpResponseBean getAllDpResponse() {
        return allDpResponse;
    }

    /**
     * The listener captures dpsTime and the upload string so a failed report can be stored
     * unchanged, with its original time, for a later uploadCache.
     */
    private void reportToServer(final int dpsTime, final String dpUpload) {
        uploader.reportDp(devId, dpUpload, dpsTime, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.d(TAG, "bleDeviceDpReport  onFailure:" + businessResponse.getErrorCode() + "  " + businessResponse.getErrorMsg());
                logDps("[dps]upload to server:error = " + businessResponse.getErrorMsg());
                dataCache.saveDps(dpsTime, dpUpload);
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.d(TAG, "bleDeviceDpReport  onSuccess " + aBoolean);
                logDps("[dps]upload to server:" + aBoolean);
            }
        });
    }

    /**
     * Lines are keyed by the bound address, which is null before bindDevice.
     */
    private void logDps(String message) {
        BleLogger.INSTANCE.logBle(address, message);
    }
}
