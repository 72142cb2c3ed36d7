// Stand-in for the home SDK (com.tuya.smart.home.sdk.bean.scene.PreConditionExpr): the place and days of a scene's time check.
package com.tuya.smart.home.sdk.bean.scene;

public class PreConditionExpr {

    private String cityName;
    private String cityId;
    private String loops;
    private String timeInterval;
    private String timeZoneId;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getLoops() {
        return loops;
    }

    public void setLoops(String loops) {
        this.loops = loops;
    }

    public String getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(String timeInterval) {
        this.timeInterval = timeInterval;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }
}
