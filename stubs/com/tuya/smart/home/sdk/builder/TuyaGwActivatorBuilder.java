// Stand-in for the home SDK (com.tuya.smart.home.sdk.builder.TuyaGwActivatorBuilder): the settings of a gateway pairing.
package com.tuya.smart.home.sdk.builder;

import android.content.Context;
import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;

public class TuyaGwActivatorBuilder {

    private String token;
    private Context context;
    private HgwBean hgwBean;
    private long timeOut;
    private ITuyaSmartActivatorListener listener;

    public TuyaGwActivatorBuilder setToken(String token) {
        this.token = token;
        return this;
    }

    public String getToken() {
        return token;
    }

    public TuyaGwActivatorBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public TuyaGwActivatorBuilder setHgwBean(HgwBean hgwBean) {
        this.hgwBean = hgwBean;
        return this;
    }

    public HgwBean getHgwBean() {
        return hgwBean;
    }

    public TuyaGwActivatorBuilder setTimeOut(long timeOut) {
        this.timeOut = timeOut;
        return this;
    }

    public long getTimeOut() {
        return timeOut;
    }

    public TuyaGwActivatorBuilder setListener(ITuyaSmartActivatorListener listener) {
        this.listener = listener;
        return this;
    }

    public ITuyaSmartActivatorListener getListener() {
        return listener;
    }
}
