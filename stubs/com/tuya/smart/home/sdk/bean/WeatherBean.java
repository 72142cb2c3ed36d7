// Stand-in for the home SDK (com.tuya.smart.home.sdk.bean.WeatherBean): the weather at a place, in short.
package com.tuya.smart.home.sdk.bean;

public class WeatherBean {

    private String condition;
    private String temp;
    private String humidity;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public String getHumidity() {
        return humidity;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }
}
