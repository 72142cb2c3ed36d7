/*
 * Builds the parameter bytes of a vendor mesh command that carries DP ids; it is sent on opcode
 * 0xcc and replies are matched on 0xcd.
 */
package com.tuya.smart.common;

import java.nio.ByteBuffer;
import java.util.List;

public class DpIdsCommand extends VendorMeshCommand {

    private final static int companyIdentifier = 2000;
    protected static int opCode = 0xcc;
    protected static int backCode = 0xcd;
    List<String> dpIds;

    public DpIdsCommand(List<String> dpIds) {
        super(131072004, companyIdentifier, opCode, backCode, null);
        this.dpIds = dpIds;
    }

    @Override
    public byte[] buildParams() {
        derivedKey = MeshCryptoUtils.deriveKey(appKeyBytes);
        ByteBuffer buffer = ByteBuffer.allocate(dpIds.size() + 2);//参数的长度，参数从第三个字节开始
        buffer.put((byte) 0x01);
        buffer.put((byte) (dpIds.size() & 0xFF));//dp个数
        for (String dpId : dpIds) {
            // Each id is parsed as decimal and only its low byte is kept, so "260" becomes 0x04,
            // and a non-numeric id throws NumberFormatException.
            buffer.put((byte) (Integer.parseInt(dpId) & 0xFF));
        }
        return buffer.array();
    }

    @Override
    public int getBackCode() {
        return backCode;
    }

}
