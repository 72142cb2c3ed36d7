/*
 * Wraps the two server calls behind geofencing. One reports that the device passed a fence, and
 * the other fetches the fence list. Both require a logged-in session and return their results
 * asynchronously through the listener given by the caller.
 */
package com.tuya.smart.common;

import com.tuya.sdk.map.bean.TuyaGeoFence;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;

import java.util.ArrayList;

public class GeoFenceBusiness extends Business {
    private static final String REPORT_API_NAME = "tuya.m.linkage.pass.fence.report";
    private static final String QUERY_API_NAME = "tuya.m.linkage.fence.query";

    public void reportFence(String fenceId, String action, ResultListener<Boolean> resultListener) {
        // The fence id and action ("enter" or "exit", as sent by the callers in this package) go
        // in the POST body, and the reply is parsed as a Boolean.
        ApiParams apiParams = new ApiParams(REPORT_API_NAME, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("fenceId", fenceId);
        apiParams.putPostData("action", action);
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    public void queryFences(ResultListener<ArrayList<TuyaGeoFence>> listener) {
        ApiParams apiParams = new ApiParams(QUERY_API_NAME, "1.0");
        apiParams.setSessionRequire(true);
        // The reply is parsed as a list of fence beans, which GeoFenceClient turns into local
        // registrations.
        asyncArrayList(apiParams, TuyaGeoFence.class, listener);
    }

}
