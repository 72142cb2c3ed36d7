/*
 * Asks the server for its current time with no session required and passes the response's "time"
 * field to the callback as a Long.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;

public class TimeBusiness extends Business {
    private static final String TIME_API_NAME = "tuya.p.time.get";

    public void requestServerTime(ResultListener<Long> callback) {
        ApiParams apiParams = new ApiParams(TIME_API_NAME, "1.0");
        apiParams.setSessionRequire(false);
        asyncRequest(apiParams, Long.class, "time", callback);
    }

}
