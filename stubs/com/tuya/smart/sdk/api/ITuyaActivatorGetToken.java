// Stand-in for the home SDK (com.tuya.smart.sdk.api.ITuyaActivatorGetToken): a callback of the in-memory cloud.
package com.tuya.smart.sdk.api;

public interface ITuyaActivatorGetToken {
    void onSuccess(String token);

    void onFailure(String errorCode, String errorMsg);
}
