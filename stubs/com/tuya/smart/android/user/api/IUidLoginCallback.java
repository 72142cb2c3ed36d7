// Stand-in for the home SDK (com.tuya.smart.android.user.api.IUidLoginCallback): a callback of the in-memory cloud.
package com.tuya.smart.android.user.api;

import com.tuya.smart.android.user.bean.User;

public interface IUidLoginCallback {
    void onSuccess(User user, long homeId);

    void onError(String code, String error);
}
