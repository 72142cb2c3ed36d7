// Stand-in for the home SDK (com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback): a callback of the in-memory cloud.
package com.tuya.smart.home.sdk.callback;

import com.tuya.smart.home.sdk.bean.HomeBean;
import java.util.List;

public interface ITuyaGetHomeListCallback {
    void onSuccess(List<HomeBean> homeBeans);

    void onError(String errorCode, String error);
}
