// Stand-in for the home SDK (com.tuya.smart.home.sdk.callback.ITuyaResultCallback): a callback of the in-memory cloud.
package com.tuya.smart.home.sdk.callback;

public interface ITuyaResultCallback<T> {
    void onSuccess(T result);

    void onError(String errorCode, String errorMessage);
}
