// Stand-in for the home SDK (com.tuya.smart.home.sdk.TuyaActivatorManager): pairing tokens and the pairings of the devices near the phone (the tuya.devices file).
package com.tuya.smart.home.sdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.cloud.Answer;
import com.tuya.smart.cloud.CloudException;
import com.tuya.smart.cloud.TuyaCloud;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.home.sdk.builder.TuyaGwActivatorBuilder;
import com.tuya.smart.home.sdk.builder.TuyaGwSubDevActivatorBuilder;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.bean.DeviceBean;
import java.util.ArrayList;
import java.util.List;

public class TuyaActivatorManager {

    private final TuyaCloud cloud = TuyaCloud.get();

    public void getActivatorToken(long homeId, ITuyaActivatorGetToken callback) {
        Answer.with(() -> cloud.newToken(homeId), callback::onSuccess, callback::onFailure);
    }

    /** EZ pairing: binds the unbound Wi-Fi devices that can join the network given. */
    public ITuyaActivator newMultiActivator(ActivatorBuilder builder) {
        // The pairing is settled at once by matching the nearby rows against the SSID and
        // password, whereas the real EZ pairing sends the credentials over Wi-Fi and waits for
        // devices to join.
        return new TuyaPairing(builder.getListener(), () -> {
            long homeId = cloud.homeOfToken(builder.getToken());
            List<DeviceBean> bound = new ArrayList<>();
            for (JSONObject row : TuyaCloud.nearby()) {
                if ("wifi".equals(row.getString("type")) && !cloud.isBound(row.getString("devId"))
                        && builder.getSsid().equals(row.getString("ssid")) && builder.getPassword().equals(row.getString("password"))) {
                    bound.add(cloud.bind(row, homeId, null));
                }
            }
            return bound;
        });
    }

    /** Binds the gateway found by a search. */
    public ITuyaActivator newGwActivator(TuyaGwActivatorBuilder builder) {
        return new TuyaPairing(builder.getListener(), () -> {
            long homeId = cloud.homeOfToken(builder.getToken());
            return List.of(cloud.bind(row(builder.getHgwBean().getGwId()), homeId, null));
        });
    }

    /** Binds the sub-devices of a bound gateway to the gateway's home. */
    public ITuyaActivator newGwSubDevActivator(TuyaGwSubDevActivatorBuilder builder) {
        return new TuyaPairing(builder.getListener(), () -> {
            String gwId = builder.getDevId();
            cloud.device(gwId);
            long homeId = cloud.homeOfDevice(gwId).getHomeId();
            List<DeviceBean> bound = new ArrayList<>();
            JSONArray subDevices = row(gwId).getJSONArray("subDevices");
            for (int i = 0; subDevices != null && i < subDevices.size(); i++) {
                if (!cloud.isBound(subDevices.getJSONObject(i).getString("devId"))) {
                    bound.add(cloud.bind(subDevices.getJSONObject(i), homeId, gwId));
                }
            }
            return bound;
        });
    }

    public TuyaGwSearcher newTuyaGwActivator() {
        return new TuyaGwSearcher();
    }

    static JSONObject row(String devId) {
        for (JSONObject row : TuyaCloud.nearby()) {
            if (devId.equals(row.getString("devId")) || devId.equals(row.getString("uuid"))) {
                return row;
            }
        }
        throw new CloudException("DEVICE_NOT_FOUND", "no device " + devId + " near the phone");
    }
}
