// Stand-in for the home SDK (com.tuya.smart.home.sdk.TuyaPairing): a pairing: start runs it on the in-memory cloud and reports every device it binds, or a timeout when it binds none; after stop it reports nothing.
package com.tuya.smart.home.sdk;

import com.tuya.smart.cloud.Answer;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import java.util.List;
import java.util.function.Supplier;

public class TuyaPairing implements ITuyaActivator {

    private final ITuyaSmartActivatorListener listener;
    private final Supplier<List<DeviceBean>> pairing;
    private boolean stopped;

    public TuyaPairing(ITuyaSmartActivatorListener listener, Supplier<List<DeviceBean>> pairing) {
        this.listener = listener;
        this.pairing = pairing;
    }

    @Override
    public void start() {
        if (stopped) {
            return;
        }
        Answer.with(pairing, devices -> {
            // With nothing bound this reports TIMEOUT at once, where the SDK waits out the pairing
            // timeout first.
            if (devices.isEmpty()) {
                listener.onError("TIMEOUT", "no device was paired");
            }
            devices.forEach(listener::onActiveSuccess);
        }, listener::onError);
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public void onDestroy() {
        stopped = true;
    }
}
