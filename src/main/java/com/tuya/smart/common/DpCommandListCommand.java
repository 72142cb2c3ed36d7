/*
 * Builds a DP command from a list of DpCommandBean entries, using opcode 0xca both in the base
 * constructor and in getDpOpCode.
 */
package com.tuya.smart.common;

import com.tuya.sdk.sigmesh.bean.DpCommandBean;

import java.util.List;

public class DpCommandListCommand extends DpCommandBase {
    protected static int opCode = 0xca;

    public DpCommandListCommand(List<DpCommandBean> list) {
        super(list, opCode);
    }

    @Override
    protected int getDpOpCode() {
        return opCode;
    }
}
