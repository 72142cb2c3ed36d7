// Stand-in for the home SDK (com.tuya.smart.home.sdk.builder.ActivatorBuilder): the settings of a Wi-Fi pairing.
package com.tuya.smart.home.sdk.builder;

import android.content.Context;
import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;

public class ActivatorBuilder {

    private String ssid;
    private String password;
    private String token;
    private ITuyaSmartActivatorListener listener;

    public ActivatorBuilder setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public String getSsid() {
        return ssid;
    }

    /**
     * Ignores the context; the SDK's builder keeps it.
     */
    public ActivatorBuilder setContext(Context context) {
        return this;
    }

    public ActivatorBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Ignores the mode; the SDK pairs by it.
     */
    public ActivatorBuilder setActivatorModel(ActivatorModelEnum activatorModel) {
        return this;
    }

    public ActivatorBuilder setToken(String token) {
        this.token = token;
        return this;
    }

    public String getToken() {
        return token;
    }

    /**
     * Ignores the timeout; the SDK stops pairing after it.
     */
    public ActivatorBuilder setTimeOut(long timeOut) {
        return this;
    }

    public ActivatorBuilder setListener(ITuyaSmartActivatorListener listener) {
        this.listener = listener;
        return this;
    }

    public ITuyaSmartActivatorListener getListener() {
        return listener;
    }
}
