/*
 * Turns an incoming access message into a fast-provisioning response object when its access PDU
 * has a three-byte opcode matching a fixed pattern and a known first byte; any other message
 * yields null.
 */
package com.tuya.smart.common;

import com.tuya.sdk.sigmesh.bean.AccessMessage;

public class SigMeshFastParseModel {

    private static final String TAG = "SigMeshFastParseModel";
    public SigMeshFastParseModel() {
    }

    public MeshMessage2 parse(final AccessMessage message) {
        final byte[] accessPayload = message.getAccessPdu();
        // Keeps the top two bits of the first byte: 0xC3 (195) gives 0xC0 >> 6 = 3, the three-byte
        // opcode case.
        final int opCodeLength = (accessPayload[0] & 0xf0) >> 6;
        MeshMessage2 meshMessage = null;

        switch (opCodeLength) {
            case 3:
                byte[] opBytes = ByteUtils.copyLength(accessPayload, 1, 2);
                // The bytes copied from index 1 must equal the fixed pattern, otherwise null is
                // returned.
                if (!ByteArrayMatcher.matches(opBytes, new byte[]{-48, 7})) {
                    break;
                }
                int opType = accessPayload[0] & 0xff;
                // A first byte other than 195 or 198 also leaves the result null.
                switch (opType) {
                    case 195:
                        //设备端设置地址响应
                        FastSetAddressModelState setAddressResponse = new FastSetAddressModelState(message, 131072004);
                        meshMessage = setAddressResponse;
                        break;
                    case 198:
                        //confirm_provision_unicastAddress_result_rsp
                        FastConfirmProvisionState rsp = new FastConfirmProvisionState(message, 131072004);
                        meshMessage = rsp;
                        break;
                }
                break;
            default:

                break;
        }
        return meshMessage;
    }
}
