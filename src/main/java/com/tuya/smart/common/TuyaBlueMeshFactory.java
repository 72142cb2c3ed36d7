/*
 * Supplies the mesh API objects, choosing between the classic Bluetooth mesh and SIG mesh
 * implementations. Devices, groups and configs are new objects on each call, while managers,
 * clients and the status listener come from the holder classes' getInstance, so all callers share
 * those. Two methods pick the mesh type from runtime state: a local group becomes SIG when the SIG
 * mesh manager knows the mesh id, and an OTA becomes SIG when the home device service reports the
 * device as SIG mesh.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshClient;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshConfig;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshDevice;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshOta;
import com.tuya.smart.android.blemesh.api.ITuyaSigMeshClient;
import com.tuya.smart.android.blemesh.builder.TuyaBlueMeshOtaBuilder;
import com.tuya.smart.sdk.api.bluemesh.IBlueMeshManager;
import com.tuya.smart.sdk.api.bluemesh.IMeshStatusListener;
import com.tuya.smart.sdk.api.bluemesh.ISigMeshManager;
import com.tuya.smart.sdk.bean.DeviceBean;

public class TuyaBlueMeshFactory implements MeshFactoryApi {

    @Override
    public ITuyaBlueMeshDevice createMeshDevice(String meshId) {
        return new BlueMeshDeviceImpl(meshId);
    }

    @Override
    public ITuyaBlueMeshDevice createSigMeshDevice(String meshId) {
        return new SigMeshDeviceImpl(meshId);
    }

    @Override
    public ITuyaBlueMeshGroup createMeshGroup(long groupId) {
        return new BlueMeshGroupImpl(groupId);
    }

    @Override
    public ITuyaBlueMeshGroup createSigMeshGroup(long groupId) {
        return new SigMeshGroupImpl(groupId);
    }

    @Override
    public ITuyaBlueMeshGroup createMeshGroupByLocalId(String localId, String meshId, String vendorId) {
        // Any mesh id not registered with the SIG manager, including an unknown one, yields the
        // classic local group.
        if (SigMeshManagerHolder.getInstance().getSigMeshBean(meshId) != null){
            return new SigMeshGroupLocal(localId, meshId, vendorId);
        }
        return new BlueMeshGroupLocal(localId, meshId, vendorId);
    }

    @Override
    public IBlueMeshManager getBlueMeshManager() {
        return BlueMeshManagerHolder.getInstance();
    }

    @Override
    public ISigMeshManager getSigMeshManager() {
        return SigMeshManagerHolder.getInstance();
    }

    @Override
    public void destroyBlueMeshManager() {
        // Calls onDestroy on the same shared classic manager instance that getBlueMeshManager
        // returns.
        BlueMeshManagerHolder.getInstance().onDestroy();
    }

    @Override
    public IMeshStatusListener getMeshStatusListener() {
        return MeshStatusListenerHolder.getInstance();
    }

    @Override
    public ITuyaBlueMeshClient getBlueMeshClient() {
        return BlueMeshClientHolder.getInstance();
    }

    @Override
    public ITuyaSigMeshClient getSigMeshClient() {
        return SigMeshClientHolder.getInstance();
    }

    @Override
    public ITuyaBlueMeshConfig createMeshConfig() {
        return new BlueMeshConfigImpl();
    }


    @Override
    public ITuyaBlueMeshOta createMeshOta(TuyaBlueMeshOtaBuilder builder) {
        // The device id from the builder is the only input used to choose the OTA implementation.
        String devId = builder.getDevId();
        ITuyaBlueMeshOta iTuyaOta = null;
        // If the device service is not registered, or the device is not found, the builder is
        // treated as a classic mesh OTA.
        if (PluginManager.getService(HomeDeviceService.class) != null) {
            DeviceBean deviceBean = PluginManager.getService(HomeDeviceService.class).getDataInstance().getDeviceBean(devId);
            if (deviceBean != null && deviceBean.isSigMesh()){
                iTuyaOta = new SigMeshOtaImpl(builder);
            }else {
                iTuyaOta = new BlueMeshOtaImpl(builder);
            }
        }else {
            iTuyaOta = new BlueMeshOtaImpl(builder);
        }
        return iTuyaOta;
    }
}
