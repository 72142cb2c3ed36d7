/*
 * Builds TargetDeviceBean connection targets from a DeviceBean, and reads the per-uuid cache entry
 * that supplies a device type and address. buildDirectTarget combines the device fields with the
 * readBleCache result and marks the target as direct. buildNormalTarget and buildTargetBean fill
 * the same device fields and set a connection level instead, leaving address and type unset.
 * needsBleConnect decides whether a device should be reached over Bluetooth at all. Each builder
 * passes the local key through getLocalKeyPrefix, so targets carry at most its first six
 * characters.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.connect.bean.TargetDeviceBean;
import com.tuya.sdk.ble.core.utils.DataKV;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.bean.DeviceBean;

public class BleCacheHelper {
    private static final String logTag = "tyble_CMHelper";

    /**
     * Result of readBleCache; deviceType stays -1 and address null when no valid entry exists.
     */
    public static class CachedBleInfo {
        public CachedBleInfo(int deviceType, String address) {
            this.deviceType = deviceType;
            this.address = address;
        }

        public int deviceType;
        public String address;
    }

    /**
     * Returns the first six characters of the local key, e.g. "abcdef1234" gives "abcdef". A
     * shorter key is returned whole, a null key stays null, and a null device gives an empty
     * string.
     */
    private static String getLocalKeyPrefix(DeviceBean deviceBean){
        String result ="";
        if (deviceBean!=null){
            result = deviceBean.localKey;
            if (result!=null&&result.length()>=6){
                result = result.substring(0,6);
            }
        }
        return result;
    }

    /**
     * Expects the stored value as "<type>#<address>", e.g. "3#AA:BB" yields type 3 and address
     * "AA:BB". An empty value, a value that does not split into exactly two parts, or a
     * non-numeric type keeps the defaults -1 and null, because the address is assigned only after
     * the parse succeeds.
     */
    public static CachedBleInfo readBleCache(String uuid) {
        String address = null; int deviceType = -1;
        String cacheValue = DataKV.INSTANCE.getV(uuid, "");
        if (!TextUtils.isEmpty(cacheValue)) {
            try {
                String[] cacheParts = cacheValue.split("#");
                if (cacheParts.length == 2) {
                    deviceType = Integer.parseInt(cacheParts[0]);
                    address = cacheParts[1];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new CachedBleInfo(deviceType, address);
    }

    /**
     * False for a null device, a missing product or a non-Bluetooth device. Otherwise true, unless
     * the product has Wi-Fi and the device is online.
     */
    public static boolean needsBleConnect(DeviceBean deviceBean) {
        if (null == deviceBean
                || deviceBean.getProductBean() == null
                || !deviceBean.isBluetooth()
                ) {
            return false;
        }

        if (deviceBean.getProductBean().hasWifi() && deviceBean.getIsOnline()) {
            L.d(logTag, "addConnectTask: name = "+deviceBean.getName()+", devId = "+deviceBean.getDevId());
            return false;
        }
        return true;
    }

    /**
     * dev must be non-null. Address and type come from the uuid's cache entry, so they are null
     * and -1 when nothing is cached; unlike buildTargetBean, no level is set.
     */
    public static TargetDeviceBean buildDirectTarget(DeviceBean dev) {
        TargetDeviceBean targetBean = new TargetDeviceBean();
        targetBean.deviceName = dev.name;
        targetBean.devId = dev.devId;
        targetBean.localKey = getLocalKeyPrefix(dev);
        targetBean.productId = dev.productId;
        targetBean.uuid = dev.uuid;

        CachedBleInfo cachedBleInfo = readBleCache(dev.uuid);
        targetBean.address = cachedBleInfo.address;
        targetBean.deviceType = cachedBleInfo.deviceType;
        targetBean.isDirectly = true;

        return targetBean;
    }

    public static TargetDeviceBean buildNormalTarget(DeviceBean deviceBean) {
        return buildTargetBean(deviceBean,false);
    }

    /**
     * isForce chooses FORCE over NORMAL; no cache lookup is made, so address and deviceType keep
     * the TargetDeviceBean defaults.
     */
    public static TargetDeviceBean buildTargetBean(DeviceBean deviceBean,boolean isForce){
        TargetDeviceBean targetBean = new TargetDeviceBean();
        targetBean.deviceName = deviceBean.name;
        targetBean.devId = deviceBean.devId;
        targetBean.localKey = getLocalKeyPrefix(deviceBean);
        targetBean.productId = deviceBean.productId;
        targetBean.uuid = deviceBean.uuid;
        targetBean.level = isForce? BleConnectBuilder.Level.FORCE : BleConnectBuilder.Level.NORMAL;
        return targetBean;
    }
}
