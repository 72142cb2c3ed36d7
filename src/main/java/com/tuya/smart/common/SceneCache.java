/*
 * Keeps in-memory scene data for the process behind one lazily created shared instance: two lists
 * that are replaced wholesale (pending and local scenes) and three maps keyed by scene id (all
 * scenes, local scenes, and scenes handed to tasks). Each map writer keys a bean by its own getId,
 * so a second bean with the same id replaces the first. Getters hand out the live collections, so
 * callers see and make changes in place.
 */
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.bean.scene.SceneBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SceneCache {

    private List<SceneBean> pendingScenes = new ArrayList<>();
    private List<SceneBean> localScenes = new ArrayList<>();

    private Map<String, SceneBean> sceneMap = new HashMap<>();
    private Map<String, SceneBean> localSceneMap = new HashMap<>();
    private Map<String, SceneBean> taskSceneMap = new HashMap<>();

    /**
     * The holder class is loaded on the first getInstance call, and class initialization makes the
     * single instance get created once even with concurrent callers.
     */
    static class SingletonHolder {
        private static final SceneCache INSTANCE = new SceneCache();

        private SingletonHolder() {}
    }

    public static SceneCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Clears before copying, so the list holds exactly the given elements rather than a merge with
     * earlier ones.
     */
    public void setLocalScenes(List<SceneBean> list) {
        localScenes.clear();
        localScenes.addAll(list);
    }

    public List<SceneBean> getLocalScenes() {
        return localScenes;
    }

    public void addScene(SceneBean sceneBean) {
        sceneMap.put(sceneBean.getId(), sceneBean);
    }

    public void removeScene(String sceneId) {
        sceneMap.remove(sceneId);
    }

    public Map<String, SceneBean> getSceneMap() {
        return sceneMap;
    }

    public SceneBean getScene(String sceneId) {
        return sceneMap.get(sceneId);
    }

    public Map<String,SceneBean> getLocalSceneMap() {
        return localSceneMap;
    }

    public void addLocalScene(SceneBean scene) {
        localSceneMap.put(scene.getId(), scene);
    }

    public SceneBean getLocalScene(String sceneId) {
        return localSceneMap.get(sceneId);
    }

    public void removeLocalScene(String id) {
        localSceneMap.remove(id);
    }

    public void addTaskScene(SceneBean sceneBean) {
        taskSceneMap.put(sceneBean.getId(), sceneBean);
    }

    public SceneBean getTaskScene(String id) {
        return taskSceneMap.get(id);
    }

    public void removeTaskScene(String id) {
        // An absent id leaves the map unchanged.
        if (taskSceneMap.containsKey(id)) {
            taskSceneMap.remove(id);
        }
    }

    public void setPendingScenes(List<SceneBean> list) {
        pendingScenes.clear();
        pendingScenes.addAll(list);
    }

    public List<SceneBean> getPendingScenes() {
        return pendingScenes;
    }

    public void clearAll() {
        pendingScenes.clear();
        taskSceneMap.clear();
        localScenes.clear();
        sceneMap.clear();
    }
}
