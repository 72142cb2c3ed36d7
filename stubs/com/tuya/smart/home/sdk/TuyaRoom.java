// Stand-in for the home SDK (com.tuya.smart.home.sdk.TuyaRoom): one room: its name, and the devices and groups in it.
package com.tuya.smart.home.sdk;

import com.tuya.smart.cloud.Answer;
import com.tuya.smart.cloud.TuyaCloud;
import com.tuya.smart.sdk.api.IResultCallback;

public class TuyaRoom {

    private final TuyaCloud cloud = TuyaCloud.get();
    private final long roomId;

    public TuyaRoom(long roomId) {
        this.roomId = roomId;
    }

    public void updateRoom(String name, IResultCallback callback) {
        Answer.with(() -> cloud.updateRoom(roomId, name), callback);
    }

    public void addDevice(String devId, IResultCallback callback) {
        Answer.with(() -> cloud.addDeviceToRoom(roomId, devId), callback);
    }

    public void removeDevice(String devId, IResultCallback callback) {
        Answer.with(() -> cloud.removeDeviceFromRoom(roomId, devId), callback);
    }

    public void addGroup(long groupId, IResultCallback callback) {
        Answer.with(() -> cloud.addGroupToRoom(roomId, groupId), callback);
    }

    public void removeGroup(long groupId, IResultCallback callback) {
        Answer.with(() -> cloud.removeGroupFromRoom(roomId, groupId), callback);
    }
}
