// Stand-in for the home SDK (com.tuya.smart.home.sdk.TuyaHomeManager): the current user's homes, and the home listeners.
package com.tuya.smart.home.sdk;

import com.tuya.smart.cloud.Answer;
import com.tuya.smart.cloud.TuyaCloud;
import com.tuya.smart.home.sdk.api.ITuyaHomeChangeListener;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import java.util.List;

public class TuyaHomeManager {

    private final TuyaCloud cloud = TuyaCloud.get();

    public void queryHomeList(ITuyaGetHomeListCallback callback) {
        Answer.with(cloud::homeList, callback::onSuccess, callback::onError);
    }

    public void createHome(String name, double lon, double lat, String geoName, List<String> rooms, ITuyaHomeResultCallback callback) {
        Answer.with(() -> cloud.createHome(name, lon, lat, geoName, rooms), callback::onSuccess, callback::onError);
    }

    public void registerTuyaHomeChangeListener(ITuyaHomeChangeListener listener) {
        cloud.registerHomeListener(listener);
    }

    public void unRegisterTuyaHomeChangeListener(ITuyaHomeChangeListener listener) {
        cloud.unregisterHomeListener(listener);
    }
}
