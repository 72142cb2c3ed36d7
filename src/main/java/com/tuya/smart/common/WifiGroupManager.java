/*
 * Implements ITuyaWifiGroup by handing each call unchanged to its own GroupBusinessHandler, which
 * does the server request and the local cache updates.
 */
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.ITuyaWifiGroup;
import com.tuya.smart.sdk.bean.GroupDeviceBean;

import java.util.List;

/**
 * WiFi group operations: create a WiFi group, query the WiFi group device list, and add devices to a WiFi group.
 *
 */
public class WifiGroupManager implements ITuyaWifiGroup {

    /**
     * Set only by the second constructor; none of the methods here read it, since each takes the
     * group id as a parameter.
     */
    private long groupId;

    private GroupBusinessHandler handler;

    public WifiGroupManager() {
        handler = new GroupBusinessHandler();
    }

    public WifiGroupManager(long groupId) {
        this.groupId = groupId;
        handler = new GroupBusinessHandler();
    }

    @Override
    public void createWifiGroup(long homeId, String groupName, List<String> devIds, ITuyaResultCallback<Long> callback) {
        handler.createGroup(homeId, groupName, devIds, callback);
    }

    @Override
    public void queryWifiGroupDeviceList(long homeId, String pid, long groupId, ITuyaResultCallback<List<GroupDeviceBean>> callback) {
        handler.queryGroupDevices(homeId, pid, groupId, callback);
    }

    @Override
    public void saveDevicesToWifiGroup(long homeId, List<String> devIds, long groupId, ITuyaResultCallback<Boolean> resultCallback) {
        // The Boolean callback goes into the handler's raw-typed parameter, which calls it back
        // with the server's Boolean result.
        handler.addDevicesToGroup(homeId, devIds, groupId, resultCallback);
    }

}
