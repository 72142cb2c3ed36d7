// Stand-in for the home SDK (com.tuya.smart.home.sdk.TuyaHomeSdk): the home SDK's entry: each call hands out an object that works on the in-memory cloud.
package com.tuya.smart.home.sdk;

import android.app.Application;
import com.tuya.smart.android.ble.ITuyaBleOperator;
import com.tuya.smart.home.sdk.api.ITuyaHome;
import com.tuya.smart.sdk.api.ITuyaDevice;

public class TuyaHomeSdk {

    /** The in-memory cloud takes any app key. */
    public static void init(Application application, String key, String secret) {
    }

    /** The stand-in writes no debug log. */
    public static void setDebugMode(boolean debug) {
    }

    public static TuyaUserManager getUserInstance() {
        return new TuyaUserManager();
    }

    public static TuyaHomeManager getHomeManagerInstance() {
        return new TuyaHomeManager();
    }

    public static ITuyaHome newHomeInstance(long homeId) {
        return new TuyaHome(homeId);
    }

    public static TuyaRoom newRoomInstance(long roomId) {
        return new TuyaRoom(roomId);
    }

    public static TuyaMemberManager getMemberInstance() {
        return new TuyaMemberManager();
    }

    public static TuyaDataManager getDataInstance() {
        return new TuyaDataManager();
    }

    public static TuyaSceneManager getSceneManagerInstance() {
        return new TuyaSceneManager();
    }

    public static TuyaScene newSceneInstance(String sceneId) {
        return new TuyaScene(sceneId);
    }

    public static ITuyaDevice newDeviceInstance(String devId) {
        return new TuyaDevice(devId);
    }

    public static TuyaGroup newGroupInstance(long groupId) {
        return new TuyaGroup(groupId);
    }

    public static TuyaActivatorManager getActivatorInstance() {
        return new TuyaActivatorManager();
    }

    public static ITuyaBleOperator getBleOperator() {
        return TuyaBleOperator.INSTANCE;
    }

    public static TuyaBleManager getBleManager() {
        return new TuyaBleManager();
    }
}
