// Stand-in for the home SDK (com.tuya.smart.android.hardware.bean.HgwBean): a gateway found on the local network.
package com.tuya.smart.android.hardware.bean;

public class HgwBean {

    private String gwId;

    public String getGwId() {
        return gwId;
    }

    public void setGwId(String gwId) {
        this.gwId = gwId;
    }
}
