/*
 * Exposes SigMeshApi through one eagerly created shared instance that forwards every call,
 * including the mesh id and name getters, to a single SigMeshScanner it owns, so scanning,
 * stopping, disconnecting, releasing and status all act on the same scanner state.
 */
package com.tuya.smart.common;

import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.sdk.bean.SigMeshBean;

public final class SigMeshManager implements SigMeshApi {
    private static final SigMeshManager INSTANCE = new SigMeshManager();
    private final SigMeshScanner scanner = new SigMeshScanner();

    /**
     * Package-private, so only code in this package can reach the shared instance.
     */
    static SigMeshManager getInstance() {
        return INSTANCE;
    }

    /**
     * Private so that INSTANCE stays the only manager and scanner.
     */
    private SigMeshManager() {
    }

    @Override
    public void startScan(SigMeshBean sigMeshBean, SigMeshCallback callback) {
        scanner.startScan(sigMeshBean, callback);
    }

    @Override
    public void startScanWithTimeout(SigMeshBean sigMeshBean, long scanTimeout, SigMeshCallback callback) {
        scanner.startScanWithTimeout(sigMeshBean, scanTimeout, callback);
    }

    @Override
    public void stopScan() {
        scanner.stopScan();
    }

    @Override
    public void disconnect() {
        scanner.disconnect();
    }

    @Override
    public void release() {
        scanner.release();
    }

    @Override
    public MeshClientStatusEnum getStatus() {
        return scanner.getStatus();
    }

    public String getMeshId() {
        return scanner.getMeshId();
    }

    public String getMeshName() {
        return scanner.getMeshName();
    }

    /**
     * Receiver passed to the scan calls for found devices and for error code and message pairs.
     */
    public interface SigMeshCallback {

        void onDeviceFound(TuyaSigMeshBean bean);

        void onError(String code, String error);

    }

}
