// Stand-in for the home SDK (com.tuya.smart.home.sdk.builder.TuyaGwSubDevActivatorBuilder): the settings of a gateway's sub-device pairing.
package com.tuya.smart.home.sdk.builder;

import android.content.Context;
import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;

public class TuyaGwSubDevActivatorBuilder {

    private String devId;
    private ITuyaSmartActivatorListener listener;

    public TuyaGwSubDevActivatorBuilder setDevId(String devId) {
        this.devId = devId;
        return this;
    }

    public String getDevId() {
        return devId;
    }

    /**
     * Drops the timeout, unlike the home SDK, whose builder keeps it as the pairing's time limit.
     */
    public TuyaGwSubDevActivatorBuilder setTimeOut(long timeOut) {
        return this;
    }

    public TuyaGwSubDevActivatorBuilder setListener(ITuyaSmartActivatorListener listener) {
        this.listener = listener;
        return this;
    }

    public ITuyaSmartActivatorListener getListener() {
        return listener;
    }
}
