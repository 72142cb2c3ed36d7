// Stand-in for the home SDK (com.tuya.smart.home.sdk.TuyaGwSearcher): the search for gateways near the phone that no home has bound.
package com.tuya.smart.home.sdk;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.cloud.TuyaCloud;
import com.tuya.smart.home.sdk.api.IGwSearchListener;

public class TuyaGwSearcher {

    public TuyaGwSearcher newSearcher() {
        return this;
    }

    /**
     * Reports the gateways within this call, rather than as a LAN search finds them.
     */
    public void registerGwSearchListener(IGwSearchListener listener) {
        for (JSONObject row : TuyaCloud.nearby()) {
            if ("gateway".equals(row.getString("type")) && !TuyaCloud.get().isBound(row.getString("devId"))) {
                HgwBean gw = new HgwBean();
                gw.setGwId(row.getString("devId"));
                listener.onDevFind(gw);
            }
        }
    }
}
