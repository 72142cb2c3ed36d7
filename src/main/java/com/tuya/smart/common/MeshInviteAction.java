/*
 * Sends a short attention payload to the device at the given MAC as a write without response over
 * the mesh held by MeshSdkHolder, with the outcome going to the supplied callback.
 */
package com.tuya.smart.common;

import com.tuya.sdk.tuyamesh.bean.CommandBean;

public class MeshInviteAction extends MeshBaseAction {
    private MeshAction.ActionCallback action;
    private String mac;

    public MeshInviteAction(String mac, MeshAction.ActionCallback action) {
        this.mac = mac;
        this.action = action;
    }

    @Override
    public void execute() {
        byte[] attentionPDU = buildAttentionData();
        CommandBean mInviteCmd = createCommand(mac, attentionPDU, CommandBean.CommandType.WRITE_NO_RESPONSE);
        sendCommand(mInviteCmd, MeshSdkHolder.getInstance().getMesh(), action);
    }

    /**
     * The payload is always the same three bytes: 0x03, 0x00, then the timer value 5.
     */
    private byte[] buildAttentionData() {
        int attentionTimer = 5;
        byte[] attentionData = new byte[3];
        attentionData[0] = 0X03;
        attentionData[1] = 0X00;
        attentionData[2] = (byte) attentionTimer;
        return attentionData;
    }
}
