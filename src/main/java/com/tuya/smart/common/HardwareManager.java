/*
 * Serves as a singleton front end to the local device layer. Outgoing commands are built into
 * request objects, encoded, and handed to DeviceManager. Incoming frames, discovery results,
 * online changes and config changes arrive through the callback interfaces this instance registers
 * with DeviceManager, and are decoded and routed to the app's listeners. init must run before
 * events flow, and disconnect releases DeviceManager and drops the listeners. Commands sent
 * through the two command methods and each non-heartbeat received frame are also reported to an
 * optional LogService plugin.
 */
package com.tuya.smart.common;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.tuya.sdk.hardware.bean.HResponse;
import com.tuya.sdk.hardware.enums.FrameTypeEnum;
import com.tuya.sdk.hardwareprotocol.bean.HDpResponse;
import com.tuya.sdk.hardwareprotocol.bean.HRequest;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.TuyaUtil;
import com.tuya.smart.android.device.TuyaNetworkApi;
import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITemporaryCallBack;
import com.tuya.smart.sdk.constant.ServiceNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implements DeviceManager's callback interfaces itself, so one registered instance receives
 * frame, update, config, lifecycle and discovery events and turns them into calls on the public
 * listeners.
 */
public class HardwareManager implements
    FindCallback,
    DevUpdateCallback,
    DevResponseCallback,
    ConfigCallback,
    LifecycleCallback,
    HardwareApi {

    private static final String TAG = "TuyaHardwareManager";
    /**
     * Holds a single listener, so each setLocalOnlineListener call replaces the previous one;
     * release does not clear this field.
     */
    private LocalOnlineStatusListener localOnlineListener;
    /**
     * Stops registerCallbacks from adding this instance to DeviceManager a second time on repeated
     * init calls; release resets it so a later init registers again.
     */
    private volatile boolean isInitialized = false;
    private DevResponseListener devResponseListener;
    private RawResponseListener rawResponseListener;
    /**
     * Id of the main hardware log stream; sendLog compares against it to pick the extended report
     * call.
     */
    public static final String LOG_ID = "567a5a39550a619d0014fbc862d93f74";
    /**
     * Fair read-write lock for findListeners: add, remove and clear take the write lock, and
     * onFind iterates under the read lock so a dispatch never overlaps a change to the list.
     */
    private ReentrantReadWriteLock findLock = new ReentrantReadWriteLock(true);
    private List<DevFindListener> findListeners = new ArrayList<>();
    private List<DevConfigListener> configListeners = new ArrayList<>();
    private ReentrantReadWriteLock configLock = new ReentrantReadWriteLock(true);

    private HardwareManager() {
    }

    static class SingletonHolder {
        private static final HardwareManager INSTANCE = new HardwareManager();

        private SingletonHolder() {
        }
    }

    /**
     * Holder-class idiom: the instance is created on first call, and JVM class initialisation
     * makes that thread-safe. Callers get only the HardwareApi view.
     */
    public static HardwareApi getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void sendLocalCommand(ControlBean controlBean, IResultCallback callback) {
        ControlRequestBuilder builder
            = new ControlRequestBuilder().setGwId(controlBean.getGwId()).setDevId(controlBean.getDevId())
            .setType(controlBean.getType()).setCmd(controlBean.getCmd()).setLocalKey(controlBean.getLocalKey())
            .setVersion(controlBean.getVersion()).setDps(controlBean.getDps()).setCid(controlBean.getCid())
            .setExtra(controlBean.getExtra());

        ControlRequest controlRequest = builder.build();
        controlRequest.send(new RequestCallback<HRequest>() {
            @Override
            public void onError(String code, String error) {
                if (callback != null) {
                    callback.onError(code, error);
                }
            }

            @Override
            public void onSuccess(HRequest hRequest) {
                // Builds the payload string only when debug logging is on.
                if (L.getLogStatus()) {
                    L.d(TAG, new String(hRequest.getData()));
                }
                L.i(TAG, "local control send");
                // Passes the caller's callback on, so it hears the result of the actual transmit
                // rather than of encoding; the callback may be null.
                sendLocalControl(controlBean.getDevId(), controlBean.getType(), hRequest.getData(), callback);
                sendLog(controlBean.getDevId(), controlBean.getType(), controlBean.getVersion());
            }
        });
    }

    @Override
    @Deprecated
    public void sendNormalCommand(NormalControlBean builder, IResultCallback callback) {
        // WriteMapNullValue keeps keys whose value is null, so a dps map {1=null} serialises as
        // {"1":null} instead of {}.
        String data = JSONObject.toJSONString(builder.getData(), SerializerFeature.WriteMapNullValue);
        L.d(TAG, data);
        byte[] finalData;
        // Checked in this order: a version accepted by the 3.4 check sends plain bytes; otherwise
        // a version accepted by the 3.3 check is encrypted with the device local key; any other
        // version sends plain bytes too.
        if (TuyaUtil.checkHgwVersion(builder.getVersion(), 3.4f)) {
            finalData = data.getBytes();
        } else if (TuyaUtil.checkHgwVersion(builder.getVersion(), 3.3f)) {
            finalData = TuyaNetworkApi.encryptAesData(data, builder.getLocalKey());
        } else {
            finalData = data.getBytes();
        }
        NormalRequest request
            = new NormalRequestBuilder().setData(finalData).setDevId(builder.getDevId())
            .setType(builder.getType()).build();

        request.send(new RequestCallback<HRequest>() {
            @Override
            public void onError(String code, String error) {
                L.w(TAG, "local normal control error " + code + ":" + error);
                if (callback != null) {
                    callback.onError(code, error);
                }

            }

            @Override
            public void onSuccess(HRequest hRequest) {
                L.i(TAG, "local control normal send");
                sendLocalControl(builder.getDevId(), builder.getType(), hRequest.getData(), callback);
                sendLog(builder.getDevId(), builder.getType(), builder.getVersion());
            }
        });
    }

    @Override
    public void init(Context context) {
        initSdk(context);
    }

    /**
     * Starts the foreground notification, then initialises DeviceManager, and only then subscribes
     * this instance to its events.
     */
    private void initSdk(Context context) {
        ForegroundNotifier.getInstance().start(
            ServiceNotification.getInstance().getNotificationId(),
            ServiceNotification.getInstance().getNotification()
        );

        DeviceManager.getInstance().init(context);
        registerCallbacks();
    }

    /**
     * Adds all five callbacks. release later removes only the response, update and lifecycle
     * callbacks, and leaves the config and find registrations in place.
     */
    private void registerCallbacks() {
        if (!isInitialized) {
            DeviceManager.getInstance().addDevResponseCallback(this);
            DeviceManager.getInstance().addConfigCallback(this);
            DeviceManager.getInstance().addDevUpdateCallback(this);
            DeviceManager.getInstance().addLifecycleCallback(this);
            DeviceManager.getInstance().addFindCallback(this);
            isInitialized = true;
        }
    }

    @Override
    public void sendLocalControl(String devId, int type, byte[] data, final IResultCallback iTransferResultCallback) {
        DeviceManager.getInstance().sendLocalControl(devId, type, data, new LocalControlCallback() {
            @Override
            public void onError(String code, String error) {
                L.w(TAG, "local control error " + code + ":" + error);
                if (iTransferResultCallback != null) {
                    iTransferResultCallback.onError(code, error);
                }
            }

            @Override
            public void onSuccess() {
                L.i(TAG, "local control success");
                if (iTransferResultCallback != null) {
                    iTransferResultCallback.onSuccess();
                }
            }
        });

    }

    @Override
    public void removeLocalDevice(String str) {
        // A null or empty id is logged and ignored rather than passed to DeviceManager.
        if (TextUtils.isEmpty(str)) {
            L.e(TAG, "devId: ==null");
        } else {
            DeviceManager.getInstance().removeDevice(str);
        }
    }

    @Override
    public HgwBean getDevice(String str) {
        // Reads from GatewayManager's cache, whereas getAllDevices reads from DeviceManager, so a
        // device can appear in one source and not the other.
        return GatewayManager.getInstance().getDevice(str);
    }

    @Override
    public List<HgwBean> getAllDevices() {
        return DeviceManager.getInstance().getAllDevices();
    }

    @Override
    public void addDevice(HgwBean bean) {
        DeviceManager.getInstance().addDevice(bean);
    }

    @Override
    public void updateDeviceKey(HgwBean dev, String str) {
        DeviceManager.getInstance().updateDeviceKey(dev, str);
    }

    @Override
    public void removeGateway(String gwId) {
        DeviceManager.getInstance().removeGateway(gwId);
    }

    @Override
    public void setDevResponseListener(DevResponseListener iDevResponseListener) {
        // Holds a single listener: a second call replaces the first, and passing null turns off
        // STATUS and DP query dispatch.
        this.devResponseListener = iDevResponseListener;
    }

    @Override
    public void setLocalOnlineListener(LocalOnlineStatusListener localOnlineListener) {
        this.localOnlineListener = localOnlineListener;
    }

    @Override
    public void setRawResponseListener(RawResponseListener listener) {
        this.rawResponseListener = listener;
    }

    @Override
    public void addFindListener(DevFindListener listener) {
        // Null and already-registered listeners are ignored; the contains check runs before the
        // write lock is taken.
        if (listener != null && !findListeners.contains(listener)) {
            try {
                findLock.writeLock().lock();
                findListeners.add(listener);
            } finally {
                findLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void removeFindListener(DevFindListener listener) {
        // Removal only takes the lock when the listener is currently present.
        if (listener != null && findListeners.contains(listener)) {
            try {
                findLock.writeLock().lock();
                findListeners.remove(listener);
            } finally {
                findLock.writeLock().unlock();
            }
        }
    }

    /**
     * Decodes a STATUS frame and routes its data points to devResponseListener; nothing happens
     * when no listener is set.
     */
    private void handleStatus(HResponse hResponse) {
        if (devResponseListener != null) {
            // Copied into a local so the filter and processor callbacks below keep using this same
            // listener even if the field is replaced or cleared later.
            DevResponseListener listener = devResponseListener;
            // A nonzero frame code is reported as error "11005" without decoding the payload.
            if (hResponse.getCode() != 0) {
                // receiving dp response returning error
                listener.onError(hResponse.getDevId(), "11005", "hResponse return code != 0");
            } else {
                // The processor decodes the binary payload using the frame's protocol version and
                // the local key the listener supplies. The filter forwards both overloads to the
                // listener, so the app decides which dp ids pass.
                final DpResponseProcessor processor = new DpResponseProcessorBuilder().setData(hResponse.getDataBinary())
                    .setDevId(hResponse.getDevId()).setVersion(hResponse.getVersion())
                    .setLocalKey(listener.getLocalKey(hResponse.getDevId()))
                    .setFilter(new DpFilter() {
                        @Override
                        public boolean filter(String devId, int dpId, int mode) {
                            return listener.filter(devId, dpId, mode);
                        }

                        @Override
                        public boolean filter(String devId, int dpId) {
                            return listener.filter(devId, dpId);
                        }
                    })
                    .build();
                processor.process(new DpResponseCallback() {
                    @Override
                    public void onDpResponse(HDpResponse hDpResponse) {
                        // Routing: ctype 2 is an MB sub device keyed by mbid, and it is dropped if
                        // mbid is empty. Otherwise a non-empty cid that differs from the frame's
                        // devId marks a common sub device; for example, devId "g1" with cid "s7"
                        // and ctype 1 calls onSubDpUpdate("g1", "s7", 1, dps, t). Anything else,
                        // including an empty cid or a cid equal to devId, is a plain dp update for
                        // devId.
                        if (hDpResponse.getCtype() == 2) {
                            // MB sub device
                            String mbId = hDpResponse.getMbid();
                            if (!TextUtils.isEmpty(mbId)) {
                                listener.onMbDpUpdate(hResponse.getDevId(), mbId, hDpResponse.getDps());
                            }
                        } else if (!TextUtils.equals(hDpResponse.getCid(), hResponse.getDevId())
                            && !TextUtils.isEmpty(hDpResponse.getCid())) {
                            //common sub device
                            listener.onSubDpUpdate(hResponse.getDevId(), hDpResponse.getCid(), hDpResponse.getCtype(),
                                hDpResponse.getDps(), hDpResponse.getT());
                        } else {
                            listener.onDpUpdate(hResponse.getDevId(), hDpResponse.getDps(), hDpResponse.getT());
                        }
                    }

                    @Override
                    public void onProtocolData(String devId, int protocol, JSONObject data) {
                        // Protocol payloads pass through with the devId the processor supplies.
                        listener.onProtocolData(devId, protocol, data);
                    }

                    @Override
                    public void onError(String code, String error) {
                        listener.onError(hResponse.getDevId(), code, error);
                    }
                });
            }
        }
    }

    @Override
    public void connect(Context context) {
        DeviceManager.getInstance().init(context);
    }

    @Override
    public void cacheDevice(String gwId, HgwBean hgwBean) {
        GatewayManager.getInstance().cacheDevice(gwId, hgwBean);
    }

    @Override
    public void removeCachedDevice(String str) {
        GatewayManager.getInstance().removeCachedDevice(str);
    }

    @Override
    public void addConfigListener(DevConfigListener iDevConfigListener) {
        // Same rules as addFindListener, guarded by configLock.
        if (iDevConfigListener != null && !configListeners.contains(iDevConfigListener)) {
            try {
                configLock.writeLock().lock();
                configListeners.add(iDevConfigListener);
            } finally {
                configLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void removeConfigListener(DevConfigListener iDevConfigListener) {
        if (iDevConfigListener != null && configListeners.contains(iDevConfigListener)) {
            try {
                configLock.writeLock().lock();
                configListeners.remove(iDevConfigListener);
            } finally {
                configLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void initDevices(Context context) {
        DeviceManager.getInstance().initDevices(context);
    }

    @Override
    public void disconnect(Context context) {
        release(context);
    }

    /**
     * Order: the gateway cache is cleared, DeviceManager is released, three callbacks are
     * unregistered and the flag is reset. Then both listener lists are cleared under their write
     * locks, and the response and raw listeners are nulled.
     */
    private void release(Context context) {
        GatewayManager.getInstance().clearCache();
        DeviceManager.getInstance().release(context);
        DeviceManager.getInstance().removeDevResponseCallback(this);
        DeviceManager.getInstance().removeDevUpdateCallback(this);
        DeviceManager.getInstance().removeLifecycleCallback(this);
        isInitialized = false;

        if (!findListeners.isEmpty()) {
            try {
                findLock.writeLock().lock();
                findListeners.clear();
            } finally {
                findLock.writeLock().unlock();
            }
        }
        if (!configListeners.isEmpty()) {
            try {
                configLock.writeLock().lock();
                configListeners.clear();
            } finally {
                configLock.writeLock().unlock();
            }
        }
        devResponseListener = null;
        rawResponseListener = null;
    }

    @Override
    public void onDevResponse(HResponse hResponse) {
        try {
            FrameTypeEnum frameTypeEnum = FrameTypeEnum.to(hResponse.getType());
            if (frameTypeEnum != FrameTypeEnum.HEART_BEAT) {
                reportReceived(hResponse);
            }
            if(frameTypeEnum!=null)
            switch (frameTypeEnum) {
                case HEART_BEAT:
                    // no need for now
                    break;
                case STATUS:
                    handleStatus(hResponse);
                    break;
                case DP_QUERY:
                case DP_QUERY_NEW:
                    // A failed query frame gets the same "11005" error as a failed STATUS frame.
                    if (hResponse.getCode() != 0) { //  failed
                        if (devResponseListener != null) {
                            devResponseListener.onError(hResponse.getDevId(), "11005", "hResponse return code != 0");
                        }
                    } else { // success
                        if (devResponseListener != null) {
                            // Here the protocol version comes from the listener for this devId,
                            // not from the frame, unlike the default branch, which uses the
                            // frame's version.
                            String lpv = devResponseListener.getVersion(hResponse.getDevId());
                            // 3.4 payloads are parsed as plain JSON. Only DP_QUERY_NEW can route
                            // to a sub device; a plain DP_QUERY always becomes onDpUpdate. A null
                            // parse result is dropped without a callback.
                            if (TuyaUtil.checkHgwVersion(lpv, 3.4f)) {
                                if (frameTypeEnum == FrameTypeEnum.DP_QUERY_NEW) {
                                    HDpResponse response = JSONObject.parseObject(hResponse.getDataBinary(), HDpResponse.class);
                                    if (response != null && !TextUtils.equals(response.getCid(), hResponse.getDevId())
                                        && !TextUtils.isEmpty(response.getCid())) {
                                        //common sub device
                                        L.d(TAG, "code: " + 0 + ": " + response.getDps());
                                        devResponseListener.onSubDpUpdate(hResponse.getDevId(), response.getCid(), response.getCtype(),
                                            response.getDps(), response.getT());
                                    } else if (response != null) {
                                        L.d(TAG, "code: " + 0 + ": " + response.getDps());
                                        devResponseListener.onDpUpdate(hResponse.getDevId(), response.getDps(), response.getT());
                                    }
                                } else {
                                    HDpResponse response = JSONObject.parseObject(hResponse.getDataBinary(), HDpResponse.class);
                                    if (response != null) {
                                        L.d(TAG, "code: " + 0 + ": " + response.getDps());
                                        devResponseListener.onDpUpdate(hResponse.getDevId(), response.getDps(), response.getT());
                                    }
                                }
                            } else if (TuyaUtil.checkHgwVersion(lpv, 3.3f)) {
                                //普通3.3 aes 解密
                                String localKey = devResponseListener.getLocalKey(hResponse.getDevId());
                                // The 3.3 path decrypts with the listener's local key before
                                // parsing, then applies the same DP_QUERY_NEW and DP_QUERY split
                                // as the 3.4 path.
                                byte[] result = TuyaNetworkApi.parseAesData(hResponse.getDataBinary(), localKey);
                                if (frameTypeEnum == FrameTypeEnum.DP_QUERY_NEW) {
                                    HDpResponse response = JSONObject.parseObject(result, HDpResponse.class);
                                    if (response != null && !TextUtils.equals(response.getCid(), hResponse.getDevId())
                                        && !TextUtils.isEmpty(response.getCid())) {
                                        //common sub device
                                        L.d(TAG, "code: " + 0 + ": " + response.getDps());
                                        devResponseListener.onSubDpUpdate(hResponse.getDevId(), response.getCid(), response.getCtype(),
                                            response.getDps(), response.getT());
                                    } else if (response != null) {
                                        L.d(TAG, "code: " + 0 + ": " + response.getDps());
                                        devResponseListener.onDpUpdate(hResponse.getDevId(), response.getDps(), response.getT());
                                    }
                                } else {
                                    HDpResponse response = JSONObject.parseObject(result, HDpResponse.class);
                                    if (response != null) {
                                        L.d(TAG, "code: " + 0 + ": " + response.getDps());
                                        devResponseListener.onDpUpdate(hResponse.getDevId(), response.getDps(), response.getT());
                                    }
                                }
                            } else {
                                // For other versions the payload is plain JSON, and sub-device
                                // routing applies to both query frame types.
                                HDpResponse response = JSONObject.parseObject(hResponse.getDataBinary(), HDpResponse.class);
                                if (response != null) {
                                    L.d(TAG, "code: " + 0 + ": " + response.getDps());
                                    if (!TextUtils.equals(response.getCid(), hResponse.getDevId())
                                        && !TextUtils.isEmpty(response.getCid())) {
                                        //common sub device
                                        devResponseListener.onSubDpUpdate(hResponse.getDevId(), response.getCid(), response.getCtype(),
                                            response.getDps(), response.getT());
                                    } else {
                                        devResponseListener.onDpUpdate(hResponse.getDevId(), response.getDps(), response.getT());
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    // Any other frame type goes to rawResponseListener unparsed, with success
                    // meaning code 0. If the frame's version passes the 3.3 check, the payload is
                    // first decrypted with the key from devResponseListener.
                    if (rawResponseListener != null)
                        if (TuyaUtil.checkHgwVersion(hResponse.getVersion(), 3.3f)) {
                            String localKey = devResponseListener.getLocalKey(hResponse.getDevId());
                            byte[] result = TuyaNetworkApi.parseAesData(hResponse.getDataBinary(), localKey);
                            rawResponseListener.onRawResponse(hResponse.getDevId(), hResponse.getType(),
                                hResponse.getCode() == 0, result);
                        } else {
                            rawResponseListener.onRawResponse(hResponse.getDevId(),
                                hResponse.getType(), hResponse.getCode() == 0, hResponse.getDataBinary());
                        }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDevUpdate(HgwBean hgwBean, boolean isOnline) {
        if (localOnlineListener != null) {
            localOnlineListener.onLocalOnlineStatusChanged(hgwBean, isOnline);
        }
    }

    @Override
    public void onFind(List<HgwBean> hgwBeans) {
        if (!findListeners.isEmpty()) {
            try {
                findLock.readLock().lock();
                for (DevFindListener listener : findListeners) {
                    listener.onDevFound(hgwBeans);
                }
            } finally {
                findLock.readLock().unlock();
            }
        }
    }

    @Override
    public void onStart() {
    }
    @Override
    public void clearCache() {
        GatewayManager.getInstance().clearCache();
    }

    @Override
    public void onConfigChanged(String s) {
        if (!configListeners.isEmpty()) {
            try {
                configLock.readLock().lock();
                for (DevConfigListener deviceHardwareConfigListener : configListeners) {
                    deviceHardwareConfigListener.onConfigChanged(s);
                }
            } finally {
                configLock.readLock().unlock();
            }
        }
    }

    /**
     * Builds a read log of type 4 with a one-element readModels list that holds the frame type,
     * result code, sequence number as index, and protocol version as lpv. The logcat line is
     * written even when no LogService plugin is present.
     */
    private void reportReceived(HResponse hResponse) {
        LogService logService = PluginManager.getPlugin(LogService.class);
        if (logService != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("devId", hResponse.getDevId());
            params.put("type", 4);
            params.put("time", System.currentTimeMillis());
            HashMap<String, Object> modelMap = new HashMap<>();
            ArrayList<HashMap<String, Object>> readModels = new ArrayList<>();
            modelMap.put("type", hResponse.getType());
            modelMap.put("code", hResponse.getCode());
            modelMap.put("index", hResponse.getSeq());
            modelMap.put("lpv", hResponse.getVersion());
            readModels.add(modelMap);
            params.put("readModels", readModels);
            sendLog(logService, params, LOG_ID);
        }
        L.i(TAG, "lan control message received. devId: " + hResponse.getDevId());
    }


    /**
     * Nothing is reported unless the network hardware-log switch is on. The main id uses the
     * extended report call with the fixed value 20 and a handler that wraps whatever list it
     * receives into one map under "data"; for example, entries [e1, e2, e3] become [{data: [e1,
     * e2, e3]}]. Any other id uses the plain report call.
     */
    private void sendLog(LogService logService, HashMap<String, Object> map, String logId) {
        if (TuyaSmartNetWork.getHardwareLogSwitch()) {
            if (LOG_ID.equals(logId)) {
                logService.report(logId, "hardware_log", map, 20, new ITemporaryCallBack() {
                    @Override
                    public List<Map<String, Object>> onHandler(String s, String s1, List<Map<String, Object>> list) {
                        List<Map<String, Object>> transParamsList = new ArrayList<>();
                        Map<String, Object> map = new HashMap<>();
                        map.put("data", list);
                        transParamsList.add(map);
                        return transParamsList;
                    }
                });
            } else {
                logService.report(logId, map);
            }
        }
    }

    /**
     * Builds a write log of type 3 whose writeModel holds the frame type and protocol version.
     * modelMap is filled after being placed into params, which works because params holds a
     * reference to it.
     */
    private void sendLog(String devId, int type, String version) {
        LogService logService = PluginManager.getPlugin(LogService.class);
        if (logService != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("devId", devId);
            params.put("type", 3);
            params.put("time", System.currentTimeMillis());
            HashMap<String, Object> modelMap = new HashMap<>();
            params.put("writeModel", modelMap);
            modelMap.put("type", type);
            modelMap.put("lpv", version);

            sendLog(logService, params, LOG_ID);
        }
    }

    @Override
    public void reportError(int logType, String devId, int errorCode, int frameType) {
        if (logType == 11) {
            LogService logService = PluginManager.getPlugin(LogService.class);
            if (logService != null) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("devId", devId);
                map.put("error", errorCode);
                // The lookup goes through the GatewayManager cache; if the device is not cached,
                // "v" is simply left out.
                HgwBean dev = getInstance().getDevice(devId);
                if (dev != null) {
                    map.put("v", dev.getVersion());
                }
                sendLog(logService, map, "8dc9d76ba329fcf8f474487fa4e3286c");
            }
        } else if (logType == 9) {
            LogService logService = PluginManager.getPlugin(LogService.class);
            if (logService != null) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("devId", devId);
                map.put("t", errorCode);
                HgwBean dev = getInstance().getDevice(devId);
                if (dev != null) {
                    map.put("v", dev.getVersion());
                }
                sendLog(logService, map, "71cc4def3e0d6cb2acb1a4d8358c2e38");
            }
        }
        reportLog(logType, devId, errorCode, frameType);
    }

    /**
     * The msg map is added only when frameType is not -1, so callers pass -1 when no frame is
     * involved. Types 8 and 12 also write a logcat warning or info line; other types go only to
     * LogService.
     */
    private void reportLog(int logType, String devId, int errorCode, int frameType) {
        LogService logService = PluginManager.getPlugin(LogService.class);
        if (logService != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("devId", devId);
            params.put("type", logType);
            params.put("time", System.currentTimeMillis());
            params.put("code", errorCode);
            if (frameType != -1) {
                HashMap<String, Object> modelMap = new HashMap<>();
                modelMap.put("type", frameType);
                params.put("msg", modelMap);
            }
            sendLog(logService, params, LOG_ID);
        }
        if (logType == 8) {
            L.w(TAG, "lan control failed: devId = " + devId + " errorCode = " + errorCode);
        } else if (logType == 12) {
            L.i(TAG, "lan control real send success: devId = " + devId);
        }
    }

}
