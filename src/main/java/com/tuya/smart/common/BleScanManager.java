/*
 * Runs a 30-second add-type BLE scan whose callback parses each advertisement with BleAdvParser.
 * Each result is filed into the shared DeviceScanCache bind or unbind list, and the ScanListener
 * is notified when a new device appears. A device whose uuid is already in its list is updated in
 * place when its address changed rather than added again, and no notification is sent then.
 * parseScanResult parses data received elsewhere, but replaces the cached entry and checks bound
 * devices for reset. stopScan also clears the cache while stopScanKeepCache keeps it, and
 * onDeviceBound drops a newly bound device from the unbind list.
 */
package com.tuya.smart.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.manager.DeviceScanCache;
import com.tuya.sdk.ble.core.manager.ResetDeviceManager;
import com.tuya.sdk.blescan.FilterTypeEnum;
import com.tuya.sdk.blescan.LeScanResponse;
import com.tuya.sdk.blescan.ScanLeBean;
import com.tuya.sdk.blescan.ScanRequest;
import com.tuya.sdk.blescan.TuyaBleScanner;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.Iterator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BleScanManager {
    private static final String logTag = "tyble_Scanner";

    /**
     * Called from the scan callback or onDeviceBound, and only after a list actually gained or
     * lost an entry.
     */
    public interface ScanListener{
        void onUnbindListChanged();
        void onBindListChanged();
    }

    private static BleScanManager instance;

    /**
     * Scan length in milliseconds (30 seconds); startScan sets the request back to it each time.
     */
    private static final int scanDuration = 30000;
    private  ScanRequest scanRequest;
    private ScanListener listener;

    private BleScanManager() {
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
                        BLEScanDevBean curBean = BleAdvParser.parseScanDevice(scanLeBean.name, scanLeBean.address, scanLeBean.rssi, scanLeBean.scanRecord);
                        if(curBean==null){
                            return;
                        }
                        L.i(logTag,"address = " + scanLeBean.address + ", name = " + scanLeBean.name + "，category = " + curBean.category+",deviceType = "+curBean.deviceType);


                        // Only the list matching the bind flag is checked, so a device whose bind
                        // state changed is added to the other list while its old entry stays.
                        if (curBean.isBind&&updateCacheEntry(curBean, DeviceScanCache.INSTANCE.mBindDeviceList)){
                            // already cached
                            return;
                        }

                        if (!curBean.isBind&&updateCacheEntry(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList)){
                            // already cached
                            return;
                        }

                        if (!curBean.isBind) {
                            DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                            L.d(logTag, "foundDevice to unbind list." + curBean.toString());

                            if (listener != null) {
                                listener.onUnbindListChanged();
                            }
                        } else {
                            DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mBindDeviceList);
                            L.d(logTag, "foundDevice to bind list." + curBean.toString());
                            if (listener != null) {
                                listener.onBindListChanged();
                            }
                        }

                    }
                })
                .build();
    }

    public synchronized static BleScanManager getInstance() {
        if (instance == null) {
            instance = new BleScanManager();
        }
        return instance;
    }

    public void setListener(ScanListener listener){
        this.listener = listener;
    }

    /**
     * Finds the first entry with the same device uuid and copies the new bean's data into it if
     * the address differs. Returns true whenever a uuid match exists, so the caller treats the
     * device as cached even when nothing was copied.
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
     * Returns the bean for an unbound device, and null for a bound device or unparseable data.
     */
    public  BLEScanDevBean parseScanResult(String scanName, String mac, int rssi, byte[] data) {
        BLEScanDevBean curBean = BleAdvParser.parseScanDevice(scanName, mac, rssi, data);
        return cacheScannedDevice(curBean);
    }
    @Nullable
    private BLEScanDevBean cacheScannedDevice(BLEScanDevBean curBean) {
        if (null == curBean) {
            return null;
        }
        L.d(logTag, "onDeviceFounded() curBean  = " + curBean);
        if (!curBean.isBind) {
            removeFromCache(curBean.devUuId, DeviceScanCache.INSTANCE.mUnbindDeviceList);
            DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
        } else {
            removeFromCache(curBean.devUuId, DeviceScanCache.INSTANCE.mBindDeviceList);
            ResetDeviceManager.INSTANCE.checkDeviceForReset(curBean);
            DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mBindDeviceList);
            return null;
        }
        return curBean;
    }

    /**
     * Removes every entry with the given uuid through the iterator, so removing during the loop
     * does not throw ConcurrentModificationException.
     */
    private void removeFromCache(String devUuid, List<BLEScanDevBean> bindDeviceList) {
        Iterator<BLEScanDevBean> iterator = bindDeviceList.iterator();
        while (iterator.hasNext()) {
            BLEScanDevBean bean = iterator.next();
            if(TextUtils.equals(bean.devUuId,devUuid)){
                iterator.remove();
            }
        }
    }

    public void startScan(){
        L.d(logTag,"start:scan ");
        scanRequest.setDuration(scanDuration);
        // The same scanRequest object is handed to addScanRequest here and to removeScanRequest in
        // both stop methods.
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).addScanRequest(scanRequest);
    }

    public  void stopScanKeepCache(){
        L.d(logTag,"stopWithNoneClearCache.....");
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).removeScanRequest(scanRequest);
    }

    /**
     * Unlike stopScanKeepCache, also empties DeviceScanCache, which BleSearchManager writes to as
     * well.
     */
    public void stopScan(){
        L.d(logTag,"stop.....");
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).removeScanRequest(scanRequest);
        DeviceScanCache.INSTANCE.clearCache();
    }

    @Nullable
    private BLEScanDevBean findInCache(String uuId, List<BLEScanDevBean> cacheList) {
        BLEScanDevBean curBindDev = null;
        for (BLEScanDevBean devBean : cacheList) {
            if( TextUtils.equals(devBean.devUuId,uuId)){
                curBindDev = devBean;
                break;
            }
        }
        return curBindDev;
    }

    /**
     * The listener fires only if the uuid was found and removed from the unbind list; the bind
     * list is not touched.
     */
    public void onDeviceBound(String uuid) {
        L.d(logTag, "updateCacheDataForBindSuccessDev " + uuid);
        BLEScanDevBean curBindDev = findInCache(uuid, DeviceScanCache.INSTANCE.mUnbindDeviceList);
        if (curBindDev != null) {
            DeviceScanCache.INSTANCE.mUnbindDeviceList.remove(curBindDev);
            L.d(logTag, "remove... ");
            if (listener != null) {
                listener.onUnbindListChanged();
            }
        }else{
            L.d(logTag, "updateCacheDataForBindSuccessDev ... none find.");
        }
    }
}
