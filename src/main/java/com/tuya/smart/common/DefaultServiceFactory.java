/*
 * Backs HomeDeviceService by sending each request to one of two kinds of source. Methods named
 * new…, plus getGroup, getWifiGroup and getZigbeeGroup, construct a fresh object per call, while
 * most other getters return what a holder's getInstance yields. Devices are looked up in
 * DeviceCache by id instead. initialize and destroy both work through the device list manager
 * holder that getDeviceListManager also uses. buildServiceNotification is the one method with
 * logic of its own.
 */
package com.tuya.smart.common;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import com.tuya.smart.android.base.TuyaSmartSdk;
import com.tuya.smart.android.common.utils.NotificationHelper;
import com.tuya.smart.android.common.utils.TuyaUtil;
import com.tuya.smart.android.device.api.ITuyaDeviceMultiControl;
import com.tuya.smart.android.mqtt.ITuyaMqttChannel;
import com.tuya.smart.home.sdk.api.IDevModel;
import com.tuya.smart.home.sdk.api.ITuyaHomeDataManager;
import com.tuya.smart.home.sdk.api.ITuyaHomeSpeech;
import com.tuya.smart.home.sdk.api.ITuyaServer;
import com.tuya.smart.home.sdk.callback.ITuyaSingleTransfer;
import com.tuya.smart.home.sdk.callback.ITuyaVoiceTransfer;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.ITuyaDeviceListManager;
import com.tuya.smart.sdk.api.ITuyaGateway;
import com.tuya.smart.sdk.api.ITuyaGroup;
import com.tuya.smart.sdk.api.ITuyaOta;
import com.tuya.smart.sdk.api.ITuyaSmartRequest;
import com.tuya.smart.sdk.api.ITuyaSmartTimer;
import com.tuya.smart.sdk.api.ITuyaTimer;
import com.tuya.smart.sdk.api.ITuyaWifiGroup;
import com.tuya.smart.sdk.api.ITuyaZigbeeGroup;

/**
 *  普通服务工厂, 为 {@link HomeDeviceService} 提供服务支持
 */

public class DefaultServiceFactory implements HomeDeviceService {
    @Override
    public ITuyaDevice getDevice(String devId) {
        // Looks the device up by id in DeviceCache rather than constructing it; newDevice is the
        // path that builds a fresh DeviceImpl.
        return DeviceCache.getDevice(devId);
    }

    @Override
    public ITuyaDevice newDevice(String devId) {
        return new DeviceImpl(devId);
    }

    @Override
    public ITuyaGroup getGroup(long groupId) {
        // Despite the get prefix, a new GroupImpl is built on every call, so two calls with the
        // same id give distinct objects.
        return new GroupImpl(groupId);
    }

    @Override
    public ITuyaWifiGroup getWifiGroup(long groupId) {
        // The id goes into a newly built WifiGroupManager, while newWifiGroup uses the no-argument
        // constructor; the Zigbee pair below follows the same pattern.
        return new WifiGroupManager(groupId);
    }

    @Override
    public ITuyaWifiGroup newWifiGroup() {
        return new WifiGroupManager();
    }

    @Override
    public ITuyaZigbeeGroup getZigbeeGroup(long groupId) {
        return new ZigbeeGroupImpl(groupId);
    }

    @Override
    public ITuyaZigbeeGroup newZigbeeGroup() {
        return new ZigbeeGroupImpl();
    }

    @Override
    public ServiceRegistry getServiceRegistry() {
        return DeviceStatusChecker.getInstance();
    }

    @Override
    public void initialize() {
        //初始化设备列表管理器
        DeviceListManagerHolder.getInstance();
    }

    @Override
    public void destroy() {
        // Reaches the device list manager through the same holder as initialize and
        // getDeviceListManager, and calls onDestroy on it.
        DeviceListManagerHolder.getInstance().onDestroy();
    }

    @Override
    public IDevModel newDevModel(Context ctx, String devId) {
        return new DevModelImpl(ctx, devId);
    }

    @Override
    public ITuyaOta newOta(String devId) {
        // Both OTA factories pass the application object from TuyaSdk; the mesh variant also
        // carries the mesh id and node id.
        return new OtaImpl(TuyaSdk.getApplication(),devId);
    }

    @Override
    public ITuyaOta newMeshOta(String meshId, String devId, String nodeId) {
        return new OtaImpl(TuyaSdk.getApplication(),meshId,devId,nodeId);
    }

    @Override
    public ITuyaTimer getTimer() {
        return TimerHolder.getInstance();
    }

    @Override
    public ITuyaSmartTimer getSmartTimer() {
        return SmartTimerHolder.getInstance();
    }

    @Override
    public ITuyaSingleTransfer getSingleTransfer() {
        return SingleTransferHolder.getInstance();
    }

    @Override
    public ITuyaGateway newGateway(String devId) {
        return new GatewayImpl(devId);
    }

    @Override
    public ITuyaServer getServer() {
        return ServerHolder.getInstance();
    }

    @Override
    public ITuyaSmartRequest getSmartRequest() {
        return SmartRequestHolder.getInstance();
    }

    @Override
    public ITuyaHomeDataManager getHomeDataManager() {
        return HomeDataManagerHolder.getInstance();
    }

    @Override
    public ITuyaHomeSpeech getHomeSpeech() {
        return HomeSpeechHolder.getInstance();
    }

    @Override
    public ITuyaVoiceTransfer getVoiceTransfer() {
        return VoiceTransferHolder.getInstance();
    }

    @Override
    public PluginProvider getPluginProvider() {
        return PluginProviderHolder.getInstance();
    }

    @Override
    public PluginHelper newPluginHelper() {
        return new PluginHelperImpl();
    }

    @Override
    public ITuyaDeviceListManager getDeviceListManager() {
        return DeviceListManagerHolder.getInstance();
    }

    @Override
    public Notification buildServiceNotification() {
        // Stays null below API level 23 and is returned as null, so callers must cope with getting
        // no notification.
        Notification serviceNotification = null;
        if (Build.VERSION.SDK_INT >= 23) {
            NotificationHelper.Builder builder = new NotificationHelper.Builder(TuyaSmartSdk.getApplication());
            // Posts on the "service" channel, with the platform default app icon and built-in
            // title and text passed as fallback values next to the resource keys. For an app named
            // "Demo", the fallback title is "Demo is running" and the fallback text is just
            // "Demo".
            builder.setChannelId("service")
                    .setSmallIconRes(TuyaUtil.getDrawableResId(TuyaSmartSdk.getApplication(), "ic_launcher", android.R.drawable.sym_def_app_icon))
                    .setAutoCancel(false)
                    .setTitle(TuyaUtil.getString(TuyaSmartSdk.getApplication(), "service_running_tips_title", TuyaUtil.getApplicationName(TuyaSmartSdk.getApplication()) + " is running"))
                    .setText(TuyaUtil.getString(TuyaSmartSdk.getApplication(), "service_running_tips_content", TuyaUtil.getApplicationName(TuyaSmartSdk.getApplication())));
            serviceNotification = builder.build();
        }
        return serviceNotification;
    }

    @Override
    public AuxProvider newAuxProvider() {
        return new AuxProviderImpl();
    }

    @Override
    public ITuyaMqttChannel getMqttChannel() {
        return MqttChannelHolder.getInstance();
    }

    @Override
    public ITuyaDeviceMultiControl getMultiControl() {

        // Like the other holder-backed getters, this returns the holder's instance instead of
        // constructing one per call.
        return MultiControlHolder.getInstance();
    }
}
