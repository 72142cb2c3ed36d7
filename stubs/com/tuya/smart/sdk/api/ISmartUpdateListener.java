// Stand-in for the home SDK (com.tuya.smart.sdk.api.ISmartUpdateListener): what the cloud tells of scenes.
package com.tuya.smart.sdk.api;

public interface ISmartUpdateListener {
    void onSmartUpdateListener();

    void onCollectionsUpdateListener();
}
