/*
 * Decodes a status message with opcode 0xC3 that reports the mesh address, element count, product
 * key and version from fast provisioning. The constructor parses at once, so the getters return
 * decoded values right after construction. If the parameters are null or parsing throws, any field
 * not yet set keeps its default of zero or the empty key.
 */
package com.tuya.smart.common;

import android.support.annotation.NonNull;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tuya.sdk.sigmesh.bean.AccessMessage;

import java.nio.ByteBuffer;

public class FastSetAddressModelState extends ModelState {
    private static final String NAME = "FastSetAddressModelState";
    private static final int OPCODE = 0xC3;
    String productKey = "";
    private int meshAddress;
    private int elementCount;
    private int version;
    public FastSetAddressModelState(@NonNull AccessMessage message, int modelIdentifier) {
        super(message, modelIdentifier);
        parseParameters();
    }


    /** {@inheritDoc} */
    @Override
    public void parseParameters() {
        // Layout is a 2-byte little-endian address, a 1-byte element count, 8 key bytes and a
        // 2-byte big-endian version, 13 bytes in all. A shorter array makes ByteBuffer.get throw
        // BufferUnderflowException, which is caught below.
        try {
            byte[] parameters = getParameters();
            if (parameters != null) {
                byte[] mMeshAddress = new byte[2];
                byte[] key =new byte[8];
                byte[] versionByte=new byte[2];
                ByteBuffer mByteBuffer = ByteBuffer.wrap(parameters);
                mByteBuffer.get(mMeshAddress);
                 // Masking with 0xFF reads the count as unsigned, so 0xFF gives 255 rather than
                 // -1.
                 elementCount=   mByteBuffer.get()&0xFF;
                meshAddress = ByteUtils.readShortLittleEndian(mMeshAddress);
                mByteBuffer.get(key);
                mByteBuffer.get(versionByte);
                productKey=ByteUtils.bytesToString(key);
                version=ByteUtils.bytesToUnsignedShortBE(versionByte);

            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public int getOpcode() {
        return OPCODE;
    }

    /**
     * fast配网获取的地址
     *
     * @return the address sent in this status message
     */
    public int getMeshAddress() {
        return meshAddress;
    }

    /**
     * fast配网获取的产品Key
     *
     * @return the product key bytes sent in this status message
     */
    public byte[] getProductKeyBytes() {
        // The key is re-encoded from the decoded string, not returned as the raw received bytes.
        byte[] bytes = ByteUtils.stringToUtf8Bytes(productKey);
        return bytes;
    }
    /**
     * fast配网获取的元素数量
     *
     * @return the element count sent in this status message
     */
    public int getElementCount() {
        return elementCount;
    }
    /**
     * fast配网获取版本号
     *
     * @return the version sent in this status message
     */
    public int getVersion() {
        return version;
    }
}
