/*
 * Decides whether a device counts as locally online (checkOnline) and whether it is usable
 * (isDeviceAvailable) by branching on its connection kind: BLE mesh, Zigbee, infrared or 433
 * sub-device, plain Bluetooth, other mesh members, and the rest. Answers come from plugins fetched
 * through PluginManager, or from the device that PluginProviderHolder finds by the same meshId. A
 * plugin or device that cannot be found yields offline rather than an exception. One eagerly built
 * instance is shared through getInstance.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.interior.enums.ActiveEnum;
import com.tuya.smart.sdk.bean.DeviceBean;

public class DeviceStatusChecker implements ServiceRegistry {

    private static final String TAG = "TuyaDeviceOperate";

    /**
     * Created at class load, and the private constructor keeps it the only instance.
     */
    private static final DeviceStatusChecker INSTANCE = new DeviceStatusChecker();

    private DeviceStatusChecker() {

    }

    public static ServiceRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Branch order matters: a non-SIG-mesh-wifi BLE mesh device is tested first, so it never
     * reaches the later meshId branch. Where localOnline is read it is unboxed, so it must not be
     * null there.
     */
    @Override
    public Boolean checkOnline(DeviceBean deviceBean, Boolean localOnline) {
        if (deviceBean.isBleMesh() && !deviceBean.isSigMeshWifi()) {
            MeshFactoryApi meshService = PluginManager.getPlugin(MeshFactoryApi.class);
            return meshService != null && meshService.getMeshManager().getMeshDeviceLocalStatus(deviceBean.getMeshId(), deviceBean.getNodeId());
        } else if (deviceBean.isZigBeeSubDev()) {
            // The caller's flag can only veto; when true, the device sharing this meshId must
            // itself be locally online.
            if (!localOnline) {
                return false;
            }
            DeviceBean meshDevice = PluginProviderHolder.getInstance().findDeviceByMeshId(deviceBean.getMeshId());
            return meshDevice != null && meshDevice.getIsLocalOnline();
        } else if (deviceBean.isInfraredSubDev() || deviceBean.is433SubDev()) {
            if (!localOnline) {
                return false;
            }
            DeviceBean meshDevice = PluginProviderHolder.getInstance().findDeviceByMeshId(deviceBean.getMeshId());
            return meshDevice != null && meshDevice.getIsLocalOnline();
        } else if (deviceBean.isBluetooth() && (deviceBean.getProductBean() != null) && (!deviceBean.getProductBean().hasWifi())) {
            return isBleLocalOnline(deviceBean);
        } else if (!TextUtils.isEmpty(deviceBean.getMeshId()) && !deviceBean.isSigMeshWifi()) {
            if (!localOnline) {
                return false;
            }
            DeviceBean meshDevice = PluginProviderHolder.getInstance().findDeviceByMeshId(deviceBean.getMeshId());
            return meshDevice != null && meshDevice.getIsLocalOnline();
        } else {
            // Without a matching gateway bean the answer is false; otherwise it is online only
            // when its active field equals ACTIVED's type.
            HgwService hgwService = PluginManager.getPlugin(HgwService.class);
            HgwBean hgwBean = null;
            if (hgwService != null) {
                hgwBean = hgwService.getHgwManager().getHgwBean(deviceBean.getDevId());
            }
            return hgwBean != null && ActiveEnum.ACTIVED.getType() == hgwBean.getActive();
        }
    }

    /**
     * Virtual devices are always available, and a locally online device is too unless it is
     * blue-mesh-wifi. Some paths fall through to true at the end, e.g. a BLE mesh device with the
     * wifi bit but not BLE-mesh-wifi, or a plain device with localOnline true and no meshId.
     */
    @Override
    public boolean isDeviceAvailable(DeviceBean deviceBean, Boolean localOnline) {
        boolean isAvailable = true;
        if (deviceBean.isVirtual()) {
            return isAvailable;
        }
        if (deviceBean.getIsLocalOnline() && !deviceBean.isBlueMeshWifi()) {
            return true;
        }
        if (deviceBean.isZigBeeWifi()) {
            return deviceBean.isCloudOnline();
        } else if (deviceBean.isBleMesh()) {
            if (deviceBean.isBleMeshWifi()) {
                return deviceBean.isCloudOnline();
            } else if (!hasWifiAttribute(deviceBean)) {
                return isMeshCloudOnline(deviceBean);
            }
        } else if (deviceBean.isBluetooth()) {
            if ((deviceBean.getProductBean() != null) && (deviceBean.getProductBean().hasWifi())) {
                // With wifi, the caller's local flag alone is enough; otherwise BLE reachability
                // or parent cloud status decides.
                return localOnline || isBleLocalOrCloudOnline(deviceBean);
            } else {
                return isBleLocalOrCloudOnline(deviceBean);
            }
        } else {
            if (!localOnline) {
                return false;
            } else if (deviceBean.isZigBeeSubDev() || deviceBean.is433SubDev()) {
                // Unlike checkOnline, this uses the mesh device's overall online flag, not its
                // local one.
                DeviceBean meshDevice = PluginProviderHolder.getInstance().findDeviceByMeshId(deviceBean.getMeshId());
                return meshDevice != null && meshDevice.getIsOnline();
            } else if (deviceBean.isInfraredSubDev()) {
                DeviceBean meshDevice = PluginProviderHolder.getInstance().findDeviceByMeshId(deviceBean.getMeshId());
                return meshDevice != null && meshDevice.getIsOnline();
            } else if (!TextUtils.isEmpty(deviceBean.getMeshId())) {
                DeviceBean meshDevice = PluginProviderHolder.getInstance().findDeviceByMeshId(deviceBean.getMeshId());
                return meshDevice != null && meshDevice.getIsOnline();
            }
        }

        return isAvailable;
    }

    @Override
    public boolean isMeshCloudOnline(DeviceBean data) {
        MeshFactoryApi meshService = PluginManager.getPlugin(MeshFactoryApi.class);
        // Keyed by meshId plus devId, whereas the local-status query uses nodeId.
        return meshService != null && meshService.getMeshManager().getMeshDeviceCloudStatus(data.getMeshId(), data.getDevId());
    }

    private boolean isBleLocalOrCloudOnline(DeviceBean data) {
        BleFactory plugin = PluginManager.getPlugin(BleFactory.class);
        // If the BLE plugin is missing or reports offline, the parent check still runs.
        return (plugin != null && plugin.getBleApi().isBleLocalOnline(data.getDevId())) || isParentCloudOnline(data);
    }

    private boolean isBleLocalOnline(DeviceBean data) {
        BleFactory plugin = PluginManager.getPlugin(BleFactory.class);
        return (plugin != null && plugin.getBleApi().isBleLocalOnline(data.getDevId()));
    }

    private boolean isParentCloudOnline(DeviceBean nodeBean) {
        boolean resultStatus = false;
        // Requires a non-empty parentId; e.g. parent cloud online but node not gives false.
        if (nodeBean != null && !TextUtils.isEmpty(nodeBean.getParentId())) {

            HomeDeviceService deviceService = PluginManager.getPlugin(HomeDeviceService.class);
            if (deviceService != null) {
                DeviceBean meshBean = deviceService.getDeviceManager().getDeviceBean(nodeBean.getParentId());
                if (meshBean != null) {
                    //网关云在线，并且子设备在线
                    if (meshBean.isCloudOnline() && nodeBean.isCloudOnline()) {
                        resultStatus = true;
                    }
                }
            }

        }
        return resultStatus;

    }

    private boolean hasWifiAttribute(DeviceBean data) {
        boolean result = false;
        if (data.getProductBean() != null) {
            long attribute = data.getProductBean().getAttribute();
            // Tests bit 0x1000 of the product attribute: 0x1001 gives true, 0x0FFF gives false,
            // and a missing product bean gives false.
            result = (attribute & 0x1000L) != 0;
        }
        return result;
    }

}
