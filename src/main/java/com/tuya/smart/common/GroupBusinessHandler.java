/*
 * Sends group requests to the server through one shared BusinessRequest and, on success, copies
 * the result into local state before calling back. createGroup and addDevicesToGroup record the
 * group's devices in the home plugin's HomeBusiness when that plugin is registered, then call
 * HomeDataSync.refreshHome. queryGroupDevices only converts the response into GroupDeviceBean
 * objects. Each failure hands the response's error code and message to the caller's callback.
 * onDestroy forwards to the shared request object used by all three methods.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.device.bean.GroupDeviceRespBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.device.bean.GroupRespBean;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;

import java.util.ArrayList;
import java.util.List;

public class GroupBusinessHandler {

    private BusinessRequest business;

    public GroupBusinessHandler() {
        business = new BusinessRequest();
    }

    public void createGroup(long homeId, String groupName, List<String> devIds, final ITuyaResultCallback<Long> callback) {
        business.createGroup(homeId, groupName, devIds, new Business.ResultListener<GroupRespBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, GroupRespBean result, String errorMsg) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, GroupRespBean result, String errorMsg) {
                if(result != null) {
                    // Stamps the response's t value onto the bean before it goes into the cache.
                    result.setResptime(businessResponse.getT());
                    // Local cache and home data are updated before the caller receives the new
                    // group id.
                    groupCreatSuccess(homeId, result, devIds);
                    if(callback != null) {
                        // A null result skips both the cache update and the callback, so the
                        // caller gets no reply.
                        callback.onSuccess(result.getId());
                    }
                }
            }
        });
    }

    /**
     * Caches the group in GroupCache first. Only if the HomePlugin is registered does it link the
     * group to the home, store the device list and add each device to the group one call at a
     * time. The home refresh runs in either case.
     */
    private void groupCreatSuccess(long homeId, final GroupRespBean groupRespBean, List<String> devIds) {
        //add group to cache
        GroupCache.getInstance().addGroup(groupRespBean);
        //add group to home
        HomePlugin aTuyaHomePlugin = PluginRegistry.getPlugin(HomePlugin.class);
        if(aTuyaHomePlugin != null){
            aTuyaHomePlugin.getHomeBusiness().addGroupToHome(homeId, groupRespBean.getId());
            aTuyaHomePlugin.getHomeBusiness().updateDeviceList(groupRespBean.getId(), devIds);
            for (String devId : devIds) {
                aTuyaHomePlugin.getHomeBusiness().addDevToGroup(groupRespBean.getId(), devId);
            }
        }
        HomeDataSync.refreshHome();
    }

    public void queryGroupDevices(long homeId, String pid, long groupId, final ITuyaResultCallback<List<GroupDeviceBean>> resultCallback){
        business.queryGroupDevices(homeId, pid, groupId, new Business.ResultListener<ArrayList<GroupDeviceRespBean>>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, ArrayList<GroupDeviceRespBean> result, String errorMsg) {
                resultCallback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, ArrayList<GroupDeviceRespBean> result, String errorMsg) {

                if (resultCallback != null && result != null) {
                    List<GroupDeviceBean> list = new ArrayList<>();
                    for (GroupDeviceRespBean devBean : result) {
                        // The converter may return null for an entry, and such entries are
                        // dropped. The list can therefore be shorter than the response, and an
                        // empty response yields an empty list.
                        GroupDeviceBean groupBean = GroupDeviceConverter.convert(devBean);
                        if (groupBean != null) {
                            list.add(groupBean);
                        }

                    }
                    resultCallback.onSuccess(list);
                }
            }
        });
    }

    public void addDevicesToGroup(final long homeId, final List<String> devIds, final long groupId, final ITuyaResultCallback resultCallback){
        business.addDevicesToGroup(homeId, devIds, groupId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean result, String errorMsg) {
                resultCallback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, final Boolean result, String errorMsg) {
                // Looks the group up through DeviceGroupManager before touching home data. If that
                // lookup fails, the caller gets the lookup's error even though the server accepted
                // the devices.
                DeviceGroupManager.getInstance().getGroup(groupId, new ITuyaDataCallback<GroupBean>() {
                    @Override
                    public void onSuccess(GroupBean groupBean) {
                        HomePlugin aTuyaHomePlugin = PluginRegistry.getPlugin(HomePlugin.class);
                        if(aTuyaHomePlugin != null){
                            aTuyaHomePlugin.getHomeBusiness().updateDeviceList(groupId, devIds);
                            for (String devId : devIds) {
                                aTuyaHomePlugin.getHomeBusiness().addDevToGroup(groupId, devId);
                            }
                        }
                        HomeDataSync.refreshHome();
                        // Passes through the server's Boolean, not the looked-up GroupBean.
                        resultCallback.onSuccess(result);

                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        resultCallback.onError(errorCode, errorMessage);

                    }
                });

            }
        });
    }

    public void onDestroy(){
        business.onDestroy();
    }

}
