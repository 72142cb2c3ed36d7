// Stand-in for the home SDK (com.tuya.smart.home.sdk.TuyaMemberManager): the members and invitations of homes.
package com.tuya.smart.home.sdk;

import com.tuya.smart.cloud.Answer;
import com.tuya.smart.cloud.TuyaCloud;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.bean.MemberWrapperBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetMemberListCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

public class TuyaMemberManager {

    private final TuyaCloud cloud = TuyaCloud.get();

    public void addMember(MemberWrapperBean bean, ITuyaDataCallback<MemberBean> callback) {
        Answer.with(() -> cloud.addMember(bean), callback::onSuccess, callback::onError);
    }

    public void removeMember(long memberId, IResultCallback callback) {
        Answer.with(() -> cloud.removeMember(memberId), callback);
    }

    public void queryMemberList(long homeId, ITuyaGetMemberListCallback callback) {
        Answer.with(() -> cloud.memberList(homeId), callback::onSuccess, callback::onError);
    }

    public void updateMember(MemberWrapperBean bean, IResultCallback callback) {
        Answer.with(() -> cloud.updateMember(bean), callback);
    }

    public void processInvitation(long homeId, boolean accept, IResultCallback callback) {
        Answer.with(() -> cloud.processInvitation(homeId, accept), callback);
    }
}
