// Stand-in for the home SDK (com.tuya.smart.sdk.api.ITuyaDevice): one bound device.
package com.tuya.smart.sdk.api;

public interface ITuyaDevice {
    void registerDeviceListener(IDeviceListener listener);

    void publishDps(String dps, IResultCallback callback);

    void removeDevice(IResultCallback callback);

    void renameDevice(String name, IResultCallback callback);
}
