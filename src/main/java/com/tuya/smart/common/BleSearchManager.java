/*
 * Runs a BLE search of caller-chosen length and reports devices to a TyBleScanResponse. In NORMAL
 * mode every raw advertisement is forwarded with its scan record as text. Otherwise results are
 * parsed with BleAdvParser and deduplicated by uuid in local bind and unbind lists; new unbound
 * devices also go into DeviceScanCache and are reported, and new bound devices are checked for
 * reset. startScan clears the lists and the shared cache before adding the request, and stopScan
 * drops the callback before removing it. The class lock guards the lists and the instance lock
 * guards the callback.
 */
package com.tuya.smart.common;

import android.annotation.TargetApi;
import android.os.Build;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.manager.DeviceScanCache;
import com.tuya.sdk.ble.core.manager.ResetDeviceManager;
import com.tuya.sdk.blescan.FilterTypeEnum;
import com.tuya.sdk.blescan.LeScanResponse;
import com.tuya.sdk.blescan.ScanLeBean;
import com.tuya.sdk.blescan.ScanRequest;
import com.tuya.sdk.blescan.TuyaBleScanner;
import com.tuya.smart.android.ble.api.BleConfigType;
import com.tuya.smart.android.ble.api.ScanDeviceBean;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TyBleScanResponse;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BleSearchManager {
    private static final String logTag = "tyble_Scanner";

    private static BleSearchManager instance;

    private static final int scanDuration = 30000;
    private TyBleScanResponse resultCallback;
    private  ScanRequest scanRequest;
    /**
     * Defaults to SINGLE, so results are parsed until startScan sets another type.
     */
    private ScanType scanType = ScanType.SINGLE;

    /**
     * The lists are synchronized, yet the loop in updateCacheEntry still needs the class lock,
     * because iterating a synchronized list is not atomic.
     */
    private List<BLEScanDevBean> unbindList = Collections.synchronizedList(new ArrayList<BLEScanDevBean>());
    private List<BLEScanDevBean> bindList = Collections.synchronizedList(new ArrayList<BLEScanDevBean>());

    private BleSearchManager() {
        scanRequest = new ScanRequest.Builder()
                .setType(FilterTypeEnum.ADD)
                .setDuration(scanDuration)
                .setResponse(new LeScanResponse() {
                    @Override
                    public void onScanStart() {
                        L.d(logTag,"onScanStart() called");
                    }

                    @Override
                    public void onScanCancel() {
                        L.d(logTag,"onScanCancel() called");
                    }

                    @Override
                    public void onScanStop() {
                        L.d(logTag,"onScanStop() called");
                    }

                    @Override
                    public void onDeviceFounded(ScanLeBean scanLeBean) {
                        // Read on each result, so the type set by startScan applies to every
                        // callback that follows.
                        if (scanType == ScanType.NORMAL) {
                            notifyRawResult(scanLeBean);
                            return;
                        }

                        BLEScanDevBean curBean = BleAdvParser.parseScanDevice(scanLeBean.name, scanLeBean.address, scanLeBean.rssi, scanLeBean.scanRecord);
                        if (curBean == null) {
                            return;
                        }

                        // Lookup and add run under one lock, so two results for the same uuid
                        // cannot both miss the lookup and both be added.
                        synchronized (BleSearchManager.class) {
                            if (curBean.isBind && updateCacheEntry(curBean, bindList)) {
                                // already cached
                                return;
                            }

                            if (!curBean.isBind && updateCacheEntry(curBean, unbindList)) {
                                // already cached
                                return;
                            }

                            // Only unbound devices reach the callback; bound ones are stored and
                            // checked for reset without a report.
                            if (!curBean.isBind) {
                                unbindList.add(curBean);
                                DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                                notifyDeviceResult(curBean);
                            } else {
                                bindList.add(curBean);
                                ResetDeviceManager.INSTANCE.checkDeviceForReset(curBean);
                            }
                        }
                    }
                })
                .build();
    }

    public synchronized static BleSearchManager getInstance() {
        if (instance == null) {
            instance = new BleSearchManager();
        }
        return instance;
    }

    /**
     * True when an entry with the same uuid exists; the new data is copied into it only if the
     * address changed.
     */
    private boolean updateCacheEntry(BLEScanDevBean curBean, List<BLEScanDevBean> cacheList) {
        boolean isExist = false;
        for (BLEScanDevBean bleScanDevBean : cacheList) {
            if (!bleScanDevBean.isDevUUIDEquals(curBean)) {
                continue;
            }
            isExist = true;
            if (!bleScanDevBean.isAddressEquals(curBean)) {
                bleScanDevBean.copyObj(curBean);
            }
            break;
        }
        return isExist;
    }

    /**
     * duration goes straight to the request, so 30000 is only the starting value. The callback and
     * type are set before the request is added, so the first result already sees them.
     */
    public void startScan(int duration, ScanType type, TyBleScanResponse leScanResponse){
        resultCallback = leScanResponse;
        scanType = type;
        scanRequest.setDuration(duration);

        // Under the class lock that guards their iteration on the scan thread.
        synchronized (BleSearchManager.class) {
            unbindList.clear();
            bindList.clear();
        }
        DeviceScanCache.INSTANCE.clearCache();

        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).addScanRequest(scanRequest);
    }

    public void stopScan(){
        // Under the lock of the notify methods, so the callback is not dropped between their
        // null check and its use.
        synchronized (this) {
            resultCallback = null;
        }
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).removeScanRequest(scanRequest);
    }

    private synchronized void notifyDeviceResult(BLEScanDevBean curBean) {
        if (resultCallback == null){
            return;
        }

        ScanDeviceBean scanDeviceBean = new ScanDeviceBean();
        scanDeviceBean.setId(curBean.devUuId);
        scanDeviceBean.setName("");
        scanDeviceBean.setProviderName(BleConfigType.PROVIDER_SINGLE_BLE.getType());
        // Categories other than CATEGORY_SINGLE and CATEGORY_WIFI leave the config type unset.
        if (curBean.category == BleCategory.CATEGORY_SINGLE){
            scanDeviceBean.setConfigType(BleConfigType.CONFIG_TYPE_SINGLE.getType());
        } else if (curBean.category == BleCategory.CATEGORY_WIFI){
            scanDeviceBean.setConfigType(BleConfigType.CONFIG_TYPE_WIFI.getType());
        }
        scanDeviceBean.setUuid(curBean.devUuId);
        scanDeviceBean.setMac(curBean.mac);
        scanDeviceBean.setProductId(curBean.productId);

        // Packs two bits, isProductKey high and support5G low. For example, isProductKey true with
        // support5G false gives "10", which parses in base 2 to 2; both true give 3.
        String flag = curBean.support5G?"1":"0";
        if (curBean.isProductKey){
            flag = "1"+flag;
        } else {
            flag = "0"+flag;
        }

        scanDeviceBean.setFlag(Integer.parseInt(flag,2));
        scanDeviceBean.setIsbind(curBean.isBind);

        resultCallback.onResult(scanDeviceBean);
    }
    /**
     * Raw mode does no parsing or deduplication, so one device can be reported many times, always
     * with isbind false.
     */
    private synchronized void notifyRawResult(ScanLeBean leBean) {
        if (resultCallback == null){
            return;
        }
        ScanDeviceBean scanDeviceBean = new ScanDeviceBean();
        scanDeviceBean.setMac(leBean.address);
        scanDeviceBean.setIsbind(false);
        scanDeviceBean.setName(leBean.name);
        scanDeviceBean.setData(ByteArrayCrcUtil.bytesToAsciiString(leBean.scanRecord));
        resultCallback.onResult(scanDeviceBean);
    }

    /**
     * A device cleared from the list is reported again on its next advertisement; DeviceScanCache
     * is left as it is.
     */
    public void clearUnbindList() {
        synchronized (BleSearchManager.class) {
            unbindList.clear();
        }
    }
}
