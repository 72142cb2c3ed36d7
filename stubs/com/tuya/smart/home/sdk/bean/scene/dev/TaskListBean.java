// Stand-in for the home SDK (com.tuya.smart.home.sdk.bean.scene.dev.TaskListBean): a dp that a device offers to scene tasks and conditions; tasks maps each value to its name (bool and enum dps), min, max and step bound a value dp.
package com.tuya.smart.home.sdk.bean.scene.dev;

import java.util.LinkedHashMap;

public class TaskListBean {

    private String name;
    private long dpId;
    private String type;
    private int min;
    private int max;
    private int step;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDpId() {
        return dpId;
    }

    public void setDpId(long dpId) {
        this.dpId = dpId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public LinkedHashMap<Object, String> tasks = new LinkedHashMap<>();

    public LinkedHashMap<Object, String> getTasks() {
        return tasks;
    }
}
