/*
 * Builds a vendor mesh command that sends the given mode as one byte with opcode 0xC9 on model
 * 0x7D0, waiting for reply opcode 0xCD.
 */
package com.tuya.smart.common;

public class LightModeSetOneAction extends VendorMeshCommand {
    private final static String TAG = "LightModeSetAction";
    private final static int OP_CODE = 0XC9;
    private final static int MODEL_ID = 0X7D0;
    private final static int BACK_CODE = 0XCD;

    private int mode;

    public LightModeSetOneAction(int mode) {
        // The cast keeps only the low 8 bits of mode, so 258 is sent as 2.
        super(0X07D00004, MODEL_ID, OP_CODE, BACK_CODE, new byte[]{(byte) mode});
        this.mode = mode;
    }

}
