/*
 * Exercises homes, rooms, members, weather and home events for one new uid per test, reading
 * replies through TuyaModelHarness. Homes come from the harness's home(), which gives Kitchen and
 * Bedroom rooms in that order. Changes are checked through queryHomeList, getHomeDetail, getRome
 * and queryMemberList. The member test switches the logged-in uid with login() to act as owner and
 * as invitee in turn. The last test checks that a homeListener context receives home events and
 * stays open.
 */
package com.evdeza.tuya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TuyaModelHomeTest {

    @Test
    public void homesAreCreatedListedChangedAndDismissed() {
        TuyaModelHarness tuya = new TuyaModelHarness();
        long homeId = tuya.home();
        // A new uid owns no home before this, so the list holds only the one just made.
        JSONArray homes = tuya.call("queryHomeList", "{}").getJSONArray("data");
        assertEquals(1, homes.size());
        assertEquals(2, homes.getJSONObject(0).getJSONArray("rooms").size());
        tuya.call("updateHome", "{homeId:" + homeId + ", name:'Flat', lat:1, lon:2, geoName:'G'}");
        JSONObject detail = tuya.call("getHomeDetail", "{homeId:" + homeId + "}").getJSONObject("data");
        assertEquals("Flat", detail.getJSONObject("homeModel").getString("name"));
        assertEquals("Kitchen", detail.getJSONArray("roomList").getJSONObject(0).getString("name"));
        assertEquals(0, tuya.call("dismissHome", "{homeId:" + homeId + "}").getIntValue("code"));
        assertTrue(tuya.call("queryHomeList", "{}").getJSONArray("data").isEmpty());
        // A home without name is refused.
        assertEquals("name不能为空", tuya.call("createHome", "{rooms:'A'}").getString("msg"));
    }

    @Test
    public void roomsAreAddedSortedRenamedReadAndRemoved() {
        TuyaModelHarness tuya = new TuyaModelHarness();
        long homeId = tuya.home();
        long hall = tuya.call("addRoom", "{homeId:" + homeId + ", name:'Hall'}").getJSONObject("data").getLongValue("roomId");
        // idList names only the new room, and the detail below shows it moved to the front, ahead
        // of Kitchen and Bedroom.
        tuya.call("sortRoom", "{homeId:" + homeId + ", idList:[" + hall + "]}");
        tuya.call("updateRoom", "{homeId:" + homeId + ", roomId:" + hall + ", name:'Lobby'}");
        assertEquals("Lobby", tuya.call("getRome", "{homeId:" + homeId + ", roomId:" + hall + "}").getJSONObject("data").getString("name"));
        JSONArray rooms = tuya.call("getHomeDetail", "{homeId:" + homeId + "}").getJSONObject("data").getJSONArray("roomList");
        assertEquals("Lobby", rooms.getJSONObject(0).getString("name"));
        // An idList holding an id that is no room of the home fails with code 1.
        assertEquals(1, tuya.call("sortRoom", "{homeId:" + homeId + ", idList:[1]}").getIntValue("code"));
        tuya.call("removeRoom", "{homeId:" + homeId + ", roomId:" + hall + "}");
        assertEquals("无效房间对象", tuya.call("getRome", "{homeId:" + homeId + ", roomId:" + hall + "}").getString("msg"));
    }

    @Test
    public void membersAreAddedInvitedChangedAndRemoved() {
        TuyaModelHarness tuya = new TuyaModelHarness();
        String guest = "guest" + System.nanoTime();
        String friend = "friend" + System.nanoTime();
        // Logging in registers the guest and friend accounts; the owner logs back in last so the
        // home below belongs to the owner.
        tuya.login(guest, "pw");
        tuya.login(friend, "pw");
        tuya.login(tuya.uid, "pw");
        long homeId = tuya.home();
        long guestId = tuya.call("addMember", "{homeId:" + homeId + ", nickName:'G', account:'" + guest + "'}")
                .getJSONObject("data").getLongValue("memberId");
        // With autoAccept false the friend is only invited: memberStatus 1, against 2 for the
        // guest added by default.
        tuya.call("addMember", "{homeId:" + homeId + ", nickName:'F', account:'" + friend + "', autoAccept:false}");
        tuya.call("updateMember", "{memberId:" + guestId + ", name:'Guest', role:1}");
        JSONArray members = tuya.call("queryMemberList", "{mHomeId:" + homeId + "}").getJSONArray("data");
        // Three members: the owner first, then guest and friend in the order added.
        assertEquals(3, members.size());
        assertEquals("Guest", members.getJSONObject(1).getString("nickName"));
        assertEquals(2, members.getJSONObject(1).getIntValue("memberStatus"));
        assertEquals(1, members.getJSONObject(2).getIntValue("memberStatus"));
        tuya.call("removeMember", "{memberId:" + guestId + "}");
        assertEquals(2, tuya.call("queryMemberList", "{mHomeId:" + homeId + "}").getJSONArray("data").size());

        // As the friend, the home appears only after accepting the invitation; answering it a
        // second time fails with code 1.
        tuya.login(friend, "pw");
        assertTrue(tuya.call("queryHomeList", "{}").getJSONArray("data").isEmpty());
        tuya.call("processInvitation", "{homeId:" + homeId + ", action:true}");
        assertEquals(1, tuya.call("queryHomeList", "{}").getJSONArray("data").size());
        assertEquals(1, tuya.call("processInvitation", "{homeId:" + homeId + ", action:false}").getIntValue("code"));
        assertEquals("memberId不能为空", tuya.call("removeMember", "{}").getString("msg"));
    }

    @Test
    public void weatherAndCitiesComeFromTheCityTable() {
        TuyaModelHarness tuya = new TuyaModelHarness();
        long homeId = tuya.home();
        // Weather comes from the city table entry for the home's coordinates.
        assertEquals("阴", tuya.call("getHomeWeatherSketch", "{homeId:" + homeId + "}").getJSONObject("data").getString("condition"));
        JSONArray detail = tuya.call("getHomeWeatherDetail", "{homeId:" + homeId + ", limit:2}").getJSONArray("data");
        assertEquals(2, detail.size());
        assertEquals("8", detail.getJSONObject(0).getString("value"));
        // tempUnit 2 turns the first entry's 8 into Fahrenheit: 8 × 9/5 + 32 = 46.4, shown as 46
        // with unit ℉.
        JSONObject fahrenheit = tuya.call("getHomeWeatherDetail", "{homeId:" + homeId + ", limit:2, tempUnit:2}").getJSONArray("data").getJSONObject(0);
        assertEquals("46℉", fahrenheit.getString("value") + fahrenheit.getString("unit"));
        // getCityList answers the whole table, six cities.
        assertEquals(6, tuya.call("getCityList", "{}").getJSONArray("data").size());
    }

    @Test
    public void homeEventsReachTheOpenListenerContext() {
        TuyaModelHarness tuya = new TuyaModelHarness();
        // Opened before any home exists; the context stays open and collects every later event.
        UZModuleContext listener = tuya.context("homeListener", "{}");
        long homeId = tuya.home();
        tuya.call("getHomeDetail", "{homeId:" + homeId + "}");
        // Answers raised by creating the home and reading its detail are counted out, so only the
        // three calls below are compared.
        int before = listener.getAnswers().size();
        tuya.call("updateHome", "{homeId:" + homeId + ", name:'Flat'}");
        tuya.home();
        tuya.call("dismissHome", "{homeId:" + homeId + "}");
        // Every module registered with the cloud so far forwards each event to the one listener.
        List<String> events = listener.getAnswers().subList(before, listener.getAnswers().size()).stream()
                .map(answer -> JSONObject.parseObject(answer).getString("data")).distinct().toList();
        assertEquals(List.of("onHomeInfoChanged", "onHomeAdded", "onHomeRemoved"), events);
        assertTrue(listener.isOpen());
    }
}
