/*
 * Runs and edits one scene, named by the id the controller was built with, by passing calls on to
 * its own SceneTaskRunner. Execution picks a route: for a new-style local scene whose first action
 * targets a device in a mesh, it finds the mesh device through DeviceManager and runs the scene
 * through that gateway, locally when the gateway is reachable on the local network and remotely
 * otherwise; every other case uses the runner's plain executeScene. The enable, disable and timed
 * calls take a scene id of their own, and modifyScene takes the full bean. onDestroy releases the
 * runner and clears the shared instance.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.tuya.smart.home.sdk.api.ITuyaHomeScene;
import com.tuya.smart.home.sdk.bean.scene.SceneBean;
import com.tuya.smart.home.sdk.bean.scene.SceneTask;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

public class SceneController implements ITuyaHomeScene {
    private String         sceneId;
    private SceneTaskRunner sceneTaskRunner;
    private static volatile SceneController instance;

    /**
     * The shared instance serves one scene. A call for another scene makes a new instance, so an
     * older reference keeps acting on its own scene.
     */
    public static SceneController getInstance(String sceneId) {
        // The lock is taken only when no instance exists; the inner recheck covers another thread
        // that created one meanwhile, and that one is still replaced if its scene id differs.
        if (instance == null) {
            synchronized (SceneController.class) {
                if (instance == null) {
                    instance = new SceneController(sceneId);
                } else if (!TextUtils.equals(instance.sceneId, sceneId))
                    instance = new SceneController(sceneId);
            }
        } else if (!TextUtils.equals(instance.sceneId, sceneId))
            instance = new SceneController(sceneId);
        return instance;
    }

    private SceneController(String sceneId) {
        this.sceneId = sceneId;
        sceneTaskRunner = new SceneTaskRunner();
    }

    private void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    @Override
    public void executeScene(IResultCallback callback) {
        // Set only when a gateway route runs, so the plain run below starts only when no gateway
        // route was taken and the callback goes to a single path.
        boolean isExecuted = false;
        SceneBean bean = SceneCache.getInstance().getTaskScene(sceneId);
        if (bean != null) {
            // 判断是否是新版本的本地场景
            if (bean.isNewLocalScene()) {
                // Only the first action picks the gateway; a null or empty action list falls
                // through to the plain run.
                if (bean.getActions() != null && !bean.getActions().isEmpty()) {
                    SceneTask sceneTask = bean.getActions().get(0);
                    DeviceBean deviceBean = DeviceManager.getInstance().getDeviceBean(sceneTask.getEntityId());
                    if (deviceBean != null) {
                        if (!TextUtils.isEmpty(deviceBean.getMeshId())) {
                            String meshId = deviceBean.getMeshId();
                            // The mesh id is looked up as a device id. For example, a first action
                            // on device d1 with mesh id m1 runs through gateway m1 locally if
                            // device m1 is locally online, remotely if it is known but offline,
                            // and with the plain run if m1 is not found.
                            DeviceBean meshDevice = DeviceManager.getInstance().getDeviceBean(meshId);
                            if (meshDevice != null) {
                                if (meshDevice.getIsLocalOnline()) {
                                    sceneTaskRunner.executeGatewaySceneLocally(meshId, sceneId, callback);
                                    isExecuted = true;
                                } else {
                                    sceneTaskRunner.executeGatewaySceneRemotely(meshId, sceneId, callback);
                                    isExecuted = true;
                                }
                            }
                        }
                    }
                }
                // 找不到网关时，直接执行
                if (!isExecuted) {
                    sceneTaskRunner.executeScene(sceneId, callback);
                }
            } else {
                // 不是新版本的本地场景，直接执行
                if (!isExecuted) {
                    sceneTaskRunner.executeScene(sceneId, callback);
                }
            }
        } else {
            // 不在任务列表，直接执行
            if (!isExecuted) {
                sceneTaskRunner.executeScene(sceneId, callback);
            }
        }
    }

    @Override
    public void deleteScene(IResultCallback callback) {
        sceneTaskRunner.deleteScene(sceneId, callback);
    }

    @Override
    public void modifyScene(SceneBean sceneReqBean, ITuyaResultCallback<SceneBean> callback) {
        sceneTaskRunner.modifyScene(sceneReqBean, callback);
    }

    /**
     * Uses the passed scene id, not the controller's own.
     */
    @Override
    public void disableScene(String sceneId, IResultCallback callback) {
        sceneTaskRunner.setSceneEnabled(false, sceneId, callback);
    }

    @Override
    public void enableScene(String sceneId, IResultCallback callback) {
        sceneTaskRunner.setSceneEnabled(true, sceneId, callback);
    }

    @Override
    public void enableSceneWithTime(String sceneId, int time, IResultCallback callback) {
        sceneTaskRunner.enableSceneWithTime(sceneId, time, callback);
    }

    @Override
    public void onDestroy() {
        // The runner is only created in the constructor, and a second onDestroy does nothing. The
        // shared instance is dropped, so the next getInstance builds a controller with a runner.
        if (sceneTaskRunner != null) {
            sceneTaskRunner.onDestroy();
        }
        sceneTaskRunner = null;
        if (instance == this) {
            instance = null;
        }
    }


}
