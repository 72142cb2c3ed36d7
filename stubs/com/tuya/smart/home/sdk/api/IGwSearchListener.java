// Stand-in for the home SDK (com.tuya.smart.home.sdk.api.IGwSearchListener): what a gateway search finds.
package com.tuya.smart.home.sdk.api;

import com.tuya.smart.android.hardware.bean.HgwBean;

public interface IGwSearchListener {
    void onDevFind(HgwBean gw);
}
