// Stand-in for the home SDK (com.tuya.smart.home.sdk.bean.scene.SceneTask): an action of a scene: dps sent to a device, or a delay (entityId delay).
package com.tuya.smart.home.sdk.bean.scene;

import java.util.LinkedHashMap;
import java.util.Map;

public class SceneTask {

    private String id;
    private String entityId;
    private String entityName;
    private String actionExecutor;
    private Map<String, Object> executorProperty = new LinkedHashMap<>();
    private Map<String, Object> actionDisplayNew = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getActionExecutor() {
        return actionExecutor;
    }

    public void setActionExecutor(String actionExecutor) {
        this.actionExecutor = actionExecutor;
    }

    public Map<String, Object> getExecutorProperty() {
        return executorProperty;
    }

    public Map<String, Object> getActionDisplayNew() {
        return actionDisplayNew;
    }
}
