// Stand-in for the home SDK (com.tuya.smart.home.sdk.TuyaDevice): one bound device, on the in-memory cloud.
package com.tuya.smart.home.sdk;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.cloud.Answer;
import com.tuya.smart.cloud.TuyaCloud;
import com.tuya.smart.sdk.api.IDeviceListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;

public class TuyaDevice implements ITuyaDevice {

    private final TuyaCloud cloud = TuyaCloud.get();
    private final String devId;

    public TuyaDevice(String devId) {
        this.devId = devId;
    }

    @Override
    public void registerDeviceListener(IDeviceListener listener) {
        cloud.registerDeviceListener(devId, listener);
    }

    /** dps: a JSON object of dp id to value. */
    @Override
    public void publishDps(String dps, IResultCallback callback) {
        Answer.with(() -> cloud.publishDps(devId, JSON.parseObject(dps)), callback);
    }

    @Override
    public void removeDevice(IResultCallback callback) {
        Answer.with(() -> {
            cloud.device(devId);
            cloud.unbind(devId);
        }, callback);
    }

    @Override
    public void renameDevice(String name, IResultCallback callback) {
        Answer.with(() -> cloud.renameDevice(devId, name), callback);
    }
}
