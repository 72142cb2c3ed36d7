// Stand-in for the home SDK (com.tuya.smart.sdk.bean.CloudZigbeeGroupCreateBean): the ids of a new Zigbee group.
package com.tuya.smart.sdk.bean;

public class CloudZigbeeGroupCreateBean {

    private long groupId;
    private String localId;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }
}
