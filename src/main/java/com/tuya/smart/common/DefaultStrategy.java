/*
 * Lazily created singleton that turns a JSON strategy template into a map of values, filling "$"
 * placeholders with the caller's value; AlgorithmStrategy delegates its conversion here.
 */
package com.tuya.smart.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.common.utils.L;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultStrategy implements DpStrategy {

    private final static String TAG = "Standard-DefaultStrategy";

    private static volatile DefaultStrategy instance;


    public static DpStrategy getInstance() {
        if (instance == null) {
            synchronized (DefaultStrategy.class) {
                if (instance == null) {
                    instance = new DefaultStrategy();
                }
            }
        }
        return instance;
    }

    @Override
    public Map<String, Object> convert(String dpCode, Object o, String strategyValue) {
        L.d(TAG, "strategyValue: " + strategyValue);
        Map<String, Object> convertResult = new HashMap<>();
        // strategyValue must be the text of a JSON object whose keys become the result's keys,
        // e.g. {"switch":"$","mode":"white"} with o=true gives {switch=true, mode=white}.
        JSONObject jsonObject = JSON.parseObject(strategyValue);
        Set<String> keySet = jsonObject.keySet();
        for (String key : keySet) {
            // a "$" placeholder is replaced by the given value
            if ("$".equals(jsonObject.get(key))) {
                convertResult.put(key, o);
            } else {
                Object obj = jsonObject.get(key);
                // A key whose value is JSON null is left out of the result rather than mapped to
                // null.
                if (obj != null) {
                    convertResult.put(key, obj);
                }
            }
        }
        return convertResult;
    }
}
