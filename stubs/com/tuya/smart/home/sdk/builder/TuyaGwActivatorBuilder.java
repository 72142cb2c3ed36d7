// Stand-in for the home SDK (com.tuya.smart.home.sdk.builder.TuyaGwActivatorBuilder): the settings of a gateway pairing.
package com.tuya.smart.home.sdk.builder;

import android.content.Context;
import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;

public class TuyaGwActivatorBuilder {

    private String token;
    private HgwBean hgwBean;
    private ITuyaSmartActivatorListener listener;

    public TuyaGwActivatorBuilder setToken(String token) {
        this.token = token;
        return this;
    }

    public String getToken() {
        return token;
    }

    /**
     * Ignores the context; the SDK's builder keeps it.
     */
    public TuyaGwActivatorBuilder setContext(Context context) {
        return this;
    }

    public TuyaGwActivatorBuilder setHgwBean(HgwBean hgwBean) {
        this.hgwBean = hgwBean;
        return this;
    }

    public HgwBean getHgwBean() {
        return hgwBean;
    }

    /**
     * Ignores the timeout; the SDK stops pairing after it.
     */
    public TuyaGwActivatorBuilder setTimeOut(long timeOut) {
        return this;
    }

    public TuyaGwActivatorBuilder setListener(ITuyaSmartActivatorListener listener) {
        this.listener = listener;
        return this;
    }

    public ITuyaSmartActivatorListener getListener() {
        return listener;
    }
}
