/*
 * Caches decoded data-point records per device in MMKV storage and uploads them to the server in
 * batches. Records are stored under the current deviceId as a string set of BatchDps JSON, so
 * identical records collapse into one entry. Setting the device id triggers uploadHistory, which
 * takes the whole set out of storage and hands it to uploadToServer. Each successful batch of at
 * most 100 sends the next, and a failure writes the unsent records back for a later attempt.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.bean.DataParseBean;
import com.tuya.smart.android.base.mmkv.manager.MMKVManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BleDeviceStore {

    /**
     * The stored set for a device is keyed by deviceId, so saves made before an id is set go to
     * whatever key deviceId then holds.
     */
    private MMKVManager cacheManager;

    private BleDeviceApi reporter;

    private String deviceId;

    /**
     * Used only to tag upload logs.
     */
    private String address;

    /**
     * Unlike setDeviceId, this does not start an upload of cached records.
     */
    public void setDeviceAndAddress(String deviceId, String address) {
        this.deviceId = deviceId;
        this.address = address;
    }

    public String getDeviceId() {
        return deviceId;
    }

    private static final String TAG = "tyble_ChannelData";

    public BleDeviceStore() {
        cacheManager = new MMKVManager(TuyaSdk.getApplication(), "ble_channel_cache_data_V2");
        reporter = new BleDeviceApi();
    }

    /**
     * Changing the device uploads any records already cached under the new id.
     */
    public synchronized void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        uploadHistory();
    }

    public synchronized void uploadHistory() {
        if (!TextUtils.isEmpty(deviceId)) {
            HashSet<String> caches = (HashSet<String>) cacheManager.getStringSet(deviceId, new HashSet<String>());
            // The set is removed before uploading, so records saved during the upload start a
            // fresh set, and the upload callback writes back anything left unsent.
            cacheManager.remove(deviceId);
            if (caches != null && caches.size() > 0) {
                List<DataParseBean.BatchDps> dpsList = new ArrayList<>(caches.size());
                for (String perDps : caches) {
                    DataParseBean.BatchDps batchDps = JSON.parseObject(perDps, DataParseBean.BatchDps.class);
                    dpsList.add(batchDps);
                }
                uploadToServer(deviceId, dpsList);
            } else {
                L.d(TAG, "uploadHistory: no cache data need upload");
            }
        }
    }

    public void saveDps(int dpsTime, String dps) {
        DataParseBean.BatchDps batchDps = new DataParseBean.BatchDps();
        // A dpsTime of 0 means no device timestamp, so the current epoch seconds are used.
        batchDps.setDpsTime(String.valueOf(dpsTime == 0 ? System.currentTimeMillis() / 1000 : dpsTime));
        batchDps.setDps(dps);
        L.d(TAG, "saveDpsToCache: batchDps = " + batchDps);
        List<DataParseBean.BatchDps> batchDpsList = new ArrayList<>();
        batchDpsList.add(batchDps);
        saveToCache(batchDpsList);
    }

    /**
     * Reads, extends and writes back the whole set for deviceId. It is synchronized so concurrent
     * saves do not drop each other's additions. If the read throws, the new records are added to
     * an empty set instead.
     */
    synchronized void saveToCache(List<DataParseBean.BatchDps> batchDpsList) {
        if (batchDpsList == null || batchDpsList.size() == 0) return;
        HashSet<String> caches = null;
        try {
            caches = (HashSet<String>) cacheManager.getStringSet(deviceId, new HashSet<String>());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (caches == null) caches = new HashSet<>();
        for (DataParseBean.BatchDps batchDps : batchDpsList) {
            String newDps = JSON.toJSONString(batchDps);
            caches.add(newDps);
        }
        cacheManager.putStringSet(deviceId, caches);
    }

    private void uploadToServer(String deviceId, List<DataParseBean.BatchDps> dpsList) {
        L.d(TAG, "uploadToServer() called with: deviceId = [" + deviceId + "], dpsList = [" + dpsList.size() + "]");
        logUpload("[cache] uploadToServer() called with: deviceId = [" + deviceId + "], dpsList = [" + dpsList.size() + "]");

        // removeBatch takes the batch out of dpsList itself, so afterwards dpsList holds only the
        // unsent records, which both callbacks rely on.
        List<DataParseBean.BatchDps> subSet = removeBatch(dpsList);

        // An empty batch ends the chain of uploads started by uploadHistory.
        if (subSet.size() == 0) {
            L.d(TAG, "[upload] data upload over");
            logUpload("[upload] data upload over");
            return;
        }

        logUpload("[upload] uploadToServer size = " + subSet.size() + ", data = " + JSON.toJSONString(subSet));

        reporter.batchReportDps(deviceId, deviceId, JSON.toJSONString(subSet), new Business.ResultListener() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Object o, String s) {
                // Only failures other than ILLEGAL cache the failed batch again. The rest of dpsList
                // is not sent after a failure, so it is cached for a later upload.
                if (!TextUtils.equals(businessResponse.getErrorCode(), "ILLEGAL")) {
                    saveToCache(subSet);
                }
                saveToCache(dpsList);
                logUpload("[upload][ERROR] size = " + subSet.size() + ",  msg = " + businessResponse.getErrorCode() + "  " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Object o, String s) {
                L.d(TAG, "upload bleDeviceDpReport  onSuccess " + o);
                // Recursing on the same list, now shorter, sends the next batch: 250 records go
                // out as 100, 100 and 50, and the following empty call stops.
                uploadToServer(deviceId, dpsList);
                logUpload("[upload][SUCCESS] upload size = " + subSet.size() + "： upload result " + o);
                L.d(TAG, "[upload][SUCCESS] upload size = " + subSet.size() + "： upload result " + o);
            }
        });
    }

    /**
     * Removes up to the first 100 entries from the front of dpsList, keeping their order. A null
     * or empty list yields an empty batch.
     */
    private List<DataParseBean.BatchDps> removeBatch(List<DataParseBean.BatchDps> dpsList) {
        List<DataParseBean.BatchDps> subSet;
        if (dpsList == null || dpsList.size() == 0) {
            subSet = new ArrayList<>();
        } else {
            int strip = dpsList.size() > 100 ? 100 : dpsList.size();
            subSet = new ArrayList<>(strip);
            for (int i = 0; i < strip; i++) {
                subSet.add(dpsList.remove(0));
            }
        }
        return subSet;
    }

    private void logUpload(String log) {
        BleLogger.INSTANCE.logChannel(address, log);
    }
}
