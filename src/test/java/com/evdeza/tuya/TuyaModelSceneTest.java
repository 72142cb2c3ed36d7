/*
 * Builds one-key and automation scenes on a home with the two Wi-Fi plugs, made anew in @Before
 * and dismissed in @After. Conditions and tasks are first created as cached models whose ids the
 * create calls answer. newScene and updateScene then take comma-separated lists of those ids.
 * Scenes are run and their effect read from the plugs' dps in getHomeDetail. cacheScene turns a
 * stored scene back into condition and task models.
 */
package com.evdeza.tuya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TuyaModelSceneTest {

    private final TuyaModelHarness tuya = new TuyaModelHarness();
    private long homeId;

    @Before
    public void homeWithPlugs() {
        homeId = tuya.homeWithPlugs();
    }

    @After
    public void dismissHome() {
        tuya.call("dismissHome", "{homeId:" + homeId + "}");
    }

    /** The id of the model that a create* call answers. */
    private String model(String method, String args) {
        // args are appended after homeId inside one JSON object, so they come without braces.
        return tuya.call(method, "{homeId:" + homeId + ", " + args + "}").getJSONObject("data").getString("id");
    }

    private String task(String devId, String dp, String value) {
        // value is inserted unquoted, so true or 30 reach the model as a boolean or a number.
        return model("createDeviceTask", "devId:'" + devId + "', dp:'" + dp + "', value:" + value + ", valueName:'v'");
    }

    private JSONObject newScene(String name, String conditions, String tasks) {
        // An empty conditions string makes a scene without conditions, which is listed as a
        // one-key scene.
        return tuya.call("newScene", "{homeId:" + homeId + ", name:'" + name + "', color:'#fff', condition:'" + conditions
                + "', task:'" + tasks + "'}");
    }

    private JSONObject dps(String devId) {
        JSONArray devices = tuya.call("getHomeDetail", "{homeId:" + homeId + "}").getJSONObject("data").getJSONArray("deviceList");
        for (int i = 0; i < devices.size(); i++) {
            if (devices.getJSONObject(i).getString("devId").equals(devId)) {
                return devices.getJSONObject(i).getJSONObject("dps");
            }
        }
        return null;
    }

    @Test
    public void deviceCommandListComesFromTheSchema() {
        JSONArray dps = tuya.call("getDeviceCommandList", "{devId:'ezplug1'}").getJSONArray("data");
        // The first dp's boolean values carry labels for true and false; the second dp is numeric
        // with a range.
        assertEquals("开", dps.getJSONObject(0).getJSONObject("tasks").getString("true"));
        assertEquals("关", dps.getJSONObject(0).getJSONObject("tasks").getString("false"));
        assertEquals(86400, dps.getJSONObject(1).getIntValue("max"));
    }

    @Test
    public void conditionsAndTasksAreCachedAsModels() {
        JSONObject weather = tuya.call("createWeatherCondition",
                "{homeId:" + homeId + ", type:'temp', symbol:'>', value:'25', valueName:'25'}").getJSONObject("data");
        // The subTitle is the place of the home made by home(); the title joins type, comparison
        // and value with °C.
        assertEquals("浙江省杭州", weather.getString("subTitle"));
        assertEquals("温度 大于 25°C", weather.getString("title"));
        // A temp value that is not a number is refused.
        assertEquals("气温需要是数字!", tuya.call("createWeatherCondition",
                "{homeId:" + homeId + ", type:'temp', value:'warm', valueName:'warm'}").getString("msg"));
        assertEquals("天气 晴", tuya.call("createWeatherCondition",
                "{homeId:" + homeId + ", type:'condition', value:'sunny', valueName:'晴'}").getJSONObject("data").getString("title"));
        // week positions start at Sunday: '0,1,0,0,0,1' marks positions 1 and 5, giving Monday and
        // Friday.
        assertEquals("周一周五", tuya.call("createTimeCondition", "{week:'0,1,0,0,0,1', time:'07:30'}")
                .getJSONObject("data").getString("subTitle"));
        // Device conditions are titled with the device name and subtitled with valueName.
        assertEquals("Plug 1", tuya.call("createDeviceCondition", "{homeId:" + homeId + ", devId:'ezplug1', dp:'1', value:'true', valueName:'开'}")
                .getJSONObject("data").getString("title"));
        assertEquals("低", tuya.call("createDeviceCondition", "{homeId:" + homeId + ", devId:'ezplug1', dp:'9', value:'low', valueName:'低'}")
                .getJSONObject("data").getString("subTitle"));
        assertEquals(1, tuya.call("createDeviceTask", "{homeId:" + homeId + ", devId:'ezplug1', dp:'1', value:true, valueName:'开'}")
                .getJSONObject("data").getIntValue("type"));
        // 1 minute and 5 seconds give 1分5秒.
        assertEquals("1分5秒", tuya.call("createDelayTask", "{minute:1, second:5}").getJSONObject("data").getString("subTitle"));
    }

    @Test
    public void scenesAreMadeListedRunAndDeleted() {
        UZModuleContext listener = tuya.context("sceneListener", "{}");
        tuya.call("getHomeDetail", "{homeId:" + homeId + "}");
        String delay = model("createDelayTask", "minute:0, second:1");
        // A delay as the last task is refused; a new delay model is made for the next scene.
        assertEquals("最后一个任务不能是延时", newScene("Bad", "", task("ezplug1", "1", "true") + "," + delay).getString("msg"));
        // A delay between two tasks is allowed.
        JSONObject manual = newScene("All on", "", task("ezplug1", "1", "true") + "," + model("createDelayTask", "minute:0, second:1")
                + "," + task("ezplug2", "9", "30")).getJSONObject("data");
        String timer = model("createTimeCondition", "week:'1,1,1,1,1,1,1', time:'08:00'");
        JSONObject auto = newScene("Morning", timer, task("ezplug2", "1", "false")).getJSONObject("data");
        // Automations start enabled.
        assertTrue(auto.getBooleanValue("enabled"));
        assertEquals(2, tuya.call("getSceneList", "{homeId:" + homeId + "}").getJSONArray("data").size());
        assertEquals("All on", tuya.call("getOneKeyScene", "{homeId:" + homeId + "}").getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals("Morning", tuya.call("getAutomationScene", "{homeId:" + homeId + "}").getJSONArray("data").getJSONObject(0).getString("name"));
        // The two device tasks, on ezplug1 and ezplug2, give 2; the delay adds nothing.
        assertEquals(2, tuya.call("getDeviceCount", "{homeId:" + homeId + ", sceneId:'" + manual.getString("id") + "'}").getIntValue("data"));

        // Running the manual scene applies its tasks: dp 1 of ezplug1 becomes true and dp 9 of
        // ezplug2 becomes 30.
        tuya.call("executeScene", "{homeId:" + homeId + ", sceneId:'" + manual.getString("id") + "'}");
        assertEquals(true, dps("ezplug1").get("1"));
        assertEquals(30, dps("ezplug2").get("9"));
        tuya.call("enableScene", "{homeId:" + homeId + ", sceneId:'" + auto.getString("id") + "', enable:false}");
        assertFalse(tuya.call("getAutomationScene", "{homeId:" + homeId + "}").getJSONArray("data").getJSONObject(0).getBooleanValue("enabled"));
        tuya.call("deleteScene", "{homeId:" + homeId + ", sceneId:'" + auto.getString("id") + "'}");
        assertEquals(1, tuya.call("getSceneList", "{homeId:" + homeId + "}").getJSONArray("data").size());
        // The scene changes above reach the open listener, the first answer being
        // onSmartUpdateListener.
        assertTrue(listener.getAnswers().size() >= 4);
        assertEquals("onSmartUpdateListener", JSONObject.parseObject(listener.getAnswers().get(0)).getString("data"));
        assertTrue(listener.isOpen());
    }

    @Test
    public void cachedScenesAreUpdatedFromTheirOwnAndNewIds() {
        String timer = model("createTimeCondition", "week:'1,0,1', time:'09:00'");
        String sceneId = newScene("Wake", timer, task("ezplug1", "1", "true")).getJSONObject("data").getString("id");
        JSONObject cached = tuya.call("cacheScene", "{homeId:" + homeId + ", sceneId:'" + sceneId + "'}").getJSONObject("data");
        // cacheScene rebuilds the stored time condition as a model: '1,0,1' marks positions 0 and
        // 2, Sunday and Tuesday.
        JSONObject condition = cached.getJSONArray("condition").getJSONObject(0);
        assertEquals("定时:09:00", condition.getString("title"));
        assertEquals("周日周二", condition.getString("subTitle"));
        String oldTask = cached.getJSONArray("task").getJSONObject(0).getString("id");
        String newTask = task("ezplug2", "1", "true");
        // The update reuses the cached condition and task ids alongside a newly made task, giving
        // two actions.
        JSONObject updated = tuya.call("updateScene", "{homeId:" + homeId + ", sceneId:'" + sceneId + "', name:'Wake up', color:'#000', condition:'"
                + condition.getString("id") + "', task:'" + oldTask + "," + newTask + "'}").getJSONObject("data");
        assertEquals("Wake up", updated.getString("name"));
        assertEquals(2, updated.getJSONArray("actions").size());
        // An unknown sceneId gives the scene-not-found msg.
        assertEquals("找不到场景信息", tuya.call("cacheScene", "{homeId:" + homeId + ", sceneId:'none'}").getString("msg"));
    }
}
