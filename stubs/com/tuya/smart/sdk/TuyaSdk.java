// Stand-in for the home SDK (com.tuya.smart.sdk.TuyaSdk): the device SDK's entry; it keeps the phone's location.
package com.tuya.smart.sdk;

import android.app.Application;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.cloud.TuyaCloud;

public class TuyaSdk {

    /** The in-memory cloud takes any app key. */
    public static void init(Application application, String key, String secret) {
    }

    /** The phone's location, kept on the logged-in user. */
    public static void setLatAndLong(String lat, String lng) {
        User user = TuyaCloud.get().user();
        user.setLat(lat);
        user.setLon(lng);
    }
}
