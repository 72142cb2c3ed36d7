// Stand-in for the home SDK (com.tuya.smart.home.sdk.TuyaScene): one scene: enable, disable, run, change or delete it.
package com.tuya.smart.home.sdk;

import com.tuya.smart.cloud.Answer;
import com.tuya.smart.cloud.TuyaCloud;
import com.tuya.smart.home.sdk.bean.scene.SceneBean;
import com.tuya.smart.home.sdk.bean.scene.SceneTask;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import java.util.List;

public class TuyaScene {

    private final TuyaCloud cloud = TuyaCloud.get();
    private final String sceneId;

    public TuyaScene(String sceneId) {
        this.sceneId = sceneId;
    }

    public void enableScene(String sceneId, IResultCallback callback) {
        Answer.with(() -> setEnabled(sceneId, true), callback);
    }

    public void disableScene(String sceneId, IResultCallback callback) {
        Answer.with(() -> setEnabled(sceneId, false), callback);
    }

    private void setEnabled(String sceneId, boolean enabled) {
        cloud.scene(sceneId).setEnabled(enabled);
        cloud.sceneEvent();
    }

    /** Runs the scene's actions in order: each device task sends its dps; a delay waits no time here. */
    public void executeScene(IResultCallback callback) {
        Answer.with(() -> {
            for (SceneTask task : cloud.scene(sceneId).getActions()) {
                if ("dpIssue".equals(task.getActionExecutor())) {
                    cloud.publishDps(task.getEntityId(), task.getExecutorProperty());
                }
            }
        }, callback);
    }

    public void deleteScene(IResultCallback callback) {
        Answer.with(() -> {
            SceneBean scene = cloud.scene(sceneId);
            cloud.scenesOf(scene.getHomeId()).remove(scene);
            cloud.sceneEvent();
        }, callback);
    }

    /** Saves the scene given in place of the one kept. */
    public void modifyScene(SceneBean bean, ITuyaResultCallback<SceneBean> callback) {
        Answer.with(() -> {
            SceneBean scene = cloud.scene(sceneId);
            List<SceneBean> scenes = cloud.scenesOf(scene.getHomeId());
            bean.setId(sceneId);
            bean.setHomeId(scene.getHomeId());
            scenes.set(scenes.indexOf(scene), bean);
            cloud.sceneEvent();
            return bean;
        }, callback::onSuccess, callback::onError);
    }
}
