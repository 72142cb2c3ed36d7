/*
 * Builds groups of the paired plugs and of the gateway's Zigbee lights, then changes, drives,
 * places in rooms and dismisses them through the group calls. Groups are read back from
 * getHomeDetail's groupList or from getGroupBean and getGroupDeviceList. Once a group is gone,
 * those two calls answer an invalid-group msg. Each test makes its own home, kept in homeId for
 * the @After hook that dismisses it and frees the devices for the next test.
 */
package com.evdeza.tuya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TuyaModelGroupTest {

    private final TuyaModelHarness tuya = new TuyaModelHarness();
    private long homeId;

    @After
    public void dismissHome() {
        tuya.call("dismissHome", "{homeId:" + homeId + "}");
    }

    private JSONObject detail() {
        return tuya.call("getHomeDetail", "{homeId:" + homeId + "}").getJSONObject("data");
    }

    /**
     * devIds is inserted as a JSON array literal such as ['ezplug1']. The reply of createNewGroup
     * is not used; the new group is taken to be the last entry of groupList.
     */
    private long plugGroup(String devIds) {
        tuya.call("createNewGroup", "{homeId:" + homeId + ", productId:'plugPid', name:'Plugs', selectDeviceIds:" + devIds + "}");
        JSONArray groups = detail().getJSONArray("groupList");
        return groups.getJSONObject(groups.size() - 1).getLongValue("id");
    }

    @Test
    public void groupsOfAProductAreMadeChangedAndDismissed() {
        homeId = tuya.homeWithPlugs();
        long groupId = plugGroup("['ezplug1']");
        // Both plugs share plugPid, so both are candidates, with checked true only for the group's
        // current member ezplug1.
        JSONArray candidates = tuya.call("queryDeviceListToAddGroup", "{homeId:" + homeId + ", groupId:" + groupId + ", productId:'plugPid'}")
                .getJSONArray("data");
        assertEquals(2, candidates.size());
        assertEquals(true, candidates.getJSONObject(0).getBoolean("checked"));
        assertEquals(false, candidates.getJSONObject(1).getBoolean("checked"));
        // updateDeviceList replaces the membership with both plugs, which getGroupDeviceList then
        // counts as 2.
        tuya.call("updateDeviceList", "{groupId:" + groupId + ", deviceIds:['ezplug1','ezplug2']}");
        tuya.call("renameGroup", "{groupId:" + groupId + ", titleName:'All plugs'}");
        JSONObject group = tuya.call("getGroupBean", "{groupId:" + groupId + "}").getJSONObject("data");
        assertEquals("All plugs", group.getString("name"));
        assertEquals(2, tuya.call("getGroupDeviceList", "{groupId:" + groupId + "}").getJSONArray("data").size());
        tuya.call("dismissGroup", "{groupId:" + groupId + "}");
        assertEquals("无效群组信息", tuya.call("getGroupBean", "{groupId:" + groupId + "}").getString("msg"));
        assertEquals("无效群组信息", tuya.call("getGroupDeviceList", "{groupId:" + groupId + "}").getString("msg"));
        // A group without selectDeviceIds is refused.
        assertEquals("selectDeviceIds不能为空",
                tuya.call("createNewGroup", "{homeId:" + homeId + ", productId:'plugPid', name:'P'}").getString("msg"));
    }

    @Test
    public void publishDpsReachesEveryDeviceOfTheGroup() {
        homeId = tuya.homeWithPlugs();
        long groupId = plugGroup("['ezplug1','ezplug2']");
        // dps is passed as a JSON string inside the args, here setting dp 9 to 120 on every
        // member.
        tuya.call("publishDps", "{groupId:" + groupId + ", dps:'{\"9\":120}'}");
        JSONArray devices = detail().getJSONArray("deviceList");
        // The home holds only the two plugs, so both deviceList entries must show 120.
        assertEquals(120, devices.getJSONObject(0).getJSONObject("dps").get("9"));
        assertEquals(120, devices.getJSONObject(1).getJSONObject("dps").get("9"));
    }

    @Test
    public void zigbeeGroupsAreMadeUnderTheGateway() {
        homeId = tuya.home();
        // Binds the gateway and then its two zlightPid sub-devices, which become the two
        // candidates counted below.
        tuya.context("startZigbeeActivator", "{homeId:" + homeId + "}");
        tuya.context("startWifiActivator", "{homeId:" + homeId + ", ssid:'HomeNet', devId:'gw1'}");
        JSONArray candidates = tuya.call("queryZigbeeDeviceListToAddGroup", "{homeId:" + homeId + ", groupId:1, productId:'zlightPid'}")
                .getJSONArray("data");
        assertEquals(2, candidates.size());
        // Unlike createNewGroup, createZigbeeGroup answers the new groupId itself; meshId names
        // the gateway and is kept on the group.
        long groupId = tuya.call("createZigbeeGroup",
                "{homeId:" + homeId + ", productId:'zlightPid', name:'Lights', meshId:'gw1', selectDeviceIds:['zlight1']}")
                .getJSONObject("data").getLongValue("groupId");
        assertEquals("gw1", tuya.call("getGroupBean", "{groupId:" + groupId + "}").getJSONObject("data").getString("meshId"));
        // A meshId that names no bound gateway makes the call fail with code 1.
        assertEquals(1, tuya.call("createZigbeeGroup",
                "{homeId:" + homeId + ", productId:'zlightPid', name:'L', meshId:'nogw', selectDeviceIds:['zlight1']}").getIntValue("code"));
        // Ends the pairing that the Wi-Fi activator started above.
        tuya.call("stopActivator", "{}");
    }

    @Test
    public void groupsGoIntoAndOutOfRooms() {
        homeId = tuya.homeWithPlugs();
        long groupId = plugGroup("['ezplug1']");
        long kitchen = detail().getJSONArray("roomList").getJSONObject(0).getLongValue("roomId");
        // addGroup lists the group in the room's own groupList inside roomList; removeGroup
        // empties that list again.
        tuya.call("addGroup", "{homeId:" + homeId + ", roomId:" + kitchen + ", groupId:" + groupId + "}");
        assertEquals(groupId, detail().getJSONArray("roomList").getJSONObject(0).getJSONArray("groupList").getJSONObject(0).getLongValue("id"));
        tuya.call("removeGroup", "{homeId:" + homeId + ", roomId:" + kitchen + ", groupId:" + groupId + "}");
        assertTrue(detail().getJSONArray("roomList").getJSONObject(0).getJSONArray("groupList").isEmpty());
    }
}
