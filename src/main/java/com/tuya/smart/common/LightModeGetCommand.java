/*
 * Defines a vendor mesh query whose request and reply both use opcode 0xc7. Its parameters are the
 * value 2000 as two little-endian bytes, and its command bean comes from buildCommandBean.
 */
package com.tuya.smart.common;

import com.tuya.sdk.tuyamesh.bean.CommandBean;

public class LightModeGetCommand extends VendorMeshCommand {
    private final static int companyIdentifier = 2000;
    private final static String actionName = "LightModeSetAction";
    protected static int opCode = 0xc7;
    protected static int backCode = 0xc7;

    public LightModeGetCommand() {
        super(131072004, companyIdentifier, opCode, backCode, null);
    }

    @Override
    public byte[] buildParams() {
        derivedKey = MeshCryptoUtils.deriveKey(appKeyBytes);
        // 2000 is 0x07D0, so the params are D0 07.
        byte[] bytes = ByteUtils.shortToBytesLittleEndian(2000);
        return bytes;
    }

    @Override
    protected CommandBean createCommandBean(String deviceMac, byte[] params, CommandBean.CommandType commandType) {
        return buildCommandBean(deviceMac, params, commandType);
    }

    @Override
    public int getBackCode() {
        return backCode;
    }
}
