// Stand-in for the home SDK (com.tuya.smart.home.sdk.bean.DashBoardBean): one figure of the weather at a place.
package com.tuya.smart.home.sdk.bean;

public class DashBoardBean {

    private String fieldName;
    private String name;
    private String value;
    private String unit;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
