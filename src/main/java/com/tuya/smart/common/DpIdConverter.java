/*
 * Converts device data-point values between maps keyed by code and maps keyed by id, using a
 * schema map whose beans carry both the code and the id. Each direction walks the schema map, so
 * an entry with no matching schema bean is dropped. The JSON variants wrap the map conversions
 * with fastjson.
 */
package com.tuya.smart.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.smart.android.device.bean.SchemaBean;

import java.util.HashMap;
import java.util.Map;

/**
 * dpcode与dpid相互转化
 */

public class DpIdConverter {

    public static String toDpIdJson(Map<String, Object> dpCodes, Map<String, SchemaBean> schemaMap) {
        return JSONObject.toJSONString(convertCodesToDpIds(dpCodes, schemaMap));
    }

    /**
     * For example, a schema bean with code "switch" and id "1" turns {"switch": true} into {"1":
     * true}. A code that no bean names is left out, and an empty input gives an empty map.
     */
    public static Map<String, Object> convertCodesToDpIds(Map<String, Object> dpCodes, Map<String, SchemaBean> schemaMap) {
        HashMap<String, Object> dpIds = new HashMap<>();

        for (Map.Entry<String, SchemaBean> entry : schemaMap.entrySet()) {
            SchemaBean schemaBean = entry.getValue();
            String code = schemaBean.getCode();
            if (dpCodes.containsKey(code)) {
                dpIds.put(schemaBean.getId(), dpCodes.get(code));
            }
        }
        return dpIds;
    }


    public static String toDpCodeJson(Map<String, Object> dpIds, Map<String, SchemaBean> schemaMap) {
        return JSONObject.toJSONString(convertDpIdsToCodes(dpIds, schemaMap));
    }

    public static Map<String, Object> convertDpIdsToCodes(Map<String, Object> dpIds, Map<String, SchemaBean> schemaMap) {
        HashMap<String, Object> dpCodes = new HashMap<>();
        for (Map.Entry<String, SchemaBean> entry : schemaMap.entrySet()) {
            String key = entry.getKey();
            SchemaBean schemaBean = entry.getValue();
            String id = schemaBean.getId();
            if (dpIds.containsKey(key)) {
                dpCodes.put(schemaBean.getCode(), dpIds.get(id));
            }
        }
        return dpCodes;
    }


    /**
     * The text is parsed into a HashMap first, so it has to be a JSON object whose keys are dp
     * ids.
     */
    public static Map<String, Object> convertDpIdJsonToCodes(String dpIdStr, Map<String, SchemaBean> schemaMap) {
        Map<String, Object> dpIdMap = JSON.parseObject(dpIdStr, new TypeReference<HashMap<String, Object>>() {
        });
        return convertDpIdsToCodes(dpIdMap, schemaMap);
    }

}
