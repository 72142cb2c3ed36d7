// Stand-in for the home SDK (com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback): a callback of the in-memory cloud.
package com.tuya.smart.home.sdk.callback;

import com.tuya.smart.home.sdk.bean.HomeBean;

public interface ITuyaHomeResultCallback {
    void onSuccess(HomeBean bean);

    void onError(String errorCode, String errorMsg);
}
