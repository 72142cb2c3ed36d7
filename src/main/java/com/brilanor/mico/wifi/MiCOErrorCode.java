/*
 * Holds the Wi-Fi module's error answers as static JSON objects that the constructor fills.
 */
package com.brilanor.mico.wifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The error answers of the Wi-Fi module, as JSON objects with a code and a message. The module
 * builds them once when it is created.
 */
public class MiCOErrorCode {

    /** No Wi-Fi network is connected, so there is no SSID to give. */
    public static JSONObject _SSID_UN_CONNECT;

    public MiCOErrorCode() {
        // The field stays null until an instance is made. Each new instance replaces it with a
        // fresh object.
        _SSID_UN_CONNECT = build(4001, "wifi ssid un connect");
    }

    /**
     * A JSONException from put is printed, and the partly filled object is still returned.
     */
    private static JSONObject build(int code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
