/*
 * Turns data-point reports arriving from mesh sub-devices into a JSON map of dp id to value.
 * onMeshData passes only EB-control payloads to parseAndSaveDps, which looks up the sub-device,
 * decodes the bytes, merges the result into the sub-device's cached dps and reports it through
 * MeshReporter. The other overrides return empty or null results.
 */
package com.tuya.smart.common;

import com.alibaba.fastjson.JSONObject;
import com.tuya.crypto.Opcode;
import com.tuya.smart.android.blemesh.bean.DpsParseBean;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMesh;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeshDpHandler extends MeshCommandBase{

    @Override
    public Object handleCommand(String command) {
        return buildCommand(command);
    }

    @Override
    public DpsParseBean parseCommand(String cmd){
        return  null;
    }

    @Override
    public DpsParseBean parseStatus(String status) {
        return  null;
    }

    public String buildCommand(String cmd) {
        return  "";
    }

    @Override
    public String[] getSupportedCommands() {
        return new String[0];
    }

    @Override
    public String onMeshData(String meshId, byte opCode, byte[] data, String rawMeshNodeId) {
        String dataBuilder = "";
        // Any other opcode yields an empty string, with no cache update or report.
        if (opCode  == Opcode.BLE_GATT_OP_CTRL_EB.getValue()){
            String dps = parseAndSaveDps(meshId, data, rawMeshNodeId);
            dataBuilder += dps;
        }

        return dataBuilder;
    }

    private String parseAndSaveDps(String meshId, byte[] dpsData, String rawMeshNodeId) {
        ITuyaBlueMesh tuyaBlueMesh = new BlueMeshApi(meshId);
        // An unknown node id ends processing here, so nothing is cached or reported.
        DeviceBean deviceBean = tuyaBlueMesh.getMeshSubDevBeanByNodeId(rawMeshNodeId);
        if (deviceBean == null) {
            return "";
        }
        int dpId, value, len, type, currentIndex = 0;

        Map<String, Object> dpMap = new HashMap<>();
        // Each entry is four bytes (id, type, length, two value bytes), and a new entry starts
        // only below index 10, so at most three entries are read, starting at 0, 4 and 8.
        while (dpsData != null && currentIndex < 10 && currentIndex < dpsData.length) {
            dpId = (dpsData[currentIndex++] & 0xff);
            // An id byte of 0 ends the list.
            if (dpId <= 0) {
                break;
            }
            // Both the type and length bytes must be present before they are read.
            if (currentIndex + 2 > dpsData.length) {
                break;
            }
            type = (dpsData[currentIndex++] & 0xff);
            len = (dpsData[currentIndex++] & 0xff);
            // The value width is fixed at two bytes whatever the length byte holds.
            if (type == 1) {
                if (currentIndex + 1 > dpsData.length) {
                    break;
                }
                value = (dpsData[currentIndex++] & 0xff);
                // a boolean dp still takes two bytes
                currentIndex++;
                // Only a value byte of exactly 1 gives true, and any other byte gives false.
                dpMap.put(String.valueOf(dpId), value== 1);
            } else if (type == 2) {
                if (currentIndex + 2 > dpsData.length) {
                    break;
                }
                // Big-endian: bytes 0x01 0x2C give (1 << 8) + 44 = 300.
                value = (dpsData[currentIndex++] & 0xff);
                value = value << 8;
                value += (dpsData[currentIndex++] & 0xff);
                dpMap.put(String.valueOf(dpId), value);
            } else {
                // The two value bytes of another type are skipped.
                currentIndex += 2;
            }
        }
        //update the cached dps of the sub device
        DeviceRespBean respBean = PluginManager.getPlugin(HomeDeviceService.class).getMeshService().getSubDevRespBean(meshId, rawMeshNodeId);
        // Decoded values overwrite cached entries with the same dp id string and leave the rest as
        // they were.
        if (respBean != null) {
            respBean.getDps().putAll(dpMap);
        }

        // The keys are decimal dp ids, so two decoded entries serialize like {"1":true,"2":300}.
        String dpsStr = JSONObject.toJSONString(dpMap);
        MeshReporter.report(meshId,rawMeshNodeId,null,-2, dpsStr);
        return dpsStr;
    }

    @Override
    public List<DpsParseBean> getDpsList() {
        return new ArrayList<>();
    }

    @Override
    public String buildLightState(String rawMeshId, LightState state, DeviceBean deviceBean){
        return "";
    }
}
