/*
 * Exposes the home scene API by delegating every call: the manager and destroy go through
 * SceneManagerHolder.getInstance(), and single scenes go through SceneController by scene id.
 */
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.api.ITuyaHomeScene;
import com.tuya.smart.home.sdk.api.ITuyaHomeSceneManager;

public class HomeSceneManagerImpl implements SceneManagerApi {

    @Override
    public ITuyaHomeSceneManager getSceneManager() {
        return SceneManagerHolder.getInstance();
    }

    @Override
    public ITuyaHomeScene getScene(String sceneId) {
        return SceneController.getInstance(sceneId);
    }

    @Override
    public void destroy() {
        SceneManagerHolder.getInstance().onDestroy();
    }
}
