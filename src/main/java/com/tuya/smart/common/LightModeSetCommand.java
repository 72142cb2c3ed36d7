/*
 * Defines a vendor mesh set command sent on opcode 0xc2, with replies matched on 0xc3, whose
 * parameters are the given address and node id bytes packed in that order.
 */
package com.tuya.smart.common;

import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.nio.ByteBuffer;

public class LightModeSetCommand extends VendorMeshCommand {
    private final static int companyIdentifier = 2000;
    private final static String actionName = "LightModeSetAction";
    protected static int opCode = 0xc2;
    protected static int backCode = 0xc3;
    private byte[] address;
    private byte[] nodeId;

    public LightModeSetCommand(byte[] address, byte[] nodeId) {
        super(131072004, companyIdentifier, opCode, backCode, null);
        this.address = address;
        this.nodeId = nodeId;

    }


    @Override
    public byte[] buildParams() {
        derivedKey = MeshCryptoUtils.deriveKey(appKeyBytes);
        // The buffer is fixed at 8 bytes: a 4-byte address and a 4-byte node id fill it exactly,
        // shorter arrays leave trailing zeros, and a combined length above 8 throws
        // BufferOverflowException.
        ByteBuffer buffer=ByteBuffer.allocate(8);
        buffer.put(address);
        buffer.put(nodeId);
        return buffer.array();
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
