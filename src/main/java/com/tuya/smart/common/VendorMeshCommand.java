/*
 * Carries a vendor-model mesh command: model, company, opcode, reply code and a byte payload. send
 * stores the device, the key bytes, the transport and the callback on the MeshMessage base. It
 * then calls buildParams to derive the key and get the payload, passes everything to the
 * transport, keeps the returned message and dispatches it.
 */
package com.tuya.smart.common;

import android.support.annotation.NonNull;

public class VendorMeshCommand extends MeshMessage {

    private final static String TAG = VendorMeshCommand.class.getSimpleName();
    /**
     * Kept only for getModelId. send does not use it.
     */
    private final int modelId;
    private final int companyIdentifier;
    private final int opCode;
    /**
     * Only read through getBackCode.
     */
    private final int backCode;
    /**
     * The parameter(s) for this command.
     */
    private byte[] params;

    private final static int byteLength = 4;

    /**
     * The array is kept by reference, not copied, so a later change to the caller's array changes
     * what is sent.
     */
    public VendorMeshCommand(int modelId, int companyIdentifier, int opCode, int backCode, @NonNull byte[] params) {
        this.modelId = modelId;
        this.companyIdentifier = companyIdentifier;
        this.opCode = opCode;
        this.backCode = backCode;
        // Subclasses pass null here and supply their payload by overriding buildParams.
        this.params = params;
    }

    /**
     * Returns the opcode for this message
     */
    @Override
    public int getOpCode() {
        return opCode;
    }

    @Override
    public int getBackCode() {
        return backCode;
    }

    @Override
    public byte[] buildParams() {
        // This relies on appKeyBytes, which send assigns before calling buildParams.
        derivedKey = MeshCryptoUtils.deriveKey(appKeyBytes);
        // The field is returned as it is, and subclasses that override buildParams return their
        // own payload instead.
        return params;
    }

    /**
     * Sends this command to the mesh network.
     */
    @Override
    public void send(String deviceMac, String appKey, MeshTransport meshTransport, byte[] src, byte[] dst, MeshAction.ActionCallback callback) {
        this.deviceMac = deviceMac;
        // This must come before buildParams, which derives derivedKey from these bytes.
        this.appKeyBytes = ByteArrayUtils.hexToBytes(appKey);
        this.transport = meshTransport;
        this.actionCallback = callback;
        // This local shadows the field and holds whatever buildParams returned, which is what gets
        // sent.
        byte[] params = buildParams();

        // derivedKey is read only after buildParams has refreshed it for this appKey.
        sentMessage = transport.send(companyIdentifier, src, dst, appKeyBytes, networkKey, derivedKey, ivIndex,
                getOpCode(), params);
        // Runs only after sentMessage holds the transport's result for this send.
        dispatchSend();
    }

    /**
     * Final, so subclasses cannot change the company id that send passes.
     */
    public final int getCompanyIdentifier() {
        return companyIdentifier;
    }

    public int getModelId() {
        return modelId;
    }
}
