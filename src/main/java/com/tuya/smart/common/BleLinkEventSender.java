/*
 * Builds a BLELinkEventModel from a device id and online flag, posts it on the SDK's shared event
 * bus, and then logs it; nothing is returned or checked.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.base.TuyaSmartSdk;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.event.BLELinkEventModel;

public class BleLinkEventSender {

    public static void sendDeviceOnline(String devId, boolean isOnline) {
        BLELinkEventModel model = new BLELinkEventModel();
        model.setDevId(devId);
        model.setOnline(isOnline);
        postEvent(model);
        L.d("BLEEventSender", "send a " + model);
    }

    private static void postEvent(Object event) {
        TuyaSmartSdk.getEventBus().post(event);
    }

}
