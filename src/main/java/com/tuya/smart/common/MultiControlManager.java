/*
 * Implements the device multi-control API by passing every query and update to a
 * MultiControlBusiness network object and relaying that object's result listener to the caller's
 * callback. Calls that start from a device id first resolve the device's home id through the home
 * plugin's cache. They fail early with an error when the plugin is absent or the device maps to
 * home 0. The save, enable, disable and device-list calls take home or relation ids directly and
 * skip that lookup. The business object is created in the constructor and torn down by release.
 */
package com.tuya.smart.common;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.android.device.api.ITuyaDeviceMultiControl;
import com.tuya.smart.android.device.bean.DeviceDpInfoBean;
import com.tuya.smart.android.device.bean.DeviceMultiControlRelationBean;
import com.tuya.smart.android.device.bean.MultiControlBean;
import com.tuya.smart.android.device.bean.MultiControlDevInfoBean;
import com.tuya.smart.android.device.bean.MultiControlLinkBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.api.IHomeCacheManager;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

import java.util.ArrayList;

public class MultiControlManager implements ITuyaDeviceMultiControl {
    /**
     * One business instance is shared by all calls, and release destroys it.
     */
    private MultiControlBusiness business;

    public MultiControlManager() {
        business = new MultiControlBusiness();
    }

    /**
     * 查询对应设备数据点的绑定操作信息
     *
     * @param devId    需要查询的设备Id,devId必须存在当前家庭中
     * @param dpId     设备数据点Id
     */
    @Override
    public void queryLinkInfoByDp(final String devId, String dpId, final ITuyaDataCallback<MultiControlLinkBean> callback) {
        // The owning home is resolved first. getHomeId reports -1 for a missing home plugin and 0
        // for an unknown device, and either value aborts before any request is sent.
        long homeId = getHomeId(devId);
        if (homeId == -1) {
            // Errors found locally carry an empty code string, while server failures carry the
            // response's own error code.
            callback.onError("", "home module not exist");
            return;
        } else if (homeId == 0) {
            callback.onError("", "The device not belongs this home or it has been removed");
            return;
        }
        // The response arrives later through the listener. A failure maps the response's code and
        // message to onError, a success hands the parsed bean to onSuccess, and both are skipped
        // when no callback was given.
        business.queryMultiControlLinks(homeId, devId, dpId, new Business.ResultListener<MultiControlLinkBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, MultiControlLinkBean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, MultiControlLinkBean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess(bizResult);
                }
            }
        });
    }

    /**
     * 保存（修改）设备绑定数据
     */
    @Override
    public void saveDeviceMultiControl(long mHomeId, MultiControlBean builder, final ITuyaResultCallback<MultiControlBean> callback) {
        // The bean is serialized with fastjson, so the server gets the same kind of payload as the
        // string overload. No home lookup is done, and the caller's home id is sent as given.
        business.saveMultiControl(mHomeId, JSON.toJSONString(builder), new Business.ResultListener<MultiControlBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, MultiControlBean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, MultiControlBean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess(bizResult);
                }
            }
        });
    }

    /**
     * 保存（修改）设备绑定数据Json格式
     */
    @Override
    public void saveDeviceMultiControl(long mHomeId, String paramsJson, final ITuyaResultCallback<MultiControlBean> callback) {
        // The JSON string goes to the server unchanged, with no parsing or checking here.
        business.saveMultiControl(mHomeId, paramsJson, new Business.ResultListener<MultiControlBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, MultiControlBean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, MultiControlBean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess(bizResult);
                }
            }
        });
    }

    /**
     * 获取设备绑定信息
     */
    @Override
    public void getDeviceDpLinkRelation(String devId, final ITuyaDataCallback<DeviceMultiControlRelationBean> callback) {

        // This is the same home check as in queryLinkInfoByDp: -1 means there is no home module,
        // and 0 means the device is not in a home, for example after it was removed.
        long homeId = getHomeId(devId);
        if (homeId == -1) {
            callback.onError("", "home module not exist");
            return;
        } else if (homeId == 0) {
            callback.onError("", "The device not belongs this home or it has been removed");
            return;
        }

        // Unlike queryMultiControlLinks, no data point id is passed, so only the home and the
        // device key this request.
        business.queryDeviceMultiControlRelation(homeId, devId, new Business.ResultListener<DeviceMultiControlRelationBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, DeviceMultiControlRelationBean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, DeviceMultiControlRelationBean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess(bizResult);
                }
            }
        });
    }

    /**
     * 启用设备绑定组
     */
    @Override
    public void enableMultiControl(long relationId, final ITuyaResultCallback<Boolean> callback) {
        // This works by relation id alone, with no home check. The Boolean from the server is
        // passed through as the result.
        business.enableMultiControl(relationId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess(bizResult);
                }
            }
        });
    }

    /**
     * 禁用设备绑定组
     */
    @Override
    public void disableMultiControl(long relationId, final ITuyaResultCallback<Boolean> callback) {
        // This mirrors enableMultiControl and differs only in the business call it makes.
        business.disableMultiControl(relationId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess(bizResult);
                }
            }
        });
    }

    /**
     * 获取家庭下多控组设备列表
     */
    @Override
    public void getMultiControlDeviceList(long mHomeId, final ITuyaDataCallback<ArrayList<MultiControlDevInfoBean>> callback) {
        // Devices are listed for the given home id directly, and whatever list the server returns,
        // including null, is forwarded as it is.
        business.queryMultiControlDevices(mHomeId, new Business.ResultListener<ArrayList<MultiControlDevInfoBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<MultiControlDevInfoBean> result, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<MultiControlDevInfoBean> result, String apiName) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    /**
     * 查询设备Dp信息
     */
    @Override
    public void getDeviceDpInfoList(String devId, final ITuyaDataCallback<ArrayList<DeviceDpInfoBean>> callback) {

        // getHomeId's lookup is repeated inline here, so the missing-plugin case is handled at
        // this point and never reaches a -1 check.
        HomePlugin homePlugin = PluginManager.getPlugin(HomePlugin.class);
        if (homePlugin == null) {
            callback.onError("", "home module not exist");
            return;
        }
        IHomeCacheManager cacheManager = homePlugin.getCacheManager();
        long homeId = cacheManager.getHomeIdByDevId(devId);

        // Only home id 0 is rejected, and any other id from the cache is used for the request.
        if (homeId == 0) {
            callback.onError("", "The device not belongs this home or it has been removed");
            return;
        }

        business.queryDeviceDpInfo(homeId, devId, new Business.ResultListener<ArrayList<DeviceDpInfoBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<DeviceDpInfoBean> bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<DeviceDpInfoBean> bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess(bizResult);
                }
            }
        });


    }

    // -1 when the home module is missing, 0 when the device belongs to no home
    private long getHomeId(String devId) {
        // The plugin is looked up on each call rather than stored, so the home id reflects the
        // cache at the time of the call.
        HomePlugin homePlugin = PluginManager.getPlugin(HomePlugin.class);
        if (homePlugin == null) {
            return -1;
        } else {
            IHomeCacheManager cacheManager = homePlugin.getCacheManager();
            long homeId = cacheManager.getHomeIdByDevId(devId);
            return homeId;
        }
    }

    public void release() {
        // This tears down the shared business object, so call it once this manager is no longer
        // needed.
        business.onDestroy();
    }
}
