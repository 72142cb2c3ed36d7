/*
 * Builds server requests for device registration and activation, single and batch dp reports,
 * version and sub-device name updates, bind status, token device lists, server time and auth keys.
 * Each method fills an ApiParams with an API name, a version and post fields, then hands it to the
 * inherited asyncRequest, which delivers the parsed result type to the given ResultListener. The
 * class declares only constant API names, so its methods need no call order. registerDevice and
 * activeDevice choose the request version and the form of the key from newActive.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.bean.BLEActiveBean;
import com.tuya.sdk.ble.core.bean.BLERegisterBean;
import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.common.utils.TyCommonUtil;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.interior.config.bean.ConfigDevResp;

/**
 * 此类管理的是 蓝牙设备的数据相关逻辑
 */
public class BleDeviceApi extends Business {

    private static final String API_REGISTER = "tuya.m.device.register";

    private static final String API_ACTIVE = "tuya.m.device.active";
    /**
     * device dp report
     **/
    private static final String API_DP_REPORT = "tuya.m.device.dp.report";
    /**
     * device dp batch report
     **/
    private static final String API_BATCH_REPORT = "tuya.m.device.dp.batchreport";


    private static final String API_LIST_TOKEN = "tuya.m.device.list.token";

    private static final String API_UPDATE = "tuya.m.device.update";

    private static final String API_SUB_NAME_UPDATE = "tuya.m.device.sub.name.update";

    /**
     * The only request here that turns the session requirement off, so it can run before login.
     */
    public void getServerTime(ResultListener<Long> listener) {
        ApiParams apiParams = new ApiParams("atop.public.gettime", "1.0");
        apiParams.setSessionRequire(false);
        asyncRequest(apiParams, Long.class, "time", listener);
    }

    public void registerDevice(boolean newActive, String uuid, String encryptedAuthKey, String productKey, String mac,
                               ResultListener<BLERegisterBean> listener) {
        ApiParams apiParams;
        String secretKey;
        // When newActive is set, version 2.0 sends the key itself cut to its first 32 characters;
        // for example, a 40-character key keeps 32 and a shorter one is sent whole. Otherwise,
        // version 1.0 sends MD5Util.md5AsBase64For16 of the key.
        if (newActive) {
            apiParams = new ApiParams(API_REGISTER, "2.0");
            if (encryptedAuthKey.length() > 32) {
                secretKey = encryptedAuthKey.substring(0, 32);
            } else {
                secretKey = encryptedAuthKey;
            }
        } else {
            apiParams = new ApiParams(API_REGISTER, "1.0");
            secretKey = MD5Util.md5AsBase64For16(encryptedAuthKey);
        }
        // The device is registered under the current home id from the BLE manager singleton.
        apiParams.setGid(TuyaBleManager.INSTANCE.getHomeId());
        apiParams.putPostData("uuid", uuid);
        apiParams.putPostData("encryptedAuthKey", secretKey);
        apiParams.putPostData("productKey", productKey);
        apiParams.putPostData("mac", mac);
        apiParams.putPostData("ability", 5);

        asyncRequest(apiParams, BLERegisterBean.class, listener);
    }

    /**
     * 激活设备
     */
    public void activeDevice(boolean newActive, String virtualDevId, String encryptedAuthKey,
                             String productKey, String pv, String sv, ResultListener<BLEActiveBean> listener) {
        ApiParams apiParams;
        String key;
        // Same key rule as registerDevice, but with versions 3.0 and 2.0. The request also carries
        // the phone's time zone and sets bindUser.
        if (newActive) {
            apiParams = new ApiParams(API_ACTIVE, "3.0");
            if (encryptedAuthKey.length() > 32) {
                key = encryptedAuthKey.substring(0, 32);
            } else {
                key = encryptedAuthKey;
            }
        } else {
            apiParams = new ApiParams(API_ACTIVE, "2.0");
            key = MD5Util.md5AsBase64For16(encryptedAuthKey);
        }
        apiParams.setGid(TuyaBleManager.INSTANCE.getHomeId());
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", virtualDevId);
        apiParams.putPostData("encryptedAuthKey", key);
        apiParams.putPostData("productKey", productKey);
        apiParams.putPostData("pv", pv);
        apiParams.putPostData("sv", sv);
        apiParams.putPostData("ability", 5);
        apiParams.putPostData("timeZone", TyCommonUtil.getTimeZone());
        apiParams.putPostData("bindUser", true);

        asyncRequest(apiParams, BLEActiveBean.class, listener);
    }

    /**
     * 上传数据单个dp
     *
     * @param devId    The DeviceID
     * @param dps      The dps want to send
     * @param dpsTime  The time
     */
    public void reportDp(String devId, String dps, int dpsTime, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(API_DP_REPORT, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("dps", dps);
        // A zero dpsTime counts as absent and the field is left out.
        if (dpsTime != 0) {
            apiParams.putPostData("dpsTime", dpsTime);
        }
        asyncRequest(apiParams, Boolean.class, listener);
    }


    /**
     * gwId and devId go in separate fields. BleChannelController passes the same id for both and a
     * JSON array string for dps.
     */
    public void batchReportDps(String gwId, String devId, String dps, ResultListener<Boolean> listener) {
        L.d("Business", "bleBatchDpsReport() called with: gwId = [" + gwId + "], devId = [" + devId + "], dps = [" + dps + "], listener = [" + listener + "]");
        ApiParams apiParams = new ApiParams(API_BATCH_REPORT, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("gwId", gwId);
        apiParams.putPostData("batchDps", dps);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * 更新设备版本信息
     *
     * @param devId         the device Id
     * @param version       The version
     * @param pv            protocol version
     * @param extInfo       mcu version
     */
    public void updateDevice(String devId, String version, String pv, String extInfo, ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(API_UPDATE, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("softVer", version);
        apiParams.putPostData("protocolVer", pv);
        // mcuVer is sent only when extInfo is neither null nor empty.
        if (!TextUtils.isEmpty(extInfo)) {
            apiParams.putPostData("mcuVer", extInfo);
        }
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    /**
     * 获取绑定状态
     */
    public void getBindStatus(String uuid, String encrypt, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.bind.status.get", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("uuid", uuid);
        apiParams.putPostData("encryptValue", encrypt);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    public void getDeviceListByToken(String token, ResultListener<ConfigDevResp> listener) {
        ApiParams apiParams = new ApiParams(API_LIST_TOKEN, "3.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("token", token);
        asyncRequest(apiParams, ConfigDevResp.class, listener);
    }

    /**
     * 根据 uuid 获取 authKey
     */
    public void getAuthKey(String uuid, ResultListener<AuthKeyBean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.auth.key.get", "1.0");
        apiParams.setSessionRequire(true);
        // Scoped to the current home id, like register and activate.
        apiParams.setGid(TuyaBleManager.INSTANCE.getHomeId());
        apiParams.putPostData("uuid", uuid);
        asyncRequest(apiParams, AuthKeyBean.class, listener);
    }

    /**
     * 更新子设备的名称
     *
     * @param gwId     网关 ID
     * @param devId    子设备的 ID
     * @param name     要更改的名字
     */
    public void updateSubDeviceName(String gwId, String devId, String name, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(API_SUB_NAME_UPDATE, "1.0");
        // The gateway id is sent in the meshId field.
        apiParams.putPostData("meshId", gwId);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("name", name);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, listener);
    }
}
