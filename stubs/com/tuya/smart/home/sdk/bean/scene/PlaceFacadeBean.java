// Stand-in for the home SDK (com.tuya.smart.home.sdk.bean.scene.PlaceFacadeBean): a city of the cloud's city table.
package com.tuya.smart.home.sdk.bean.scene;

public class PlaceFacadeBean {

    private long cityId;
    private String city;
    private String province;
    private String area;
    private String pinyin;
    private double lat;
    private double lon;

    public long getCityId() {
        return cityId;
    }

    public void setCityId(long cityId) {
        this.cityId = cityId;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
