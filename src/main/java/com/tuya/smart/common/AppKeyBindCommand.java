/*
 * Builds the parameter payload for a mesh command that carries an app key together with its
 * network key index. The base MeshCommand takes the target mac, transport and callback, and this
 * class supplies the params, a fixed opcode and no flags.
 */
package com.tuya.smart.common;

import com.tuya.sdk.sigmesh.bean.NetworkKey;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AppKeyBindCommand extends MeshCommand {

    private static final int FLAGS_NONE = 0;
    private NetworkKey networkKey;
    private AppKey appKey;

    public AppKeyBindCommand(String mac, NetworkKey networkKey, AppKey appKey,
                             MeshTransport meshTransport, MeshAction.ActionCallback callback) {
        super(mac, callback, meshTransport);
        this.networkKey = networkKey;
        this.appKey = appKey;
    }

    @Override
    public byte[] getParams() {

        byte[] netBytes = ByteArrayUtils.intToBytes(networkKey.getKeyIndex());
        byte[] appBytes = ByteArrayUtils.intToBytes(appKey.getKeyIndex());

        // Network and app key indexes packed into three bytes, followed by the app key itself
        ByteBuffer buffer = ByteBuffer.allocate(19).order(ByteOrder.BIG_ENDIAN);
        buffer.put(netBytes[1]);
        // The second byte holds the low nibble of netBytes[0] in its low four bits and appBytes[1]
        // in its high four; the cast cuts the int result back to one byte.
        buffer.put((byte) (appBytes[1] << 4 | netBytes[0] & 0xf));
        buffer.put((byte) (appBytes[0] << 4 | appBytes[1] >> 4));
        // The key fills the remaining 16 bytes; a shorter key leaves trailing zeros, and a longer
        // one makes put throw BufferOverflowException.
        buffer.put(appKey.getKey());
        return buffer.array();
    }

    @Override
    public int getOpcode() {
        return 32771;
    }

    @Override
    public int getFlags() {
        return FLAGS_NONE;
    }
}
