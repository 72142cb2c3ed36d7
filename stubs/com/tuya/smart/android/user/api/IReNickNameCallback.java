// Stand-in for the home SDK (com.tuya.smart.android.user.api.IReNickNameCallback): a callback of the in-memory cloud.
package com.tuya.smart.android.user.api;

public interface IReNickNameCallback {
    void onSuccess();

    void onError(String code, String error);
}
