// Stand-in for the home SDK (com.tuya.smart.home.sdk.TuyaSceneManager): the scenes of homes, the city table, and the parts scenes are made of.
package com.tuya.smart.home.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.cloud.Answer;
import com.tuya.smart.cloud.CloudException;
import com.tuya.smart.cloud.TuyaCloud;
import com.tuya.smart.home.sdk.bean.scene.PlaceFacadeBean;
import com.tuya.smart.home.sdk.bean.scene.PreCondition;
import com.tuya.smart.home.sdk.bean.scene.SceneBean;
import com.tuya.smart.home.sdk.bean.scene.SceneCondition;
import com.tuya.smart.home.sdk.bean.scene.SceneTask;
import com.tuya.smart.home.sdk.bean.scene.dev.TaskListBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.ISmartUpdateListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TuyaSceneManager {

    private final TuyaCloud cloud = TuyaCloud.get();

    public void getSceneList(long homeId, ITuyaResultCallback<List<SceneBean>> callback) {
        Answer.with(() -> new ArrayList<>(cloud.scenesOf(homeId)), callback::onSuccess, callback::onError);
    }

    public void getCityListByCountryCode(String countryCode, ITuyaResultCallback<List<PlaceFacadeBean>> callback) {
        Answer.with(() -> cloud.cityList(countryCode), callback::onSuccess, callback::onError);
    }

    public void getCityByLatLng(String lon, String lat, ITuyaResultCallback<PlaceFacadeBean> callback) {
        Answer.with(() -> cloud.nearestCity(Double.parseDouble(lon), Double.parseDouble(lat)), callback::onSuccess, callback::onError);
    }

    /** The dps of a device's schema: a bool dp maps true and false, an enum dp its range, a value dp has its bounds. */
    public void getDeviceConditionOperationList(String devId, ITuyaResultCallback<List<TaskListBean>> callback) {
        Answer.with(() -> {
            List<TaskListBean> list = new ArrayList<>();
            for (Object each : JSON.parseArray(cloud.device(devId).getSchema())) {
                JSONObject dp = (JSONObject) each;
                TaskListBean bean = new TaskListBean();
                bean.setDpId(dp.getLongValue("id"));
                bean.setName(dpName(dp));
                bean.setType(dp.getString("type"));
                if ("bool".equals(bean.getType())) {
                    bean.tasks.put(true, "开");
                    bean.tasks.put(false, "关");
                } else if ("enum".equals(bean.getType())) {
                    for (Object value : dp.getJSONArray("range")) {
                        bean.tasks.put(value, value.toString());
                    }
                } else {
                    bean.setMin(dp.getIntValue("min"));
                    bean.setMax(dp.getIntValue("max"));
                    bean.setStep(dp.getIntValue("step"));
                }
                list.add(bean);
            }
            return list;
        }, callback::onSuccess, callback::onError);
    }

    private static String dpName(JSONObject dp) {
        return dp.getString(dp.containsKey("name") ? "name" : "code");
    }

    /** A task that sends the dps (dp id to value) to a bound device. */
    public SceneTask createDpTask(String devId, Map<String, Object> dps) {
        DeviceBean device = cloud.device(devId);
        SceneTask task = newTask(devId, device.getName(), "dpIssue");
        task.getExecutorProperty().putAll(dps);
        for (Map.Entry<String, Object> dp : dps.entrySet()) {
            JSONObject schema = TuyaCloud.schemaDp(device, dp.getKey());
            String name = schema == null ? dp.getKey() : dpName(schema);
            task.getActionDisplayNew().put(dp.getKey(), new ArrayList<>(List.of(name, String.valueOf(dp.getValue()))));
        }
        return task;
    }

    public SceneTask createDelayTask(int minutes, int seconds) {
        SceneTask task = newTask("delay", "延时", "delay");
        task.getExecutorProperty().put("minutes", String.valueOf(minutes));
        task.getExecutorProperty().put("seconds", String.valueOf(seconds));
        return task;
    }

    private static SceneTask newTask(String entityId, String entityName, String executor) {
        SceneTask task = new SceneTask();
        task.setId(UUID.randomUUID().toString());
        task.setEntityId(entityId);
        task.setEntityName(entityName);
        task.setActionExecutor(executor);
        return task;
    }

    /** A scene of a home; one with conditions (an automation) starts disabled. */
    public void createScene(long homeId, String name, boolean stickyOnTop, String background, String displayColor, String coverIcon,
                            List<SceneCondition> conditions, List<SceneTask> tasks, List<PreCondition> preConditions, int matchType,
                            ITuyaResultCallback<SceneBean> callback) {
        Answer.with(() -> {
            List<SceneBean> scenes = cloud.scenesOf(homeId);
            if (tasks.isEmpty()) {
                throw new CloudException("SCENE_NO_TASK", "a scene needs a task");
            }
            SceneBean scene = new SceneBean();
            scene.setId(String.valueOf(cloud.nextId()));
            scene.setHomeId(homeId);
            scene.setName(name);
            scene.setDisplayColor(displayColor);
            scene.setMatchType(matchType);
            scene.setConditions(new ArrayList<>(conditions));
            scene.setActions(new ArrayList<>(tasks));
            scene.setPreConditions(new ArrayList<>(preConditions));
            scene.setEnabled(conditions.isEmpty());
            scenes.add(scene);
            cloud.sceneEvent();
            return scene;
        }, callback::onSuccess, callback::onError);
    }

    public void registerSmartUpdateListener(ISmartUpdateListener listener) {
        cloud.registerSceneListener(listener);
    }

    public void unRegisterSmartUpdateListener(ISmartUpdateListener listener) {
        cloud.unregisterSceneListener(listener);
    }
}
