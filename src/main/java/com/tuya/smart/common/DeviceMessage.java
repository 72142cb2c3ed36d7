/*
 * Holds one device message: a numeric type, a device id, a success flag and an optional byte
 * payload. The fields are public, and success has no getter or setter, so it is read and written
 * through the field.
 */
package com.tuya.smart.common;

public class DeviceMessage {
    public String devId;
    public byte[] data;
    public int type;
    public boolean success;


    /**
     * Delegates with a null payload, so getData returns null for messages built this way.
     */
    public DeviceMessage(int type, String devId, boolean success) {
        this(type, devId, success, null);
    }

    public DeviceMessage(int type, String devId, boolean success, byte[] data) {
        this.type = type;
        this.devId = devId;
        this.data = data;
        this.success = success;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
