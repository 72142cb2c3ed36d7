// Stand-in for the home SDK (com.tuya.smart.sdk.api.ITuyaDataCallback): a callback of the in-memory cloud.
package com.tuya.smart.sdk.api;

public interface ITuyaDataCallback<T> {
    void onSuccess(T result);

    void onError(String errorCode, String errorMessage);
}
