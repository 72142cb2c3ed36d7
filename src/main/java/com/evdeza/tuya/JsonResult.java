/*
 * Builds the answer envelope through two factories and writes it out with fastjson in toString.
 */
package com.evdeza.tuya;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * The JSON reply that every TuyaModel answer carries: code 0 with the data on success, the error
 * code and message on failure.
 */
public class JsonResult {

    private int code;
    private String msg = "";
    private Object data;

    /**
     * code stays 0 and msg stays "", so only data tells one success from another.
     */
    public static JsonResult success(Object data) {
        JsonResult result = new JsonResult();
        result.data = data;
        return result;
    }

    /**
     * data stays null on failure.
     */
    public static JsonResult fail(int code, String msg) {
        JsonResult result = new JsonResult();
        result.code = code;
        result.msg = msg;
        return result;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        // WriteMapNullValue keeps null fields such as data in the output.
        // DisableCircularReferenceDetect writes repeated objects in full instead of as $ref
        // references.
        return JSON.toJSONString(this, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }
}
