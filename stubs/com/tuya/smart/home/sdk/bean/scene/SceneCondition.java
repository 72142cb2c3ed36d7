// Stand-in for the home SDK (com.tuya.smart.home.sdk.bean.scene.SceneCondition): a condition of a scene: a timer, the weather of a city or a dp of a device.
package com.tuya.smart.home.sdk.bean.scene;

import com.tuya.smart.home.sdk.bean.scene.condition.rule.Rule;
import com.tuya.smart.sdk.bean.DeviceBean;
import java.util.UUID;
import java.util.List;

public class SceneCondition {

    private String id;
    private String entityId;
    private String entityName;
    private int entityType;
    private String entitySubIds;
    private Integer condType = 1;
    private List<Object> expr;
    private String exprDisplay;

    public String getId() {
        return id;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public int getEntityType() {
        return entityType;
    }

    public String getEntitySubIds() {
        return entitySubIds;
    }

    public void setEntitySubIds(String entitySubIds) {
        this.entitySubIds = entitySubIds;
    }

    public Integer getCondType() {
        return condType;
    }

    public List<Object> getExpr() {
        return expr;
    }

    public String getExprDisplay() {
        return exprDisplay;
    }

    private static SceneCondition create(String entityId, String entityName, int entityType, String subIds, Rule rule) {
        SceneCondition condition = new SceneCondition();
        condition.id = UUID.randomUUID().toString();
        condition.entityId = entityId;
        condition.entityName = entityName;
        condition.entityType = entityType;
        condition.entitySubIds = subIds;
        condition.expr = rule.getExpr();
        condition.exprDisplay = rule.display();
        return condition;
    }

    /** The weather of a city: entity type 3. */
    public static SceneCondition createWeatherCondition(PlaceFacadeBean place, String type, Rule rule) {
        return create(String.valueOf(place.getCityId()), place.getCity(), 3, type, rule);
    }

    /** A timer: entity type 6, entity id "timer" as the type given. */
    public static SceneCondition createTimerCondition(String display, String name, String type, Rule rule) {
        SceneCondition condition = create(type, name, 6, type, rule);
        condition.exprDisplay = display;
        return condition;
    }

    /** A dp of a device: entity type 1. */
    public static SceneCondition createDevCondition(DeviceBean device, String dpId, Rule rule) {
        return create(device.getDevId(), device.getName(), 1, dpId, rule);
    }
}
