// Stand-in for the home SDK (com.tuya.smart.home.sdk.TuyaDataManager): what the SDK holds of the current user's homes, read without a request.
package com.tuya.smart.home.sdk;

import com.tuya.smart.cloud.CloudException;
import com.tuya.smart.cloud.TuyaCloud;
import com.tuya.smart.home.sdk.bean.RoomBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import java.util.ArrayList;
import java.util.List;

public class TuyaDataManager {

    private final TuyaCloud cloud = TuyaCloud.get();

    public RoomBean getRoomBean(long roomId) {
        return cloud.findRoom(roomId);
    }

    public DeviceBean getDeviceBean(String devId) {
        try {
            return cloud.device(devId);
        } catch (CloudException e) {
            return null;
        }
    }

    public GroupBean getGroupBean(long groupId) {
        try {
            return cloud.group(groupId);
        } catch (CloudException e) {
            return null;
        }
    }

    /** The devices of a group, null for an unknown group. */
    public List<DeviceBean> getGroupDeviceList(long groupId) {
        GroupBean group = getGroupBean(groupId);
        if (group == null) {
            return null;
        }
        List<DeviceBean> list = new ArrayList<>();
        for (String devId : group.getDevIds()) {
            list.add(cloud.device(devId));
        }
        return list;
    }
}
