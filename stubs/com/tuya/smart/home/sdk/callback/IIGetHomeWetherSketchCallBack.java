// Stand-in for the home SDK (com.tuya.smart.home.sdk.callback.IIGetHomeWetherSketchCallBack): a callback of the in-memory cloud.
package com.tuya.smart.home.sdk.callback;

import com.tuya.smart.home.sdk.bean.WeatherBean;

public interface IIGetHomeWetherSketchCallBack {
    void onSuccess(WeatherBean result);

    void onFailure(String errorCode, String errorMsg);
}
