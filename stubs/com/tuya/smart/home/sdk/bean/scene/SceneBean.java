// Stand-in for the home SDK (com.tuya.smart.home.sdk.bean.scene.SceneBean): a scene of a home: its conditions, its actions and whether it is enabled.
package com.tuya.smart.home.sdk.bean.scene;

import java.util.ArrayList;
import java.util.List;

public class SceneBean {

    private String id;
    private long homeId;
    private String name;
    private boolean enabled;
    private int matchType;
    private String displayColor;
    private List<SceneCondition> conditions = new ArrayList<>();
    private List<SceneTask> actions = new ArrayList<>();
    private List<PreCondition> preConditions = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getHomeId() {
        return homeId;
    }

    public void setHomeId(long homeId) {
        this.homeId = homeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getMatchType() {
        return matchType;
    }

    public void setMatchType(int matchType) {
        this.matchType = matchType;
    }

    public String getDisplayColor() {
        return displayColor;
    }

    public void setDisplayColor(String displayColor) {
        this.displayColor = displayColor;
    }

    public List<SceneCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<SceneCondition> conditions) {
        this.conditions = conditions;
    }

    public List<SceneTask> getActions() {
        return actions;
    }

    public void setActions(List<SceneTask> actions) {
        this.actions = actions;
    }

    public List<PreCondition> getPreConditions() {
        return preConditions;
    }

    public void setPreConditions(List<PreCondition> preConditions) {
        this.preConditions = preConditions;
    }
}
