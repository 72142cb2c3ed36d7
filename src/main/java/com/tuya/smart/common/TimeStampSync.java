/*
 * Asks the server for its current time and, on success, updates the network layer's timestamp
 * manager. A failed request is ignored, so the previous offset stays in effect.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.network.util.TimeStampManager;

public class TimeStampSync {
    public static void syncTimeStamp() {
        TimeBusiness business = new TimeBusiness();
        business.requestServerTime(new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Long aLong, String s) {
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                TimeStampManager.instance().updateTimeStamp(aLong);
            }
        });
    }
}
