/*
 * Pairs sample devices into a new home through the Wi-Fi, gateway and BLE activators, then
 * commands, renames, moves and removes them, reading results back from getHomeDetail. Pairing
 * reports each bound device as one answer on the context opened by activatorListener. The pairing
 * call itself stays silent until stopActivator. Each test stores its home in homeId for the @After
 * hook that dismisses it. The helpers turn listener answers into devIds and find one device in the
 * home's deviceList.
 */
package com.evdeza.tuya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TuyaModelDeviceTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own harness and uid.
     */
    private final TuyaModelHarness tuya = new TuyaModelHarness();
    private long homeId;

    /** The devices near the phone are bound once in the process: dismissing the home frees them. */
    @After
    public void dismissHome() {
        tuya.call("dismissHome", "{homeId:" + homeId + "}");
    }

    /**
     * Each activatorListener answer is a JSON reply whose data is the bound device; answers keep
     * their order, so the list shows the pairing order.
     */
    private static List<String> devIds(UZModuleContext listener) {
        return listener.getAnswers().stream()
                .map(answer -> JSONObject.parseObject(answer).getJSONObject("data").getString("devId")).toList();
    }

    /**
     * Searches the deviceList linearly and gives null when the devId is absent, which the removal
     * test relies on.
     */
    private JSONObject device(String devId) {
        JSONArray devices = tuya.call("getHomeDetail", "{homeId:" + homeId + "}").getJSONObject("data").getJSONArray("deviceList");
        for (int i = 0; i < devices.size(); i++) {
            if (devices.getJSONObject(i).getString("devId").equals(devId)) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void wifiPairingBindsTheDevicesThatCanJoinTheNetwork() {
        homeId = tuya.home();
        UZModuleContext listener = tuya.context("activatorListener", "{}");
        // A network the devices don't join binds nothing: the call answers a TIMEOUT msg and the
        // listener gets no event.
        assertEquals("code:TIMEOUT  msg:no device was paired",
                tuya.call("startWifiActivator", "{homeId:" + homeId + ", ssid:'Other', password:'secret'}").getString("msg"));
        assertTrue(listener.getAnswers().isEmpty());
        // context() is used because a successful pairing answers nothing until stopActivator;
        // call() would read from an empty list.
        UZModuleContext pairing = tuya.context("startWifiActivator", "{homeId:" + homeId + ", ssid:'HomeNet', password:'secret'}");
        assertEquals(List.of("ezplug1", "ezplug2"), devIds(listener));
        // The listener stays open after sending, so later pairings reach it too.
        assertTrue(listener.isOpen());
        assertTrue(pairing.getAnswers().isEmpty());
        tuya.call("stopActivator", "{}");
        // stopActivator gives the pending pairing call its single reply.
        assertEquals(1, pairing.getAnswers().size());
        tuya.call("removeActivatorListener", "{}");
        assertEquals("ssid不能为空", tuya.call("startWifiActivator", "{homeId:" + homeId + "}").getString("msg"));
    }

    @Test
    public void gatewayPairingBindsTheGatewayThenItsSubDevices() {
        homeId = tuya.home();
        UZModuleContext listener = tuya.context("activatorListener", "{}");
        // The Zigbee activator binds only the gateway. The Wi-Fi activator, given the gateway's
        // devId, then binds its sub-devices with parentId gw1.
        tuya.context("startZigbeeActivator", "{homeId:" + homeId + "}");
        assertEquals(List.of("gw1"), devIds(listener));
        tuya.context("startWifiActivator", "{homeId:" + homeId + ", ssid:'HomeNet', devId:'gw1'}");
        assertEquals("gw1", device("zlight1").getString("parentId"));
        assertEquals("gw1", device("zlight2").getString("parentId"));
        tuya.call("removeActivatorListener", "{}");
    }

    @Test
    public void blePairingBindsBleDevicesAndDualOnesOnlyWithWifi() {
        homeId = tuya.home();
        UZModuleContext listener = tuya.context("activatorListener", "{}");
        // Without Wi-Fi details the BLE-only lock still binds, while the dual-mode bulb is refused
        // with an error as the pairing context's first answer.
        UZModuleContext noWifi = tuya.context("startBleActivator", "{homeId:" + homeId + "}");
        assertEquals(List.of("blelock1"), devIds(listener));
        assertEquals("双模设备必须要输入WIFI资料才可以配网", JSONObject.parseObject(noWifi.getAnswers().get(0)).getString("msg"));
        tuya.context("startBleActivator", "{homeId:" + homeId + ", ssid:'HomeNet', password:'secret'}");
        // The listener keeps its earlier answer, and the second scan adds only dualbulb1 without
        // reporting blelock1 again.
        assertEquals(List.of("blelock1", "dualbulb1"), devIds(listener));
        tuya.call("removeActivatorListener", "{}");
    }

    @Test
    public void commandsChangeTheDpsAndUnknownDpsAreRefused() {
        homeId = tuya.homeWithPlugs();
        // dp 9 accepts 60 and stores it in the device's dps; dp 7, which this device lacks, is
        // refused with code 1.
        assertEquals(0, tuya.call("sendDeviceCommand", "{homeId:" + homeId + ", devId:'ezplug1', dp:'9', value:60}").getIntValue("code"));
        assertEquals(60, device("ezplug1").getJSONObject("dps").get("9"));
        assertEquals(1, tuya.call("sendDeviceCommand", "{homeId:" + homeId + ", devId:'ezplug1', dp:'7', value:1}").getIntValue("code"));
        assertEquals("value不能为空", tuya.call("sendDeviceCommand", "{homeId:" + homeId + ", devId:'ezplug1', dp:'1'}").getString("msg"));
        // devControl flips boolean dp 1: the first call gives true, the second false.
        tuya.call("devControl", "{devId:'ezplug1', dp:'1'}");
        assertEquals(true, device("ezplug1").getJSONObject("dps").get("1"));
        tuya.call("devControl", "{devId:'ezplug1', dp:'1'}");
        assertEquals(false, device("ezplug1").getJSONObject("dps").get("1"));
        assertEquals("无效设备ID", tuya.call("devControl", "{devId:'nodev', dp:'1'}").getString("msg"));
    }

    @Test
    public void devicesAreRenamedMovedBetweenRoomsAndRemovedWithEvents() {
        homeId = tuya.homeWithPlugs();
        UZModuleContext listener = tuya.context("homeListener", "{}");
        // The first room of the home is Kitchen, as created by home().
        long kitchen = tuya.call("getHomeDetail", "{homeId:" + homeId + "}").getJSONObject("data").getJSONArray("roomList")
                .getJSONObject(0).getLongValue("roomId");
        tuya.call("sendDeviceCommand", "{homeId:" + homeId + ", devId:'ezplug1', dp:'1', value:true}");
        tuya.call("renameDevice", "{devId:'ezplug1', name:'Lamp'}");
        // addDevice puts the device in that room, and removeDevice takes it out again, leaving
        // roomId -1.
        tuya.call("addDevice", "{homeId:" + homeId + ", roomId:" + kitchen + ", deviceId:'ezplug1'}");
        assertEquals("Lamp", device("ezplug1").getString("name"));
        assertEquals(kitchen, device("ezplug1").getLongValue("roomId"));
        tuya.call("removeDevice", "{homeId:" + homeId + ", roomId:" + kitchen + ", deviceId:'ezplug1'}");
        assertEquals(-1, device("ezplug1").getLongValue("roomId"));
        // deviceRemove unbinds the device, so device() no longer finds it.
        tuya.call("deviceRemove", "{homeId:" + homeId + ", devId:'ezplug1'}");
        assertEquals(null, device("ezplug1"));
        // distinct() keeps first occurrences in order, so repeated events collapse to one each.
        List<String> events = listener.getAnswers().stream()
                .map(answer -> JSONObject.parseObject(answer).getString("data")).distinct().toList();
        assertEquals(List.of("onDevInfoUpdate", "onRemoved"), events);
    }
}
