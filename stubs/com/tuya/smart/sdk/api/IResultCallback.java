// Stand-in for the home SDK (com.tuya.smart.sdk.api.IResultCallback): a callback of the in-memory cloud.
package com.tuya.smart.sdk.api;

public interface IResultCallback {
    void onError(String code, String error);

    void onSuccess();
}
