// Stand-in for the home SDK (com.tuya.smart.sdk.bean.DeviceBean): a device as the cloud keeps it: id, product, category, schema (the JSON list of its dps) and current dps.
package com.tuya.smart.sdk.bean;

import com.tuya.smart.android.hardware.bean.HgwBean;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceBean {

    public String iconUrl;
    public String devId;
    public String name;
    public String schema;
    public String ui;
    public String verSw;
    public String productId;
    public String appRnVersion;
    public String uiPhase;
    public boolean rnFind;
    public boolean supportGroup;
    public long time;
    public String pv;
    public String bv;
    public Map<String, Object> schemaMap;
    public Map<String, Object> dps = new LinkedHashMap<>();
    public Map<String, Object> dpsTime;
    public Map<String, Object> uiConfig;
    public Map<String, Object> panelConfig;
    public Boolean isShare = false;
    public String runtimeEnv;
    public String gwType;
    public boolean virtual;
    public String lon;
    public String lat;
    public int ability;
    public Map<String, Object> displayMsgs;
    public List<String> displayDps;
    public List<String> quickOpDps;
    public long i18nTime;
    public String localKey;
    public String uuid;
    public Map<String, Object> dpCodes;

    private String ip;
    private Boolean isOnline = true;
    private Boolean isLocalOnline = false;
    private int switchDp;
    private List<String> faultDps;
    private String schemaExt;
    private String uiName;
    private HgwBean hgwBean;
    private Map<String, Object> productBean;
    private String category;
    private String timezoneId;
    private String cadv;
    private String meshId;
    private String nodeId;
    private int topoType;
    private int displayOrder;
    private int homeDisplayOrder;
    private long dpMaxTime;
    private int errorCode;
    private Map<String, Object> skills;
    private Map<String, String> dpName;
    private String devKey;
    private String mac;
    private String parentId;
    private int devUpgradeStatus;
    private long sharedTime;
    private long attribute;
    private long devAttribute;
    private String deviceCategory;
    private String categoryCode;

    public String getDevId() {
        return devId;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getProductId() {
        return productId;
    }

    public String getSchema() {
        return schema;
    }

    public Map<String, Object> getDps() {
        return dps;
    }

    public String getLon() {
        return lon;
    }

    public String getLat() {
        return lat;
    }

    public String getUuid() {
        return uuid;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(Boolean isOnline) {
        this.isOnline = isOnline;
    }

    public Boolean getIsLocalOnline() {
        return isLocalOnline;
    }

    public void setLocalOnline(Boolean isLocalOnline) {
        this.isLocalOnline = isLocalOnline;
    }

    public int getSwitchDp() {
        return switchDp;
    }

    public void setSwitchDp(int switchDp) {
        this.switchDp = switchDp;
    }

    public List<String> getFaultDps() {
        return faultDps;
    }

    public void setFaultDps(List<String> faultDps) {
        this.faultDps = faultDps;
    }

    public String getSchemaExt() {
        return schemaExt;
    }

    public void setSchemaExt(String schemaExt) {
        this.schemaExt = schemaExt;
    }

    public String getUiName() {
        return uiName;
    }

    public void setUiName(String uiName) {
        this.uiName = uiName;
    }

    public HgwBean getHgwBean() {
        return hgwBean;
    }

    public void setHgwBean(HgwBean hgwBean) {
        this.hgwBean = hgwBean;
    }

    public Map<String, Object> getProductBean() {
        return productBean;
    }

    public void setProductBean(Map<String, Object> productBean) {
        this.productBean = productBean;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    public String getCadv() {
        return cadv;
    }

    public void setCadv(String cadv) {
        this.cadv = cadv;
    }

    public String getMeshId() {
        return meshId;
    }

    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public int getTopoType() {
        return topoType;
    }

    public void setTopoType(int topoType) {
        this.topoType = topoType;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public int getHomeDisplayOrder() {
        return homeDisplayOrder;
    }

    public void setHomeDisplayOrder(int homeDisplayOrder) {
        this.homeDisplayOrder = homeDisplayOrder;
    }

    public long getDpMaxTime() {
        return dpMaxTime;
    }

    public void setDpMaxTime(long dpMaxTime) {
        this.dpMaxTime = dpMaxTime;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public Map<String, Object> getSkills() {
        return skills;
    }

    public void setSkills(Map<String, Object> skills) {
        this.skills = skills;
    }

    public Map<String, String> getDpName() {
        return dpName;
    }

    public void setDpName(Map<String, String> dpName) {
        this.dpName = dpName;
    }

    public String getDevKey() {
        return devKey;
    }

    public void setDevKey(String devKey) {
        this.devKey = devKey;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getDevUpgradeStatus() {
        return devUpgradeStatus;
    }

    public void setDevUpgradeStatus(int devUpgradeStatus) {
        this.devUpgradeStatus = devUpgradeStatus;
    }

    public long getSharedTime() {
        return sharedTime;
    }

    public void setSharedTime(long sharedTime) {
        this.sharedTime = sharedTime;
    }

    public long getAttribute() {
        return attribute;
    }

    public void setAttribute(long attribute) {
        this.attribute = attribute;
    }

    public long getDevAttribute() {
        return devAttribute;
    }

    public void setDevAttribute(long devAttribute) {
        this.devAttribute = devAttribute;
    }

    public String getDeviceCategory() {
        return deviceCategory;
    }

    public void setDeviceCategory(String deviceCategory) {
        this.deviceCategory = deviceCategory;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }
}
