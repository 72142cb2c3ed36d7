// Stand-in for the home SDK (com.tuya.smart.sdk.api.ITuyaActivator): a running pairing.
package com.tuya.smart.sdk.api;

public interface ITuyaActivator {
    void start();

    void stop();

    void onDestroy();
}
