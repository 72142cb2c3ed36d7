/*
 * Base for control messages, which report message type 0 and AID 0 and leave execute to
 * subclasses.
 */
package com.tuya.smart.common;

abstract class AbstractControlMessage extends MeshMessage {

    abstract void execute();

    @Override
    public final int getMessageType() {
        return 0;
    }

    @Override
    public final int getAid() {
        return 0;
    }

    @Override
    public final byte[] getPayload() {
        return payload;
    }
}
