// Stand-in for the home SDK (com.tuya.smart.home.sdk.callback.IGetHomeWetherCallBack): a callback of the in-memory cloud.
package com.tuya.smart.home.sdk.callback;

import com.tuya.smart.home.sdk.bean.DashBoardBean;
import java.util.ArrayList;

public interface IGetHomeWetherCallBack {
    void onSuccess(ArrayList<DashBoardBean> result);

    void onFailure(String errorCode, String errorMsg);
}
