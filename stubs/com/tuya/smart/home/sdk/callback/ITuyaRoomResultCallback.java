// Stand-in for the home SDK (com.tuya.smart.home.sdk.callback.ITuyaRoomResultCallback): a callback of the in-memory cloud.
package com.tuya.smart.home.sdk.callback;

import com.tuya.smart.home.sdk.bean.RoomBean;

public interface ITuyaRoomResultCallback {
    void onSuccess(RoomBean bean);

    void onError(String code, String error);
}
