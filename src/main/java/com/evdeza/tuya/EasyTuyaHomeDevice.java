/*
 * Extends the SDK DeviceBean with a room id so a device can be tied to a room in a home.
 * loadFromDevice copies the state of a plain SDK device into this object, partly by direct field
 * assignment and partly through getter and setter pairs. roomId is left to the caller:
 * EasyTuyaHomeBean sets it right after copying, using -1 for a device no room lists.
 */
package com.evdeza.tuya;

import com.tuya.smart.sdk.bean.DeviceBean;

import java.io.Serializable;

/**
 * 涂鸦扩展 - 首页设备对象
 */
public class EasyTuyaHomeDevice extends DeviceBean implements Serializable {

    /** 房间ID */
    private long roomId = 0L;

    /**
     * 获取 房间ID
     * @return
     */
    public long getRoomId() {
        // Returns 0 until setRoomId is called. After EasyTuyaHomeBean.loadFromBean it is either a
        // room id or -1.
        return roomId;
    }

    /**
     * 设置 房间ID
     * @param roomId
     */
    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    /**
     * 从基类加载
     * @param deviceBean
     */
    public void loadFromDevice(DeviceBean deviceBean) {
        // Direct field assignments copy references, not contents, so object-typed fields such as
        // schemaMap, dps and the display maps end up shared with the source bean, and changes to
        // their contents show through both objects. roomId is not touched here and keeps its
        // current value.
        this.iconUrl = deviceBean.iconUrl;
        // 设备ID
        this.devId = deviceBean.devId;
        // 设备名称
        this.name = deviceBean.name;
        this.schema = deviceBean.schema;
        this.ui = deviceBean.ui;
        this.verSw = deviceBean.verSw;
        this.productId = deviceBean.productId;
        this.appRnVersion = deviceBean.appRnVersion;
        this.uiPhase = deviceBean.uiPhase;
        this.rnFind = deviceBean.rnFind;
        this.supportGroup = deviceBean.supportGroup;
        this.time = deviceBean.time;
        this.pv = deviceBean.pv;
        this.bv = deviceBean.bv;
        this.schemaMap = deviceBean.schemaMap;
        this.dps = deviceBean.dps;
        this.dpsTime = deviceBean.dpsTime;
        this.uiConfig = deviceBean.uiConfig;
        this.panelConfig = deviceBean.panelConfig;
        this.isShare = deviceBean.isShare;
        this.runtimeEnv = deviceBean.runtimeEnv;
        this.gwType = deviceBean.gwType;
        this.virtual = deviceBean.virtual;
        this.lon = deviceBean.lon;
        this.lat = deviceBean.lat;
        this.ability = deviceBean.ability;
        // From here on, values are read through getters and written through setters instead of
        // fields, so whatever those SDK accessors do applies to the copied values.
        this.setIp(deviceBean.getIp());
        this.displayMsgs = deviceBean.displayMsgs;
        this.displayDps = deviceBean.displayDps;
        this.quickOpDps = deviceBean.quickOpDps;
        this.i18nTime = deviceBean.i18nTime;
        this.localKey = deviceBean.localKey;
        this.uuid = deviceBean.uuid;
        this.dpCodes = deviceBean.dpCodes;
        this.setIsOnline(deviceBean.getIsOnline());
        // The source is read with getIsLocalOnline but written with setLocalOnline; the accessor
        // names differ on the two sides.
        this.setLocalOnline(deviceBean.getIsLocalOnline());
        this.setAttribute(deviceBean.getAttribute());
        this.setSwitchDp(deviceBean.getSwitchDp());
        this.setFaultDps(deviceBean.getFaultDps());
        this.setSchemaExt(deviceBean.getSchemaExt());
        this.setUiName(deviceBean.getUiName());
        this.setHgwBean(deviceBean.getHgwBean());
        this.setProductBean(deviceBean.getProductBean());
        this.setCategory(deviceBean.getCategory());
        this.setTimezoneId(deviceBean.getTimezoneId());
        this.setCadv(deviceBean.getCadv());
        this.setMeshId(deviceBean.getMeshId());
        this.setNodeId(deviceBean.getNodeId());
        this.setTopoType(deviceBean.getTopoType());
        this.setDisplayOrder(deviceBean.getDisplayOrder());
        this.setHomeDisplayOrder(deviceBean.getHomeDisplayOrder());
        this.setDpMaxTime(deviceBean.getDpMaxTime());
        this.setErrorCode(deviceBean.getErrorCode());
        this.setSkills(deviceBean.getSkills());
        this.setDpName(deviceBean.getDpName());
        this.setDevKey(deviceBean.getDevKey());
        this.setMac(deviceBean.getMac());
        this.setParentId(deviceBean.getParentId());
        this.setDevUpgradeStatus(deviceBean.getDevUpgradeStatus());
        this.setSharedTime(deviceBean.getSharedTime());
        this.setDevAttribute(deviceBean.getDevAttribute());
        this.setDeviceCategory(deviceBean.getDeviceCategory());
        this.setCategoryCode(deviceBean.getCategoryCode());
    }

}
