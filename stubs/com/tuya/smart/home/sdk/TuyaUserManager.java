// Stand-in for the home SDK (com.tuya.smart.home.sdk.TuyaUserManager): the account calls of the logged-in user.
package com.tuya.smart.home.sdk;

import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.android.user.api.IReNickNameCallback;
import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.cloud.Answer;
import com.tuya.smart.cloud.TuyaCloud;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.enums.TempUnitEnum;
import java.util.List;

/**
 * Account calls go to the in-memory TuyaCloud rather than to a network service as in the SDK, and
 * login reports the id of that cloud's first home, or 0 when there is none.
 */
public class TuyaUserManager {

    private final TuyaCloud cloud = TuyaCloud.get();

    /** The last argument (create a home for a new user) is not used by this cloud. */
    public void loginOrRegisterWithUid(String countryCode, String uid, String passwd, boolean createHome, IUidLoginCallback callback) {
        Answer.with(() -> cloud.loginOrRegister(countryCode, uid, passwd), user -> {
            List<HomeBean> homes = cloud.homeList();
            callback.onSuccess(user, homes.isEmpty() ? 0 : homes.get(0).getHomeId());
        }, callback::onError);
    }

    public User getUser() {
        return cloud.currentUser();
    }

    public void setTempUnit(TempUnitEnum unit, IResultCallback callback) {
        Answer.with(() -> cloud.user().setTempUnit(unit.getType()), callback);
    }

    public void updateNickName(String name, IReNickNameCallback callback) {
        Answer.with(() -> cloud.user().setNickName(name), callback::onSuccess, callback::onError);
    }

    public void updateTimeZone(String timezoneId, IResultCallback callback) {
        Answer.with(() -> cloud.user().setTimezoneId(timezoneId), callback);
    }

    public void logout(ILogoutCallback callback) {
        Answer.with(cloud::logout, callback::onSuccess, callback::onError);
    }

    public void cancelAccount(IResultCallback callback) {
        Answer.with(cloud::cancelAccount, callback);
    }
}
