/*
 * Implements MeshCommandBase as a no-op, so every parse returns null or an empty result and every
 * send or encode returns an empty string.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.blemesh.bean.DpsParseBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

public class EmptyMeshDpsParser extends MeshCommandBase {
    @Override
    public DpsParseBean parseDps(String dps) {
        return null;
    }

    @Override
    public Object parseRaw(String raw) {
        // Delegates to encodeCommand, so the raw input is discarded and an empty string is
        // returned.
        return encodeCommand(raw);
    }

    @Override
    public DpsParseBean parseDpsResponse(String dps) {
        return null;
    }

    public String encodeCommand(String command) {
        return "";
    }

    @Override
    public String sendMeshCommand(String meshId, byte opcode, byte[] params, String nodeId) {
        return "";
    }

    @Override
    public String sendLightCommand(String meshId, LightState state, DeviceBean device) {
        return "";
    }

    @Override
    public List<DpsParseBean> getParseBeans() {
        // Each call builds a new empty, mutable list, so one caller adding to it does not affect
        // later calls.
        return new ArrayList<>();
    }

    @Override
    public String[] getCommandNames() {
        return new String[0];
    }
}
