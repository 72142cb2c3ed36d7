/*
 * Base for request callbacks that carry an id plus a device or group target, flattened into a
 * string map by toParams.
 */
package com.tuya.smart.common;

import com.tuya.smart.sdk.api.IResultCallback;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest implements IResultCallback {
    public String requestId;
    public String requestType = "";
    public String deviceId = "";
    public String groupId = "";
    public String type;

    public BaseRequest() {
        requestId = RequestIds.generate();
    }

    public BaseRequest setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        // The setters chain and each overwrites type, so whichever of setDeviceId or setGroupId
        // runs last decides it; the other id keeps its earlier value.
        this.type = "device";
        return this;
    }

    public BaseRequest setGroupId(String groupId) {
        this.groupId = groupId;
        this.type = "group";
        return this;
    }

    public Map<String, String> toParams() {
        Map<String, String> params = new HashMap<>();
        params.put("request_id", requestId);
        params.put("request_type", requestType);
        params.put("device_id", deviceId);
        params.put("group_id", groupId);
        // type stays null until a setter runs, so the map then holds null under "type".
        params.put("type", type);
        return params;
    }
}
