/*
 * Holds a serializable snapshot of one home built from an SDK HomeBean: a home model, the home id,
 * and lists of rooms, devices, groups, and shared devices and groups. loadFromBean is the entry
 * point. It fills the model and id, wraps each SDK device in an EasyTuyaHomeDevice tagged with the
 * id of the room that lists it, then appends the rooms and groups. The shared lists are filled
 * only through their setters. Getters return the live list objects and setters replace them
 * outright, so callers and this bean share the same lists.
 */
package com.evdeza.tuya;

import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.RoomBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 涂鸦扩展 - 首页对象
 */
public class EasyTuyaHomeBean implements Serializable {
    /** 首页基础对象 */
    private EasyTuyaHomeModel homeModel = null;
    /** 家庭ID */
    private long homeId;

    /**
     * 获取 首页基础对象
     * @return
     */
    public EasyTuyaHomeModel getHomeModel() {
        return homeModel;
    }

    /**
     * 设置 首页基础对象
     * @param homeModel
     */
    public void setHomeModel(EasyTuyaHomeModel homeModel) {
        this.homeModel = homeModel;
    }

    /**
     * 获取 家庭ID
     * @return
     */
    public long getHomeId() {
        return homeId;
    }

    /**
     * 设置 家庭ID
     * @param homeId
     */
    public void setHomeId(long homeId) {
        this.homeId = homeId;
    }

    /** 房间列表 */
    private List<RoomBean> roomList = new ArrayList<>();

    /**
     * 获取 房间列表
     * @return
     */
    public List<RoomBean> getRoomList() {
        return roomList;
    }

    /**
     * 设置 房间列表
     * @param roomList
     */
    public void setRoomList(List<RoomBean> roomList) {
        this.roomList = roomList;
    }

    /** 设备列表 */
    private List<EasyTuyaHomeDevice> deviceList = new ArrayList<>();

    /**
     * 获取 设备列表
     * @return
     */
    public List<EasyTuyaHomeDevice> getDeviceList() {
        return deviceList;
    }

    /**
     * 设置 设备列表
     * @param deviceList
     */
    public void setDeviceList(List<EasyTuyaHomeDevice> deviceList) {
        this.deviceList = deviceList;
    }

    /** 群组列表 */
    private List<GroupBean> groupList = new ArrayList<>();

    /**
     * 获取 群组列表
     * @return
     */
    public List<GroupBean> getGroupList() {
        return groupList;
    }

    /**
     * 设置 群组列表
     * @param groupList
     */
    public void setGroupList(List<GroupBean> groupList) {
        this.groupList = groupList;
    }

    /** 分享的设备列表 */
    private List<EasyTuyaHomeDevice> sharedDeviceList = new ArrayList<>();

    /**
     * 获取 分享的设备列表
     * @return
     */
    public List<EasyTuyaHomeDevice> getSharedDeviceList() {
        return this.sharedDeviceList;
    }

    /**
     * 设置 分享的设备列表
     * @param shareDevices
     */
    public void setSharedDeviceList(List<EasyTuyaHomeDevice> shareDevices) {
        this.sharedDeviceList = shareDevices;
    }

    /** 分享的设备组列表 */
    private List<GroupBean> sharedGroupList = new ArrayList<>();

    /**
     * 获取 分享的设备组列表
     * @return
     */
    public List<GroupBean> getSharedGroupList() {
        return this.sharedGroupList;
    }

    /**
     * 设置 分享的设备组列表
     * @param shareGroups
     */
    public void setSharedGroupList(List<GroupBean> shareGroups) {
        this.sharedGroupList = shareGroups;
    }

    /**
     * 从涂鸦Bean中加载数据
     * @param homeBean
     */
    public void loadFromBean(HomeBean homeBean) {
        // A new model and id are set on every call. The device, room and group lists below are
        // appended to and never cleared, so calling this twice leaves each entry in the lists
        // twice.
        EasyTuyaHomeModel homeModel = new EasyTuyaHomeModel();
        homeModel.loadFromHomeBean(homeBean);
        this.setHomeModel(homeModel);
        this.setHomeId(homeBean.getHomeId());
        // 设备
        if( homeBean.getDeviceList() != null ) {
            for( DeviceBean deviceBean: homeBean.getDeviceList() ) {
                EasyTuyaHomeDevice device = new EasyTuyaHomeDevice();
                device.loadFromDevice(deviceBean);
                // The room is found by scanning the home's rooms for this devId. For example, if
                // room 12 lists a device with the same devId, roomId becomes 12, and a device that
                // no room lists gets -1.
                device.setRoomId(this.findRoomId(homeBean.getRooms(), device.getDevId()));
                this.deviceList.add(device);
            }
        }
        // 房间列表
        if( homeBean.getRooms() != null ) {
            // Rooms are copied after the device loop, but findRoomId reads homeBean.getRooms()
            // directly, so this order does not change the room ids set above.
            this.roomList.addAll(homeBean.getRooms());
        }
        // 群组
        if( homeBean.getGroupList() != null ) {
            this.groupList.addAll(homeBean.getGroupList());
        }
    }

    /**
     * 获取设备房间ID，未找到时返回 -1
     * @param roomList
     * @param deviceId
     * @return
     */
    private Long findRoomId(List<RoomBean> roomList, String deviceId) {
        // Returns -1 when there are no rooms. Otherwise it scans the rooms in order and returns
        // the first room whose device list contains the devId, so a device listed in two rooms
        // takes the earlier room's id.
        if( roomList == null || roomList.isEmpty() ) {
            return -1L;
        }
        for( RoomBean room: roomList ) {
            // Rooms with a null or empty device list are skipped, so the inner loop never walks a
            // null list.
            if( room.getDeviceList() == null || room.getDeviceList().isEmpty() ) {
                continue;
            }
            for( DeviceBean deviceBean: room.getDeviceList() ) {
                if( deviceId.equals(deviceBean.getDevId()) ) {
                    return room.getRoomId();
                }
            }
        }
        return -1L;
    }

}
