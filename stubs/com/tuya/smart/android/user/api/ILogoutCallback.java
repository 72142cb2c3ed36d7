// Stand-in for the home SDK (com.tuya.smart.android.user.api.ILogoutCallback): a callback of the in-memory cloud.
package com.tuya.smart.android.user.api;

public interface ILogoutCallback {
    void onSuccess();

    void onError(String code, String error);
}
