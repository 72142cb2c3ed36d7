/*
 * Routes MQTT trace callbacks to L: debug traces go through L.i, while errors and exceptions go
 * through L.e.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.mqtt.MqttTraceHandler;

public class MqttTraceLogger implements MqttTraceHandler {
    @Override
    public void traceDebug(String tag, String content) {
        L.i(tag, content);
    }

    @Override
    public void traceError(String tag, String content) {
        L.e(tag, content);
    }

    @Override
    public void traceException(String tag, String content, Exception e) {
        // Only the exception message is logged, not its stack trace; a null message appears as the
        // text null.
        L.e(tag, content + ": " + e.getMessage());
    }
}
