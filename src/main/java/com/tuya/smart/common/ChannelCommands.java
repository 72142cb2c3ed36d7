/*
 * Builds the fixed commands written to the device: start (0x00) and stop (0x09) transfer, and the
 * per-block (0x06) and whole-transfer (0x08) check results, each carrying a status byte.
 */
package com.tuya.smart.common;

public class ChannelCommands {
    private ChannelCommands() {
    }

    public static byte[] startCommand() {
        //0x00  开启数据传输
        return new byte[]{0x00, 0x54, 0x59};
    }

    public static byte[] stopCommand(){
        //0x09 结束数据传输
        return new byte[]{0x09, 0x54, 0x59};
    }

    public static byte[] buildTransformStatus(int status) {
        //0x06 单个数据帧的校验结果
        return new byte[]{0x06, (byte) status};
    }

    public static byte[] buildTransferStatus(int status) {
        //0x08 全部数据的校验结果
        return new byte[]{0x08, (byte) status};
    }
}
