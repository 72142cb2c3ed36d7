/*
 * Wraps the cloud calls for multi-control linkage. Each method builds an ApiParams from an API
 * name and version, adds post data, and passes it to the asynchronous helpers of Business, which
 * give the listener either one parsed bean or a list. Home or group ids are set as the request
 * gid, except in the enable and disable calls. Every call but queryMultiControlLinks marks the
 * request as needing a session.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.device.bean.DeviceDpInfoBean;
import com.tuya.smart.android.device.bean.DeviceMultiControlRelationBean;
import com.tuya.smart.android.device.bean.MultiControlBean;
import com.tuya.smart.android.device.bean.MultiControlDevInfoBean;
import com.tuya.smart.android.device.bean.MultiControlLinkBean;
import com.tuya.smart.android.network.Business;

import java.util.ArrayList;

public class MultiControlBusiness extends Business {
    public static final String TAG = "MultiControlBusiness";

    /**
     * 按照devId和dpId查询multicontrolid
     *
     * @param homeId
     * @param devId
     * @param dpId
     * @param listener
     */
    public void queryMultiControlLinks(long homeId, String devId, String dpId, ResultListener<MultiControlLinkBean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.linkage.multi.control.list", "1.0");
        apiParams.putPostData("devId", devId);
        // dpId comes in as a string but is posted as an int, so a non-numeric value throws
        // NumberFormatException before any request is made.
        apiParams.putPostData("dpId", Integer.parseInt(dpId));
        apiParams.setGid(homeId);
        asyncRequest(apiParams, MultiControlLinkBean.class, listener);
    }

    /**
     * 查询添加了某个Group下的多控设备
     *
     * @param gid
     * @param listener
     */
    public void queryMultiControlDevices(long gid, ResultListener<ArrayList<MultiControlDevInfoBean>> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.linkage.dev.list", "3.0");
        apiParams.setSessionRequire(true);
        // The group id is sent twice: here as post data, and below as the request gid.
        apiParams.putPostData("gid", gid);
        apiParams.putPostData("sourceType", "multiControlGroup");
        apiParams.setGid(gid);
        // asyncArrayList parses the response into a list of the given class, while asyncRequest
        // yields a single object.
        asyncArrayList(apiParams, MultiControlDevInfoBean.class, listener);
    }

    /**
     * Fetches one relation bean for the device, scoped to the home through the gid.
     */
    public void queryDeviceMultiControlRelation(long homeId, String devId, ResultListener<DeviceMultiControlRelationBean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.linkage.device.multi.datapoint", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        apiParams.setGid(homeId);
        asyncRequest(apiParams, DeviceMultiControlRelationBean.class, listener);
    }

    /**
     * 保存设备组
     *
     * @param homeId
     * @param groupExpr
     * @param listener
     */
    public void saveMultiControl(long homeId, String groupExpr, ResultListener<MultiControlBean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.linkage.multi.control.save", "1.0");
        apiParams.setSessionRequire(true);
        // groupExpr is posted unchanged, so the caller has to supply it already in its final
        // string form.
        apiParams.putPostData("groupExpr", groupExpr);
        apiParams.setGid(homeId);
        asyncRequest(apiParams, MultiControlBean.class, listener);
    }

    /**
     * 禁用组中设备
     *
     * @param multiControlId
     * @param listener
     */
    public void disableMultiControl(long multiControlId, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.linkage.multi.control.disable", "1.0");
        apiParams.setSessionRequire(true);
        // Only the multiControlId identifies the target, and no gid is set. The response is parsed
        // as a Boolean.
        apiParams.putPostData("multiControlId", multiControlId);
        asyncRequest(apiParams, Boolean.class, listener);
    }


    /**
     * 恢复组中设备
     *
     * @param multiControlId
     * @param listener
     */
    public void enableMultiControl(long multiControlId, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.linkage.multi.control.enable", "1.0");
        apiParams.setSessionRequire(true);
        // This mirrors disableMultiControl: it uses the same post key and the same Boolean result,
        // but a different API name.
        apiParams.putPostData("multiControlId", multiControlId);
        asyncRequest(apiParams, Boolean.class, listener);
    }


    /**
     * Returns one DeviceDpInfoBean per list element for the device, scoped to the home.
     */
    public void queryDeviceDpInfo(long mHomeId, String devId, ResultListener<ArrayList<DeviceDpInfoBean>> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.linkage.multi.query.i18n", "1.0");
        apiParams.putPostData("devId", devId);
        apiParams.setGid(mHomeId);
        apiParams.setSessionRequire(true);
        asyncArrayList(apiParams, DeviceDpInfoBean.class, listener);
    }

}
