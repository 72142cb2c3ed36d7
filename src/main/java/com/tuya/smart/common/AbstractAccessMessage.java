/*
 * Base for messages built on a wrapped AccessMessage: it fixes the message type at 1, reads the
 * AID from that message, and leaves execute to subclasses.
 */
package com.tuya.smart.common;

import android.support.annotation.NonNull;

import com.tuya.sdk.sigmesh.bean.AccessMessage;

public abstract class AbstractAccessMessage extends MeshMessage {

    public AbstractAccessMessage(@NonNull AccessMessage message) {
        this.message = message;
    }

    @Override
    public final int getMessageType() {
        return 1;
    }

    @Override
    public final int getAid() {
        return message.getAid();
    }

    @Override
    public final byte[] getPayload() {
        return payload;
    }

    protected abstract void execute();

}
