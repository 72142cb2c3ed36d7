// Stand-in for the home SDK (com.tuya.smart.home.sdk.TuyaHome): one home of the current user, on the in-memory cloud.
package com.tuya.smart.home.sdk;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.cloud.Answer;
import com.tuya.smart.cloud.TuyaCloud;
import com.tuya.smart.home.sdk.api.ITuyaHome;
import com.tuya.smart.home.sdk.bean.DashBoardBean;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.WeatherBean;
import com.tuya.smart.home.sdk.callback.IGetHomeWetherCallBack;
import com.tuya.smart.home.sdk.callback.IIGetHomeWetherSketchCallBack;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaRoomResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.CloudZigbeeGroupCreateBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TuyaHome implements ITuyaHome {

    /** The figures of the weather detail, in order, with their names and units. */
    private static final String[][] FIGURES = {
            {"temp", "温度", "℃"}, {"humidity", "湿度", "%"}, {"condition", "天气", ""},
            {"pm25", "PM2.5", "μg/m³"}, {"aqi", "空气质量", ""}, {"windSpeed", "风速", "m/s"}};

    private final TuyaCloud cloud = TuyaCloud.get();
    private final long homeId;

    public TuyaHome(long homeId) {
        this.homeId = homeId;
    }

    @Override
    public void getHomeDetail(ITuyaHomeResultCallback callback) {
        Answer.with(() -> cloud.home(homeId), callback::onSuccess, callback::onError);
    }

    @Override
    public void updateHome(String name, double lon, double lat, String geoName, IResultCallback callback) {
        Answer.with(() -> cloud.updateHome(homeId, name, lon, lat, geoName), callback);
    }

    @Override
    public void dismissHome(IResultCallback callback) {
        Answer.with(() -> cloud.dismissHome(homeId), callback);
    }

    @Override
    public void addRoom(String name, ITuyaRoomResultCallback callback) {
        Answer.with(() -> cloud.addRoom(homeId, name), callback::onSuccess, callback::onError);
    }

    @Override
    public void removeRoom(long roomId, IResultCallback callback) {
        Answer.with(() -> cloud.removeRoom(homeId, roomId), callback);
    }

    @Override
    public void sortRoom(List<Long> idList, IResultCallback callback) {
        Answer.with(() -> cloud.sortRoom(homeId, idList), callback);
    }

    @Override
    public void getHomeWeatherSketch(double lon, double lat, IIGetHomeWetherSketchCallBack callback) {
        Answer.with(() -> {
            JSONObject now = cloud.weatherAt(lon, lat);
            WeatherBean bean = new WeatherBean();
            bean.setCondition(now.getString("condition"));
            bean.setTemp(now.getString("temp"));
            bean.setHumidity(now.getString("humidity"));
            return bean;
        }, callback::onSuccess, callback::onFailure);
    }

    /** The first limit figures of the weather at the home; unit tempUnit 2 gives Fahrenheit. */
    @Override
    public void getHomeWeatherDetail(int limit, Map<String, Object> unit, IGetHomeWetherCallBack callback) {
        Answer.with(() -> {
            HomeBean home = cloud.home(homeId);
            JSONObject now = cloud.weatherAt(home.getLon(), home.getLat());
            boolean fahrenheit = Integer.valueOf(2).equals(unit.get("tempUnit"));
            ArrayList<DashBoardBean> list = new ArrayList<>();
            for (int i = 0; i < FIGURES.length && list.size() < limit; i++) {
                DashBoardBean bean = new DashBoardBean();
                bean.setFieldName(FIGURES[i][0]);
                bean.setName(FIGURES[i][1]);
                bean.setValue(now.getString(FIGURES[i][0]));
                bean.setUnit(FIGURES[i][2]);
                if (fahrenheit && i == 0) {
                    bean.setValue(String.valueOf(Math.round(Integer.parseInt(bean.getValue()) * 1.8 + 32)));
                    bean.setUnit("℉");
                }
                list.add(bean);
            }
            return list;
        }, callback::onSuccess, callback::onFailure);
    }

    @Override
    public void queryDeviceListToAddGroup(long groupId, String productId, ITuyaResultCallback<List<GroupDeviceBean>> callback) {
        Answer.with(() -> cloud.devicesForGroup(homeId, groupId, productId, null), callback::onSuccess, callback::onError);
    }

    @Override
    public void createGroup(String productId, String name, List<String> devIds, ITuyaResultCallback<Long> callback) {
        Answer.with(() -> cloud.createGroup(homeId, productId, name, devIds, null).getId(), callback::onSuccess, callback::onError);
    }

    @Override
    public void queryZigbeeDeviceListToAddGroup(long groupId, String productId, String meshId, ITuyaResultCallback<List<GroupDeviceBean>> callback) {
        Answer.with(() -> cloud.devicesForGroup(homeId, groupId, productId, meshId), callback::onSuccess, callback::onError);
    }

    @Override
    public void createZigbeeGroup(String productId, String meshId, String name, ITuyaResultCallback<CloudZigbeeGroupCreateBean> callback) {
        Answer.with(() -> {
            CloudZigbeeGroupCreateBean bean = new CloudZigbeeGroupCreateBean();
            bean.setGroupId(cloud.createGroup(homeId, productId, name, new ArrayList<>(), meshId).getId());
            bean.setLocalId(Long.toHexString(bean.getGroupId()));
            return bean;
        }, callback::onSuccess, callback::onError);
    }
}
