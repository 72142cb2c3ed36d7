// Stand-in for the home SDK (com.tuya.smart.home.sdk.callback.ITuyaGetMemberListCallback): a callback of the in-memory cloud.
package com.tuya.smart.home.sdk.callback;

import com.tuya.smart.home.sdk.bean.MemberBean;
import java.util.List;

public interface ITuyaGetMemberListCallback {
    void onSuccess(List<MemberBean> memberBeans);

    void onError(String errorCode, String error);
}
