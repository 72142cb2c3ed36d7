/*
 * Builds a vendor mesh command that sends the given mode as one byte with opcode 0xCA on model
 * 0x7D0, waiting for reply opcode 0xCD.
 */
package com.tuya.smart.common;

public class LightModeSetTwoAction extends VendorMeshCommand {
    private final static String TAG = "LightModeSetAction";
    private final static int OP_CODE = 0XCA;
    private final static int MODEL_ID = 0X7D0;
    private final static int BACK_CODE = 0XCD;

    private int mode;

    public LightModeSetTwoAction(int mode) {
        // The cast keeps only the low 8 bits of mode, so 300 is sent as 44.
        super(0X07D00004, MODEL_ID, OP_CODE, BACK_CODE, new byte[]{(byte) mode});
        this.mode = mode;
    }
}
