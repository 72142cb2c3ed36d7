// Stand-in for the home SDK's cloud: one in-memory cloud for the process. It keeps users, homes,
// rooms, members and invitations, bound devices with their dps, groups and scenes, and tells the
// listeners registered with it when they change. The devices near the phone are read from the
// JSON file named by the system property tuya.devices (see the README); the cities from
// cities.json beside this file.
package com.tuya.smart.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.api.ITuyaHomeChangeListener;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.bean.MemberWrapperBean;
import com.tuya.smart.home.sdk.bean.RoomBean;
import com.tuya.smart.home.sdk.bean.scene.PlaceFacadeBean;
import com.tuya.smart.home.sdk.bean.scene.SceneBean;
import com.tuya.smart.sdk.api.IDeviceListener;
import com.tuya.smart.sdk.api.ISmartUpdateListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class TuyaCloud {

    private static final TuyaCloud INSTANCE = new TuyaCloud();

    public static TuyaCloud get() {
        return INSTANCE;
    }

    private long lastId = 1000;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private User current;
    private final Map<Long, HomeBean> homes = new LinkedHashMap<>();
    private final Map<Long, List<MemberBean>> members = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new LinkedHashMap<>();
    private final Map<Long, List<SceneBean>> scenes = new LinkedHashMap<>();
    private final Set<ITuyaHomeChangeListener> homeListeners = new LinkedHashSet<>();
    private final Set<ISmartUpdateListener> sceneListeners = new LinkedHashSet<>();
    private final Map<String, Set<IDeviceListener>> deviceListeners = new LinkedHashMap<>();
    private List<PlaceFacadeBean> cities;
    private final Map<Long, JSONObject> cityRows = new LinkedHashMap<>();

    private TuyaCloud() {
    }

    public synchronized long nextId() {
        return ++lastId;
    }

    static CloudException error(String code, String message) {
        return new CloudException(code, message);
    }

    // region users

    /** Logs a uid in; an unknown uid is registered with the password given. */
    public synchronized User loginOrRegister(String countryCode, String uid, String password) {
        User user = users.get(uid);
        if (user == null) {
            user = new User();
            user.setUid(uid);
            user.setUsername(uid);
            user.setNickName(uid);
            user.setPhoneCode(countryCode);
            users.put(uid, user);
            passwords.put(uid, password);
        } else if (!passwords.get(uid).equals(password)) {
            throw error("USER_PASSWD_WRONG", "wrong password for " + uid);
        }
        current = user;
        return user;
    }

    /** The user of this session, null when nobody is logged in. */
    public synchronized User currentUser() {
        return current;
    }

    public synchronized User user() {
        if (current == null) {
            throw error("USER_SESSION_LOSS", "not logged in");
        }
        return current;
    }

    public synchronized void logout() {
        user();
        current = null;
    }

    public synchronized void cancelAccount() {
        User user = user();
        users.remove(user.getUid());
        passwords.remove(user.getUid());
        for (List<MemberBean> list : members.values()) {
            list.removeIf(member -> user.getUid().equals(member.getUid()));
        }
        current = null;
    }

    // endregion

    // region homes

    private MemberBean membership(long homeId, String uid) {
        for (MemberBean member : members.getOrDefault(homeId, new ArrayList<>())) {
            if (member.getUid().equals(uid)) {
                return member;
            }
        }
        return null;
    }

    /** A home that the current user is a member of. */
    public synchronized HomeBean home(long homeId) {
        HomeBean home = homes.get(homeId);
        MemberBean member = home == null ? null : membership(homeId, user().getUid());
        if (member == null || member.getMemberStatus() != MemberBean.ACCEPTED) {
            throw error("HOME_NOT_EXIST", "no home " + homeId);
        }
        home.setAdmin(member.isAdmin());
        return home;
    }

    private HomeBean adminHome(long homeId) {
        HomeBean home = home(homeId);
        if (!home.isAdmin()) {
            throw error("NO_PERMISSION", "only an admin of home " + homeId + " may do this");
        }
        return home;
    }

    public synchronized List<HomeBean> homeList() {
        List<HomeBean> list = new ArrayList<>();
        for (long homeId : homes.keySet()) {
            MemberBean member = membership(homeId, user().getUid());
            if (member != null && member.getMemberStatus() == MemberBean.ACCEPTED) {
                list.add(home(homeId));
            }
        }
        return list;
    }

    public synchronized HomeBean createHome(String name, double lon, double lat, String geoName, List<String> rooms) {
        User user = user();
        HomeBean home = new HomeBean();
        home.setHomeId(nextId());
        setHomeInfo(home, name, lon, lat, geoName);
        homes.put(home.getHomeId(), home);
        MemberBean owner = new MemberBean();
        owner.setMemberId(nextId());
        owner.setHomeId(home.getHomeId());
        owner.setUid(user.getUid());
        owner.setAccount(user.getUid());
        owner.setCountryCode(user.getPhoneCode());
        owner.setNickName(user.getNickName());
        owner.setRole(2);
        owner.setAdmin(true);
        owner.setMemberStatus(MemberBean.ACCEPTED);
        members.put(home.getHomeId(), new ArrayList<>(List.of(owner)));
        for (String room : rooms) {
            if (!room.trim().isEmpty()) {
                addRoom(home.getHomeId(), room.trim());
            }
        }
        homeEvent(listener -> listener.onHomeAdded(home.getHomeId()));
        return home(home.getHomeId());
    }

    private static void setHomeInfo(HomeBean home, String name, double lon, double lat, String geoName) {
        home.setName(name);
        home.setLon(lon);
        home.setLat(lat);
        home.setGeoName(geoName);
    }

    public synchronized void updateHome(long homeId, String name, double lon, double lat, String geoName) {
        setHomeInfo(adminHome(homeId), name, lon, lat, geoName);
        homeEvent(listener -> listener.onHomeInfoChanged(homeId));
    }

    public synchronized void dismissHome(long homeId) {
        HomeBean home = adminHome(homeId);
        for (DeviceBean device : new ArrayList<>(home.getDeviceList())) {
            unbind(device.getDevId());
        }
        homes.remove(homeId);
        members.remove(homeId);
        scenes.remove(homeId);
        homeEvent(listener -> listener.onHomeRemoved(homeId));
    }

    // endregion

    // region rooms

    public synchronized RoomBean addRoom(long homeId, String name) {
        HomeBean home = adminHome(homeId);
        RoomBean room = new RoomBean();
        room.setRoomId(nextId());
        room.setName(name);
        room.setDisplayOrder(home.getRooms().size());
        home.getRooms().add(room);
        return room;
    }

    public synchronized void removeRoom(long homeId, long roomId) {
        HomeBean home = adminHome(homeId);
        if (!home.getRooms().remove(roomOf(home, roomId))) {
            throw error("ROOM_NOT_EXIST", "no room " + roomId + " in home " + homeId);
        }
    }

    private static GroupBean groupOf(HomeBean home, long groupId) {
        for (GroupBean group : home.getGroupList()) {
            if (group.getId() == groupId) {
                return group;
            }
        }
        return null;
    }

    private static RoomBean roomOf(HomeBean home, long roomId) {
        for (RoomBean room : home.getRooms()) {
            if (room.getRoomId() == roomId) {
                return room;
            }
        }
        return null;
    }

    /** Puts the rooms in the order of the ids; ids must be rooms of the home. */
    public synchronized void sortRoom(long homeId, List<Long> roomIds) {
        HomeBean home = adminHome(homeId);
        List<RoomBean> sorted = new ArrayList<>();
        for (long roomId : roomIds) {
            RoomBean room = roomOf(home, roomId);
            if (room == null) {
                throw error("ROOM_NOT_EXIST", "no room " + roomId + " in home " + homeId);
            }
            sorted.add(room);
        }
        for (RoomBean room : home.getRooms()) {
            if (!sorted.contains(room)) {
                sorted.add(room);
            }
        }
        for (int i = 0; i < sorted.size(); i++) {
            sorted.get(i).setDisplayOrder(i);
        }
        home.setRooms(sorted);
    }

    /** The room of one of the current user's homes, or null. */
    public synchronized RoomBean findRoom(long roomId) {
        HomeBean home = current == null ? null : homeOfRoom(roomId);
        return home == null ? null : roomOf(home, roomId);
    }

    private HomeBean homeOfRoom(long roomId) {
        for (HomeBean home : homeList()) {
            if (roomOf(home, roomId) != null) {
                return home;
            }
        }
        return null;
    }

    private synchronized RoomBean room(long roomId) {
        RoomBean room = findRoom(roomId);
        if (room == null) {
            throw error("ROOM_NOT_EXIST", "no room " + roomId);
        }
        return room;
    }

    public synchronized void updateRoom(long roomId, String name) {
        room(roomId).setName(name);
    }

    /** Moves a device of the room's home into the room, out of any other room. */
    public synchronized void addDeviceToRoom(long roomId, String devId) {
        RoomBean room = room(roomId);
        HomeBean home = homeOfRoom(roomId);
        DeviceBean device = deviceOfHome(home, devId);
        for (RoomBean other : home.getRooms()) {
            other.getDeviceList().remove(device);
        }
        room.getDeviceList().add(device);
    }

    public synchronized void removeDeviceFromRoom(long roomId, String devId) {
        if (!room(roomId).getDeviceList().removeIf(device -> device.getDevId().equals(devId))) {
            throw error("DEVICE_NOT_IN_ROOM", "device " + devId + " is not in room " + roomId);
        }
    }

    public synchronized void addGroupToRoom(long roomId, long groupId) {
        RoomBean room = room(roomId);
        HomeBean home = homeOfRoom(roomId);
        GroupBean group = groupOf(home, groupId);
        if (group == null) {
            throw error("GROUP_NOT_EXIST", "no group " + groupId + " in the room's home");
        }
        for (RoomBean other : home.getRooms()) {
            other.getGroupList().remove(group);
        }
        room.getGroupList().add(group);
    }

    public synchronized void removeGroupFromRoom(long roomId, long groupId) {
        if (!room(roomId).getGroupList().removeIf(group -> group.getId() == groupId)) {
            throw error("GROUP_NOT_IN_ROOM", "group " + groupId + " is not in room " + roomId);
        }
    }

    // endregion

    // region members

    /** Adds a registered user to a home: a member with autoAccept, else an invitation. */
    public synchronized MemberBean addMember(MemberWrapperBean wrapper) {
        HomeBean home = adminHome(wrapper.getHomeId());
        if (!users.containsKey(wrapper.getAccount())) {
            throw error("USER_NOT_EXIST", "no user " + wrapper.getAccount());
        }
        if (membership(home.getHomeId(), wrapper.getAccount()) != null) {
            throw error("MEMBER_EXIST", wrapper.getAccount() + " is in home " + home.getHomeId() + " already");
        }
        MemberBean member = new MemberBean();
        member.setMemberId(nextId());
        member.setHomeId(home.getHomeId());
        member.setUid(wrapper.getAccount());
        member.setAccount(wrapper.getAccount());
        member.setCountryCode(wrapper.getCountryCode());
        member.setNickName(wrapper.getNickName());
        member.setRole(wrapper.getRole());
        member.setMemberStatus(wrapper.isAutoAccept() ? MemberBean.ACCEPTED : MemberBean.INVITED);
        members.get(home.getHomeId()).add(member);
        if (!wrapper.isAutoAccept()) {
            homeEvent(listener -> listener.onHomeInvite(home.getHomeId(), home.getName()));
        }
        return member;
    }

    /** A member of a home that the current user administers. */
    private MemberBean member(long memberId) {
        for (List<MemberBean> list : members.values()) {
            for (MemberBean member : list) {
                if (member.getMemberId() == memberId) {
                    adminHome(member.getHomeId());
                    return member;
                }
            }
        }
        throw error("MEMBER_NOT_EXIST", "no member " + memberId);
    }

    public synchronized void removeMember(long memberId) {
        MemberBean member = member(memberId);
        if (member.isAdmin()) {
            throw error("NO_PERMISSION", "the owner of a home cannot be removed");
        }
        members.get(member.getHomeId()).remove(member);
    }

    public synchronized void updateMember(MemberWrapperBean wrapper) {
        MemberBean member = member(wrapper.getMemberId());
        member.setNickName(wrapper.getNickName());
        member.setRole(wrapper.getRole());
    }

    public synchronized List<MemberBean> memberList(long homeId) {
        home(homeId);
        return new ArrayList<>(members.get(homeId));
    }

    /** The current user accepts (joins the home) or rejects (drops) an invitation. */
    public synchronized void processInvitation(long homeId, boolean accept) {
        MemberBean invitation = homes.containsKey(homeId) ? membership(homeId, user().getUid()) : null;
        if (invitation == null || invitation.getMemberStatus() != MemberBean.INVITED) {
            throw error("INVITATION_NOT_EXIST", "no invitation to home " + homeId);
        }
        if (accept) {
            invitation.setMemberStatus(MemberBean.ACCEPTED);
            homeEvent(listener -> listener.onHomeAdded(homeId));
        } else {
            members.get(homeId).remove(invitation);
        }
    }

    // endregion

    // region cities and weather

    /** The city table; each row also carries its country and the weather there now. */
    private synchronized List<PlaceFacadeBean> cities() {
        if (cities == null) {
            cities = new ArrayList<>();
            try (InputStream in = TuyaCloud.class.getResourceAsStream("cities.json")) {
                JSONArray rows = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < rows.size(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    PlaceFacadeBean city = row.toJavaObject(PlaceFacadeBean.class);
                    cities.add(city);
                    cityRows.put(city.getCityId(), row);
                }
            } catch (IOException e) {
                throw error("CITY_TABLE", e.getMessage());
            }
        }
        return cities;
    }

    public synchronized PlaceFacadeBean nearestCity(double lon, double lat) {
        PlaceFacadeBean nearest = null;
        double best = Double.MAX_VALUE;
        for (PlaceFacadeBean city : cities()) {
            double distance = Math.pow(city.getLat() - lat, 2) + Math.pow(city.getLon() - lon, 2);
            if (distance < best) {
                best = distance;
                nearest = city;
            }
        }
        return nearest;
    }

    /** The weather at the city nearest to a place: temp, humidity, condition, pm25, aqi ... */
    public synchronized JSONObject weatherAt(double lon, double lat) {
        // The weather is what the city's row of cities.json holds, read once per process, so it
        // never changes, unlike the home SDK, which gets it from the cloud.
        return cityRows.get(nearestCity(lon, lat).getCityId()).getJSONObject("weather");
    }

    public synchronized List<PlaceFacadeBean> cityList(String countryCode) {
        List<PlaceFacadeBean> list = new ArrayList<>();
        for (PlaceFacadeBean city : cities()) {
            if (cityRows.get(city.getCityId()).getString("country").equalsIgnoreCase(countryCode)) {
                list.add(city);
            }
        }
        return list;
    }

    // endregion

    // region events

    public synchronized void registerHomeListener(ITuyaHomeChangeListener listener) {
        homeListeners.add(listener);
    }

    public synchronized void unregisterHomeListener(ITuyaHomeChangeListener listener) {
        homeListeners.remove(listener);
    }

    public synchronized void registerSceneListener(ISmartUpdateListener listener) {
        sceneListeners.add(listener);
    }

    public synchronized void unregisterSceneListener(ISmartUpdateListener listener) {
        sceneListeners.remove(listener);
    }

    public synchronized void registerDeviceListener(String devId, IDeviceListener listener) {
        deviceListeners.computeIfAbsent(devId, id -> new LinkedHashSet<>()).add(listener);
    }

    private void homeEvent(Consumer<ITuyaHomeChangeListener> event) {
        new ArrayList<>(homeListeners).forEach(event);
    }

    public void sceneEvent() {
        new ArrayList<>(sceneListeners).forEach(ISmartUpdateListener::onSmartUpdateListener);
    }

    void deviceEvent(String devId, Consumer<IDeviceListener> event) {
        new ArrayList<>(deviceListeners.getOrDefault(devId, new LinkedHashSet<>())).forEach(event);
    }

    // endregion

    // region devices

    /** A device bound to a home of the current user. */
    public synchronized DeviceBean device(String devId) {
        for (HomeBean home : homeList()) {
            for (DeviceBean device : home.getDeviceList()) {
                if (device.getDevId().equals(devId)) {
                    return device;
                }
            }
        }
        throw error("DEVICE_NOT_EXIST", "no device " + devId);
    }

    private static DeviceBean deviceOfHome(HomeBean home, String devId) {
        for (DeviceBean device : home.getDeviceList()) {
            if (device.getDevId().equals(devId)) {
                return device;
            }
        }
        throw error("DEVICE_NOT_EXIST", "no device " + devId + " in home " + home.getHomeId());
    }

    public synchronized HomeBean homeOfDevice(String devId) {
        for (HomeBean home : homes.values()) {
            for (DeviceBean device : home.getDeviceList()) {
                if (device.getDevId().equals(devId)) {
                    return home;
                }
            }
        }
        return null;
    }

    /** Takes a device out of its home, its rooms and its groups, and tells its listeners. */
    public synchronized void unbind(String devId) {
        HomeBean home = homeOfDevice(devId);
        if (home == null) {
            throw error("DEVICE_NOT_EXIST", "no device " + devId);
        }
        home.getDeviceList().removeIf(device -> device.getDevId().equals(devId));
        for (RoomBean room : home.getRooms()) {
            room.getDeviceList().removeIf(device -> device.getDevId().equals(devId));
        }
        for (GroupBean group : home.getGroupList()) {
            group.getDevIds().remove(devId);
        }
        deviceEvent(devId, listener -> listener.onRemoved(devId));
    }

    /** Binds a device near the phone (a row of the tuya.devices file) to a home. */
    public synchronized DeviceBean bind(JSONObject row, long homeId, String parentId) {
        String devId = row.getString("devId");
        if (homeOfDevice(devId) != null) {
            throw error("DEVICE_ALREADY_BIND", "device " + devId + " is bound already");
        }
        DeviceBean device = new DeviceBean();
        device.devId = devId;
        device.name = row.getString("name");
        device.productId = row.getString("productId");
        device.uuid = row.getString("uuid");
        device.iconUrl = row.getString("iconUrl");
        device.schema = row.getJSONArray("schema").toJSONString();
        device.dps = new LinkedHashMap<>(row.getJSONObject("dps"));
        device.setCategory(row.getString("category"));
        device.setParentId(parentId);
        device.setMeshId(parentId);
        home(homeId).getDeviceList().add(device);
        return device;
    }

    /** The home that a pairing token was given for. */
    public synchronized long homeOfToken(String token) {
        Long homeId = tokens.get(token);
        if (homeId == null) {
            throw error("TOKEN_INVALID", "unknown token " + token);
        }
        return homeId;
    }

    /** The dp of a device's schema with this id, or null. */
    public static JSONObject schemaDp(DeviceBean device, String dpId) {
        for (Object dp : JSON.parseArray(device.getSchema())) {
            if (((JSONObject) dp).getString("id").equals(dpId)) {
                return (JSONObject) dp;
            }
        }
        return null;
    }

    /** Sets dps of a device; a dp id that its schema lacks is refused and nothing changes. */
    public synchronized void publishDps(String devId, Map<String, Object> dps) {
        DeviceBean device = device(devId);
        for (String dpId : dps.keySet()) {
            if (schemaDp(device, dpId) == null) {
                throw error("DP_NOT_EXIST", "device " + devId + " has no dp " + dpId);
            }
        }
        // The dps change at once and listeners get onDpUpdate before this returns; with the home
        // SDK the command goes to the device, and onDpUpdate follows only when the device reports
        // back.
        device.getDps().putAll(dps);
        deviceEvent(devId, listener -> listener.onDpUpdate(devId, dps));
    }

    public synchronized void renameDevice(String devId, String name) {
        device(devId).name = name;
        deviceEvent(devId, listener -> listener.onDevInfoUpdate(devId));
    }

    /** The rows of the JSON file named by the system property tuya.devices: the devices near the phone. */
    public static List<JSONObject> nearby() {
        List<JSONObject> list = new ArrayList<>();
        String file = System.getProperty("tuya.devices", "");
        if (file.isEmpty()) {
            return list;
        }
        try {
            for (Object row : JSON.parseArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8))) {
                list.add((JSONObject) row);
            }
        } catch (IOException e) {
            throw error("DEVICES_FILE", e.getMessage());
        }
        return list;
    }

    public synchronized boolean isBound(String devId) {
        return homeOfDevice(devId) != null;
    }

    // endregion

    // region groups

    public synchronized GroupBean group(long groupId) {
        for (HomeBean home : homeList()) {
            GroupBean group = groupOf(home, groupId);
            if (group != null) {
                return group;
            }
        }
        throw error("GROUP_NOT_EXIST", "no group " + groupId);
    }

    /**
     * The devices of a home that can join a group of the product: Wi-Fi devices when meshId is null,
     * else the sub-devices of the gateway meshId (of any gateway when it is empty); those in the
     * group already are checked.
     */
    public synchronized List<GroupDeviceBean> devicesForGroup(long homeId, long groupId, String productId, String meshId) {
        HomeBean home = home(homeId);
        GroupBean group = groupOf(home, groupId);
        List<GroupDeviceBean> list = new ArrayList<>();
        for (DeviceBean device : home.getDeviceList()) {
            String parent = device.getParentId();
            boolean fits = meshId == null ? parent == null : parent != null && (meshId.isEmpty() || meshId.equals(parent));
            if (fits && productId.equals(device.getProductId())) {
                GroupDeviceBean bean = new GroupDeviceBean();
                bean.setDeviceBean(device);
                bean.setChecked(group != null && group.getDevIds().contains(device.getDevId()));
                list.add(bean);
            }
        }
        return list;
    }

    private void checkGroupDevices(HomeBean home, String productId, List<String> devIds) {
        for (String devId : devIds) {
            if (!productId.equals(deviceOfHome(home, devId).getProductId())) {
                throw error("GROUP_PRODUCT_MISMATCH", "device " + devId + " is not of product " + productId);
            }
        }
    }

    /** A group of the product in a home; meshId names the gateway of a Zigbee group. */
    public synchronized GroupBean createGroup(long homeId, String productId, String name, List<String> devIds, String meshId) {
        HomeBean home = home(homeId);
        checkGroupDevices(home, productId, devIds);
        if (meshId != null) {
            deviceOfHome(home, meshId);
        }
        GroupBean group = new GroupBean();
        group.setId(nextId());
        group.setHomeId(homeId);
        group.setName(name);
        group.setProductId(productId);
        group.setMeshId(meshId);
        group.setDevIds(new ArrayList<>(devIds));
        home.getGroupList().add(group);
        return group;
    }

    public synchronized void setGroupDevices(long groupId, List<String> devIds) {
        GroupBean group = group(groupId);
        checkGroupDevices(home(group.getHomeId()), group.getProductId(), devIds);
        group.setDevIds(new ArrayList<>(devIds));
    }

    public synchronized void dismissGroup(long groupId) {
        GroupBean group = group(groupId);
        HomeBean home = home(group.getHomeId());
        home.getGroupList().remove(group);
        for (RoomBean room : home.getRooms()) {
            room.getGroupList().remove(group);
        }
    }

    // endregion

    // region pairing and scenes

    public synchronized String newToken(long homeId) {
        home(homeId);
        String token = "token" + nextId();
        tokens.put(token, homeId);
        return token;
    }

    /** A scene of one of the current user's homes. */
    public synchronized SceneBean scene(String sceneId) {
        for (HomeBean home : homeList()) {
            for (SceneBean scene : scenesOf(home.getHomeId())) {
                if (scene.getId().equals(sceneId)) {
                    return scene;
                }
            }
        }
        throw error("SCENE_NOT_EXIST", "no scene " + sceneId);
    }

    public synchronized List<SceneBean> scenesOf(long homeId) {
        home(homeId);
        return scenes.computeIfAbsent(homeId, id -> new ArrayList<>());
    }

    // endregion
}
