// Stand-in for the home SDK (com.tuya.smart.sdk.bean.GroupDeviceBean): a device that can join a group, and whether it is in it.
package com.tuya.smart.sdk.bean;

public class GroupDeviceBean {

    private DeviceBean deviceBean;
    private boolean checked;

    public DeviceBean getDeviceBean() {
        return deviceBean;
    }

    public void setDeviceBean(DeviceBean deviceBean) {
        this.deviceBean = deviceBean;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
