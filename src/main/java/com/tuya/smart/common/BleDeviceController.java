/*
 * Drives one BLE device from connection through backend registration, activation and a ready
 * state, then carries firmware upgrades and data-point reports. Work moves as integer message
 * codes posted to a main-looper handler, and handleMessage acts as the state machine. A successful
 * connect chains discoverServices, the config notify (202, 204), the main notify (205) and the
 * subclass hooks. The backend path runs registerDevice (104), activateDevice (106) and queryDevice
 * (117), and success arrives as 108. Every failure code funnels into handleError. Outgoing data is
 * queued on a WriteWorkerThread built with this controller, and write results go back to it
 * through notifyWriteResult. The status counter, pairBean, characterFlags and the configuring,
 * upgrading and activated flags are shared across these steps.
 */
package com.tuya.smart.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.analysis.BleConfigStatHelper;
import com.tuya.sdk.ble.core.analysis.BleConnectStatHelper;
import com.tuya.sdk.ble.core.bean.BLEActiveBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.BLERegisterBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.connect.bean.PairBean;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.sender.XRequest;
import com.tuya.sdk.ble.core.utils.DataKV;
import com.tuya.sdk.blelib.connect.listener.BleConnectStatusListener;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleReadRssiResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.blelib.model.BleGattCharacter;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.ConfigErrorBean;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract base for a device controller. Subclasses supply the protocol side: parsing notified
 * frames, starting, stopping and finishing configuration, and running an upgrade and reporting its
 * percentage. This class owns the connection, timeouts, listeners and backend calls.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BleDeviceController implements Handler.Callback, IBleConnectController, IBleFrameWriter {
    private static final String LOG_TAG = "tyble_AbsController";
    private OnBleUpgradeListener upgradeListener;

    /**
     * The status field holds 0 before any connect, STATE_CONFIGURING while an attempt runs,
     * STATE_CONFIG_CONNECT_SUCCESS once ready, and 3 after a failure or disconnect.
     */
    private static final int STATE_CONFIG_SUCCESS = 3;
    private static final int STATE_CONFIG_CONNECT_SUCCESS = 2;
    private static final int STATE_CONFIG_FAIL = 3;
    private static final int STATE_CONFIGURING = 1;

    /**
     * upgradeType selects what onUpgradeSuccess does. UPGRADE_TYPE_DISCONNECT drops the link,
     * UPGRADE_TYPE_NONE uploads firmware versions, and any other value does neither.
     */
    private static final int UPGRADE_TYPE_DISCONNECT = 0;
    private static final int UPGRADE_TYPE_NONE = 1;
    private static final int UPGRADE_TYPE_RECONNECT = 2;
    private static final int UPGRADE_TYPE_OTA = 4;
    
    /**
     * Handed to the client as the per-attempt connect timeout for both direct and normal connects.
     */
    private static final long CONNECT_TIMEOUT_MS = 10000;
    /**
     * Delay of message 111, which ends the whole attempt through handleError unless
     * notifyConfigSuccess or notifyConfigError removes it first.
     */
    private static final long CONFIG_TIMEOUT_MS = 60000;
    /**
     * Longest allowed gap between upgrade progress reports. The first gap, armed when the upgrade
     * starts, is twice this.
     */
    private static final long UPGRADE_TIMEOUT_MS = 15000;

    /**
     * Copy-on-write lists let listeners be added or removed while a notify loop runs. The loops
     * still iterate over a private ArrayList snapshot.
     */
    private final List<ConfigListener> connectListeners = new CopyOnWriteArrayList<>();
    private final List<BleNotifyListener> dpListeners = new CopyOnWriteArrayList<>();

    /**
     * All message codes are handled on the main thread in posting order, so most state changes are
     * serialised there. Passing this makes handleMessage the callback.
     */
    protected SafeHandler handler = new SafeHandler(Looper.getMainLooper(), this);

    /**
     * Filled only when activation reports the device is already bound. It is passed once to
     * onConfigFail and then reset to null.
     */
    ConfigErrorBean configError = null;

    /**
     * Set when a connect starts, again when the connect responds, and again on success.
     */
    long connectTime = 0;

    private int upgradeType = UPGRADE_TYPE_DISCONNECT;
    /**
     * upgrading blocks a second upgrade start and makes a disconnect count as an upgrade failure.
     */
    private AtomicBoolean upgrading = new AtomicBoolean(false);
    /**
     * True when the attempt started without a devId. It decides whether outcomes go to the config
     * or the connect statistics helper, and it is cleared once an outcome is recorded.
     */
    private AtomicBoolean configuring = new AtomicBoolean(false);
    private AtomicInteger status = new AtomicInteger(0);
    /**
     * True from the connect call until its response, so disconnect events during an attempt are
     * not reported.
     */
    private boolean connecting = false;

    private final BleConnectStatusListener connectStatusListener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String mac, int status) {
            L.i(LOG_TAG, "onConnectStatusChanged mac " + mac + " mStatus " + status
                    + ", isConnect = " + connecting + ", mStatus = " + BleDeviceController.this.status.get()
                    + ", this " + this);
            logMessage("onConnectStatusChanged mac " + mac + " mStatus " + status
                    + ", isConnect = " + connecting + ", mStatus = " + BleDeviceController.this.status.get()
                    + ", this " + this);
            // A disconnect is reported only if the client status is 32, no connect is pending and
            // status is not 3. A drop after a failure, which already notified listeners, is
            // therefore not reported again.
            if (status == 32 && !connecting && BleDeviceController.this.status.get() != 3) {
                notifyDisconnect();
            }
        }
    };

    /**
     * Set once activation succeeds during configuration, and cleared at 108 and at each connect
     * start. If it is still set when an error arrives, unbindDevice removes the device from the
     * backend.
     */
    private boolean activated = false;

    /**
     * Bitmask built by discoverServices: 0x01 for CHAR_UUID_1, 0x02 for CHAR_UUID_2, 0x04 for
     * CHAR_UUID_3 and 0x08 for CHAR_UUID_4.
     */
    private int characterFlags = 0;

    /**
     * Subscription on CHAR_UUID_4 of the main service. Success posts 205 to start configuration
     * and failure posts 203, which ends in handleError.
     */
    private BleNotifyResponse notifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            onCharacterNotify(service, character, value);
        }

        @Override
        public void onResponse(int code) {
            if (code == 0) {
                handler.sendEmptyMessage(205);
            } else {
                handler.sendEmptyMessage(203);
            }
        }
    };

    /**
     * Subscription on CHAR_UUID_1 of the config service. Success posts 204 to go on to the main
     * notify. Both subscriptions pass every frame to onCharacterNotify.
     */
    private BleNotifyResponse configNotifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            onCharacterNotify(service, character, value);
        }

        @Override
        public void onResponse(int code) {
            if (code == 0) {
                handler.sendEmptyMessage(204);
            } else {
                handler.sendEmptyMessage(203);
            }
        }
    };

    /**
     * Backend calls for register, activate and update.
     */
    BleDeviceApi authService = new BleDeviceApi();
    /**
     * Holds all per-device data (address, ids, keys, versions, direct flag). setDeviceInfo must
     * fill it before connectDevice.
     */
    PairBean pairBean;
    /**
     * Shares this controller's handler.
     */
    BleDpReporter stateHelper;
    private WriteWorkerThread requestThread;

    /**
     * The worker thread starts here, so each controller owns a live thread until release calls
     * stopWorker.
     */
    BleDeviceController() {
        requestThread = new WriteWorkerThread(this);
        requestThread.start();
        pairBean = new PairBean();
        stateHelper = new BleDpReporter(handler);
    }

    /**
     * Posts 301 so the upgrade starts on the main thread via dispatchOtaStep(4). A call made while
     * already upgrading still replaces the type and listener but does not restart anything.
     */
    void startUpgrade(int type, OnBleUpgradeListener listener) {
        this.upgradeType = type;
        this.upgradeListener = listener;
        handler.sendEmptyMessage(301);
    }

    @Override
    public void addConnectListener(ConfigListener listener) {
        // Null and already-present listeners are ignored, so each listener is called once per
        // event.
        if (listener != null && !connectListeners.contains(listener)) {
            connectListeners.add(listener);
        }
    }

    @Override
    public void addDpListener(BleNotifyListener notifyListener) {
        if (notifyListener != null && !dpListeners.contains(notifyListener)) {
            dpListeners.add(notifyListener);
        }
    }

    @Override
    public void removeDpListener(BleNotifyListener notifyListener) {
        if (notifyListener != null) {
            dpListeners.remove(notifyListener);
        }
    }

    @Override
    public void setDeviceInfo(boolean needConfig, boolean isForce, String address, int deviceType, String loginKey,
                              String devId, String uuid, String productId, String devName, Map<String, Object> extend) {
        // needConfig is stored as the direct-connect flag, which later shortens retries and maps
        // any failure code to 206.
        pairBean.directly = needConfig;
        pairBean.isForce = isForce;
        pairBean.address = address;
        pairBean.deviceType = deviceType;
        pairBean.loginKey = loginKey;
        pairBean.devId = devId;
        // For example, a devId of null or "" gives isPaired false, while any other text gives
        // true.
        pairBean.isPaired = !TextUtils.isEmpty(pairBean.devId);
        pairBean.uuid = uuid;
        pairBean.productId = productId;
        pairBean.devName = devName;
        pairBean.oldDevId = "";
        // The status listener is keyed by this address and stays registered until release.
        BleClientHolder.getInstance().getBluetoothClient().registerConnectStatusListener(pairBean.address, connectStatusListener);
    }

    @Override
    public String getDevId() {
        return pairBean.devId;
    }

    @Override
    public int getDeviceType() {
        return pairBean.deviceType;
    }

    @Override
    public void clearCachedState() {
        stateHelper.uploadCache();
    }


    @Override
    public void connectDevice() {
        L.i(LOG_TAG, "connectDevice() called address = " + pairBean.address + ",isDirectly = " + pairBean.directly);
        logMessage("connectDevice() called  address = " + pairBean.address + ",isDirectly = " + pairBean.directly);
        // An empty address only logs, and a call during STATE_CONFIGURING is ignored. When the
        // device is ready and the link is up, listeners get success again from the cached device
        // bean without reconnecting. Every other state, including 0 and 3, opens a new connection.
        if (TextUtils.isEmpty(pairBean.address)) {
            L.e(LOG_TAG, "checkAddress: address is null,");
        } else if (status.get() == STATE_CONFIGURING) {
            L.i(LOG_TAG, "connectDevice: already for " + "STATUS_CONFIG_ING");
        } else if (status.get() == STATE_CONFIG_CONNECT_SUCCESS && isGattConnected()) {
            L.i(LOG_TAG, "connectDevice: " + "STATUS_CONFIG_CONNECT_SUCCESS");
            fetchDeviceAndNotifySuccess();
        } else {
            connectToGatt();
        }
    }

    @Override
    public boolean isConfigured() {
        // This check has a side effect. If status says ready but the link is down, error 209 goes
        // to listeners and status becomes 3, so the method returns false. directly is cleared
        // first so 209 is not replaced by 206.
        if (status.get() == STATE_CONFIG_CONNECT_SUCCESS && !isGattConnected()) {
            pairBean.directly = false;
            notifyConfigError(209, TuyaErrorCode.getErrorMessage(209));
        }
        return status.get() == STATE_CONFIG_CONNECT_SUCCESS;
    }

    @Override
    public boolean isConfiguring() {
        return status.get() == STATE_CONFIGURING;
    }

    @Override
    public long getConnectTime() {
        return connectTime;
    }

    @Override
    public String getDevName() {
        return pairBean.devName;
    }

    @Override
    public void reportConfigError() {
        // Code 113 goes through handleError: disconnect, unbind if activated, then onConfigFail to
        // listeners.
        handler.sendEmptyMessage(113);
    }

    void sendRequest(XRequest request) {
        // A request with no characteristic defaults to CHAR_UUID_2 on WRITE_SERVICE_UUID. The
        // service is only overwritten in that case, and the request is queued rather than written
        // at once.
        if (request.getCharacterUuid() == null) {
            request.setServiceUuid(BleConstants.WRITE_SERVICE_UUID);
            request.setCharacterUuid(BleConstants.CHAR_UUID_2);
        }
        requestThread.addRequest(request);
    }

    private void connectToGatt() {
        L.i(LOG_TAG, "connectToGatt: ");
        logMessage("connectToGatt: ");
        // status is set before anything asynchronous, so a second connectDevice call during the
        // attempt is ignored.
        status.set(STATE_CONFIGURING);
        connectTime = System.currentTimeMillis();
        connecting = true;
        activated = false;
        BleConnectOptions options;
        // A direct connect uses 2 connect and 2 discovery retries with a 2000 ms discovery
        // timeout. A normal connect uses 3 and 3 with 3000 ms.
        if (pairBean.directly) {
            options = new BleConnectOptions.Builder()
                    .setConnectRetry(2)
                    .setConnectTimeout((int) CONNECT_TIMEOUT_MS)
                    .setServiceDiscoverRetry(2)
                    .setServiceDiscoverTimeout(2000)
                    .build();
        } else {
            options = new BleConnectOptions.Builder()
                    .setConnectRetry(3)
                    .setConnectTimeout((int) CONNECT_TIMEOUT_MS)
                    .setServiceDiscoverRetry(3)
                    .setServiceDiscoverTimeout(3000)
                    .build();
        }
        notifyConnecting();
        // Overall 60 s limit. Unless success or an error removes it, code 111 then ends the
        // attempt.
        handler.sendEmptyMessageDelayed(111, CONFIG_TIMEOUT_MS);
        // Configuring means no devId yet, so the device must still be registered with the backend.
        configuring.set(TextUtils.isEmpty(pairBean.devId));
        if (configuring.get()) {
            // The second argument is true for every device type other than CATEGORY_SINGLE.
            BleConfigStatHelper.INSTANCE.configStatStart(pairBean.uuid, pairBean.deviceType != BleCategory.CATEGORY_SINGLE);
        } else {
            BleConnectStatHelper.INSTANCE.connectStatStart(pairBean.uuid, pairBean.deviceType != BleCategory.CATEGORY_SINGLE, pairBean.directly);
        }

        BleClientHolder.getInstance().getBluetoothClient().connect(pairBean.address, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                L.d(LOG_TAG, "connect onResponse code " + code);
                // Update counters and the write worker are reset on every connect response,
                // because anything queued for an earlier link does not carry over.
                connectTime = System.currentTimeMillis();
                stateHelper.resetUpdateCount();
                requestThread.reset();

                connecting = false;
                // Only a null profile is treated as failure (200 leads to handleError). Any
                // profile, whatever the code, goes on to service discovery.
                if (data == null) {
                    handler.sendEmptyMessage(200);
                } else {
                    discoverServices(data.getServices());
                }
            }
        });
    }


    private boolean isGattConnected() {
        // Compares the client's status for this address with 2.
        return BleClientHolder.getInstance().getBluetoothClient().getConnectStatus(pairBean.address) == 2;
    }

    /**
     * Pending messages are removed first so no queued timeout fires afterwards, and the write worker
     * thread ends. handleError(1) then disconnects, unbinds an activated but unfinished device and notifies listeners.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        requestThread.stopWorker();
        handleError(1);
        BleClientHolder.getInstance().getBluetoothClient().unregisterConnectStatusListener(pairBean.address, connectStatusListener);
    }

    private void fetchDeviceAndNotifySuccess() {
        // Reads the device bean for the current devId from the module cache rather than the
        // backend.
        DeviceBean bean = ModuleBusiness.INSTANCE.getDeviceBean(pairBean.devId);
        notifyConfigSuccess(bean);
    }

    private void notifyConfigSuccess(DeviceBean result) {
        logMessage("notifyConfigSuccess , listener size = " + connectListeners.size());
        connectTime = System.currentTimeMillis();
        // directly is cleared so a later failure reports its own code instead of 206.
        pairBean.directly = false;
        // Both the 60 s attempt timer (111) and the post-connect timer (121) are removed, so
        // neither can end a session that is already ready.
        handler.removeMessages(111);
        handler.removeMessages(121);
        status.set(STATE_CONFIG_CONNECT_SUCCESS);
        // The data-point reporter is bound to the address and devId only once configuration has
        // succeeded.
        stateHelper.bindDevice(pairBean.address, pairBean.devId);
        if (configuring.get()) {
            BleConfigStatHelper.INSTANCE.configStatSuccess(pairBean.uuid, pairBean.productId);
            configuring.set(false);
        } else {
            BleConnectStatHelper.INSTANCE.connectStatSuccess(pairBean.uuid, pairBean.productId);
        }

        synchronized (connectListeners) {
            List<ConfigListener> currBackList = new ArrayList<>(connectListeners);
            // Each listener gets onConfigSuccess and then the "CONNECTED" status, in that order.
            for (ConfigListener listener : currBackList) {
                listener.onConfigSuccess(pairBean.uuid, result);
                listener.onStatusChanged(pairBean.devId, "CONNECTED");
            }
            currBackList.clear();
        }
    }

    private void notifyConfigError(int code, String msg) {
        L.e(LOG_TAG, "notifyConfigError  code = " + code + ", msg = " + msg + ", listener size = " + connectListeners.size());
        handler.removeMessages(111);
        handler.removeMessages(121);
        logMessage("onErrorPrint() called with: code = [" + code + "], disconnect address = " + pairBean.address);
        // Status 3 makes the next connectDevice open a fresh connection, and it stops the status
        // listener from reporting this drop again.
        status.set(STATE_CONFIG_FAIL);
        if (configuring.get()) {
            BleConfigStatHelper.INSTANCE.configStatFail(pairBean.uuid, pairBean.productId, code, msg);
            configuring.set(false);
        } else {
            BleConnectStatHelper.INSTANCE.connectStatFail(pairBean.uuid, pairBean.productId, code, msg);
        }
        // Any failure during a direct connect reaches listeners as 206, while msg keeps the
        // original text. For example, a timeout 111 during a direct connect is reported as code
        // 206 with the 111 message.
        if (pairBean.directly) {
            pairBean.directly = false;
            logMessage("onErrorPrint() CONNECT_DIRECTLY_ERROR  raw msg = [" + msg + "], disconnect address = " + pairBean.address);
            code = 206;
        }
        synchronized (connectListeners) {
            List<ConfigListener> currBackList = new ArrayList<>(connectListeners);
            for (ConfigListener listener : currBackList) {
                // The internal code is mapped through the error-code table before it reaches
                // listeners.
                listener.onConfigFail(pairBean.devId, pairBean.uuid, pairBean.devName, pairBean.isForce, TuyaErrorCode.getErrorCode(code), msg, configError);
                listener.onStatusChanged(pairBean.devId, "CONNECT_BREAK");
            }
            currBackList.clear();
        }
        // configError accompanies exactly one failure report.
        configError = null;
    }

    private void notifyDisconnect() {
        L.d(LOG_TAG, "notifyDisconnect() called size = " + connectListeners.size());
        logMessage("notifyDisconnect() called size = " + connectListeners.size());
        handler.removeMessages(111);
        // A link drop during an upgrade counts as an upgrade failure: the watchdog is cancelled,
        // the write level returns to NORMAL and the upgrade listener is told.
        if (upgrading.get()) {
            onUpgradeFail();
        }
        // Status 3 means a later connectDevice reconnects instead of treating the device as ready.
        status.set(STATE_CONFIG_FAIL);
        synchronized (connectListeners) {
            List<ConfigListener> currBackList = new ArrayList<>(connectListeners);
            for (ConfigListener listener : currBackList) {
                listener.onDeviceDisconnect(pairBean.devId, pairBean.uuid, pairBean.devName, false);
                listener.onStatusChanged(pairBean.devId, "CONNECT_BREAK");
            }
            currBackList.clear();
        }
    }

    private void notifyConnecting() {
        synchronized (connectListeners) {
            List<ConfigListener> currBackList = new ArrayList<>(connectListeners);
            for (ConfigListener listener : currBackList) {
                listener.onStatusChanged(pairBean.devId, "CONNECTING");
            }
        }
    }


    private void discoverServices(List<BleGattService> gattServices) {
        L.d(LOG_TAG, "discoverServices...");
        // The mask is rebuilt from zero for each discovery, so characteristics from an earlier
        // connection do not count.
        characterFlags = 0;
        for (BleGattService bleGattService : gattServices) {
            for (BleGattCharacter character : bleGattService.getCharacters()) {
                if (character.getUuid().equals(BleConstants.CHAR_UUID_1)) {
                    characterFlags = characterFlags | 0x01;
                } else if (character.getUuid().equals(BleConstants.CHAR_UUID_2)) {
                    characterFlags = characterFlags | 0x02;
                } else if (character.getUuid().equals(BleConstants.CHAR_UUID_3)) {
                    characterFlags = characterFlags | 0x04;
                } else if (character.getUuid().equals(BleConstants.CHAR_UUID_4)) {
                    characterFlags = characterFlags | 0x08;
                }
            }
        }
        // Both CHAR_UUID_1 and CHAR_UUID_2 are required. For example, flags 0x0B gives 0x0B & 0x03
        // = 0x03 and continues, while 0x09 gives 0x01 and posts 201.
        if ((characterFlags & 0x03) == 0x03) {
            L.d(LOG_TAG, "initRemoteDeviceData ... send CONNECT_DISCOVER_SERVICE");
            // Enabling the config notify waits 200 ms after discovery.
            handler.sendEmptyMessageDelayed(202, 200);
        } else {
            L.d(LOG_TAG, "initRemoteDeviceData ... data error.");
            handler.sendEmptyMessage(201);
        }
    }

    private void enableConfigNotify() {
        BleClientHolder.getInstance().getBluetoothClient()
                .notify(pairBean.address, BleConstants.CONFIG_SERVICE_UUID, BleConstants.CHAR_UUID_1, configNotifyResponse);
    }

    private void enableNotify() {
        // Without CHAR_UUID_4 the main subscription is skipped, and 205 is posted as if it had
        // succeeded.
        if ((characterFlags & 0x08) != 0) {
            BleClientHolder.getInstance().getBluetoothClient()
                    .notify(pairBean.address, BleConstants.MAIN_SERVICE_UUID, BleConstants.CHAR_UUID_4, notifyResponse);
        } else {
            handler.sendEmptyMessage(205);
        }
    }

    private void sendMessage(int code) {
        handler.sendEmptyMessage(code);
    }

    private void registerDevice() {
        // When an earlier devId is known, backend registration is skipped and activation (104)
        // reuses it.
        if (!TextUtils.isEmpty(pairBean.oldDevId)) {
            pairBean.devId = pairBean.oldDevId;
            sendMessage(104);
            return;
        }
        authService.registerDevice(pairBean.newAuthKey, pairBean.uuid, pairBean.authKey, pairBean.productId, pairBean.address, new Business.ResultListener<BLERegisterBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, BLERegisterBean result, String apiName) {
                L.e(LOG_TAG, "error msg " + bizResponse.getErrorMsg());
                logMessage("[register]error msg " + bizResponse.getErrorMsg());
                sendMessage(103);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, BLERegisterBean result, String apiName) {
                L.i(LOG_TAG, "onSuccess: mVirtualDevId = " + result.getDevId());
                logMessage("[register]onSuccess devId =  " + result.getDevId());
                // A result that arrives after the attempt has ended, for example when status is
                // already 3 after a timeout, is dropped. A failure, by contrast, always posts 103.
                if (isConfiguring()) {
                    pairBean.devId = result.getDevId();
                    sendMessage(104);
                }
            }
        });
    }

    private void activateDevice() {
        L.i(LOG_TAG, "active() called mVirtualDevId = " + pairBean.devId
                + ", authkey = " + MD5Util.md5AsBase64For16(pairBean.authKey)
                + ",productId = " + pairBean.productId);
        configError = null;
        authService.activeDevice(pairBean.newAuthKey, pairBean.devId, pairBean.authKey, pairBean.productId, pairBean.pv, pairBean.dv, new Business.ResultListener<BLEActiveBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, BLEActiveBean result, String apiName) {
                L.e(LOG_TAG, "error code = " + bizResponse.getErrorCode() + "msg = " + bizResponse.getErrorMsg());
                logMessage("[active]error msg " + bizResponse.getErrorMsg());
                // If the backend no longer knows a reused devId, oldDevId is cleared and 102
                // registers afresh. Because registerDevice then sees an empty oldDevId, this retry
                // happens at most once per attempt.
                if (TextUtils.equals(bizResponse.getErrorCode(), "NOT_EXISTS") || TextUtils.equals(bizResponse.getErrorCode(), "DEVICE_HAS_RESET_FACTORY")) {
                    if (!TextUtils.isEmpty(pairBean.oldDevId)) {
                        pairBean.oldDevId = "";
                        sendMessage(102);
                    } else {
                        sendMessage(105);
                    }
                } else {
                    sendMessage(105);
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, BLEActiveBean result, String apiName) {
                if (isConfiguring()) {
                    // An already-bound device fails with 114, and configError carries the
                    // backend's details. activated is not set, so nothing is unbound.
                    if (TextUtils.equals(result.getErrorCode(), "DEVICE_ALREADY_BIND")) {
                        configError = new ConfigErrorBean();
                        configError.devId = result.getDevId();
                        configError.errorCode = result.getErrorCode();
                        configError.errorMsg = result.getErrorMsg();
                        configError.iconUrl = result.getIconUrl();
                        configError.name = result.getName();
                        sendMessage(114);
                        return;
                    }

                    // The login key is the first six characters of the backend's local key, so
                    // that key must be at least six long.
                    String loginKey = result.getLocalKey().substring(0, 6);
                    logMessage("[active] active mLoginKey " + MD5Util.md5AsBase64For16(loginKey));
                    pairBean.loginKey = loginKey;
                    // From here until 108, any error makes handleError remove the newly activated
                    // device again.
                    activated = true;
                    MeshLogReporter.logSetup(pairBean.devId);
                    sendMessage(106);
                }
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        String codeMsg = TuyaErrorCode.getErrorName(msg.what);
        L.i(LOG_TAG, "handleMessage: msg.what = " + msg.what + ", codeMsg = " + codeMsg);
        logMessage("handleMessage: msg.what = " + msg.what + ", codeMsg = " + codeMsg);
        // Each code that reaches handleError ends the session: disconnect, unbind if activated,
        // status 3, and onConfigFail to listeners.
        switch (msg.what) {
            case 101:
                // Codes 101 and 102 cancel the 10 s post-connect timer before acting.
                handler.removeMessages(121);
                handleError(msg.what);
                break;
            case 102:
                handler.removeMessages(121);
                registerDevice();
                break;
            case 103:
                handleError(msg.what);
                break;
            case 104:
                activateDevice();
                break;
            case 105:
                handleError(msg.what);
                break;
            case 106:
                queryDevice();
                break;
            case 107:
                L.i(LOG_TAG, "handleMessage: config fail");
                handleError(msg.what);
                break;
            case 108:
                L.i(LOG_TAG, "handleMessage: config success");
                // activated is cleared before success, so a later error does not unbind a fully
                // configured device.
                activated = false;
                fetchDeviceAndNotifySuccess();
                updateFirmwareInfo();
                // Listeners hear success first, then firmware versions are uploaded, then the
                // subclass hook runs.
                dispatchOtaStep(3);
                break;
            case 110:
                handleError(msg.what);
                break;
            case 111:
                handleError(msg.what);
                break;
            case 112:
                handleError(msg.what);
                break;
            case 113:
                handleError(msg.what);
                break;
            case 114:
                handleError(msg.what);
                break;
            case 115:
                handleError(msg.what);
                break;
            case 116:
                handleError(msg.what);
                break;
            case 117:
                // A successful query cancels the 121 timer before onConfigStop runs.
                handler.removeMessages(121);
                dispatchOtaStep(2);
                break;
            case 121:
                // Before failing, 121 clears the value stored under this device's uuid.
                DataKV.INSTANCE.saveV(pairBean.uuid, "");
                handleError(msg.what);
                break;
            case 200:
                handleError(msg.what);
                break;
            case 201:
                handleError(msg.what);
                break;
            case 202:
                enableConfigNotify();
                break;
            case 203:
                handleError(msg.what);
                break;
            case 204:
                enableNotify();
                break;
            case 205:
                L.d(LOG_TAG, "handleMessage: connect success start get Device Info");
                dispatchOtaStep(1);
                break;
            case 207:
                // Clearing directly first means the cancel is reported as 207, not mapped to 206.
                pairBean.directly = false;
                handleError(msg.what);
                break;
            case 300:
                // msg.obj must be a Result. A null inner object becomes the text "null", which is
                // not empty and so still reaches listeners.
                Result result = (Result) msg.obj;
                notifyDpReport(String.valueOf(result.getObj()));
                break;
            case 301:
                dispatchOtaStep(4);
                break;
            case 304:
                onUpgradeFail();
                break;
            case 305:
                onUpgradeSuccess();
                break;
            case 306:
                // The current percentage comes from the subclass, and reporting it restarts the
                // upgrade watchdog.
                onUpgradePercent(getUpgradePercent());
                break;
            case 307:
                logError("ota update timeout ");
                onUpgradeFail();
                break;
        }
        return false;
    }

    @Override
    public void cancelDirectConnect() {
        handler.sendEmptyMessage(207);
    }

    private void onUpgradeFail() {
        L.e(LOG_TAG, "upgradeFail() called with: msg = []");
        logError("upgradeFail() called with: msg");
        // The watchdog (307) is removed so it cannot report the failure a second time.
        handler.removeMessages(307);
        upgrading.set(false);
        BleClientHolder.getInstance().getBluetoothClient().disconnect(pairBean.address);

        // Undoes the BLOCK level set when the upgrade started.
        requestThread.setLevel(XRequest.Level.NORMAL);
        if (upgradeListener != null) {
            upgradeListener.onFail("error", "upgrade fail");
        }
    }

    boolean isUpgrading() {
        return upgrading.get();
    }

    private void onUpgradeSuccess() {
        logError("upgradeSuccess");
        handler.removeMessages(307);
        requestThread.setLevel(XRequest.Level.NORMAL);
        // upgrading is cleared only after the type-specific step. A disconnect caused by
        // UPGRADE_TYPE_DISCONNECT therefore happens while upgrading is still true.
        if (upgradeType == UPGRADE_TYPE_DISCONNECT) {
            BleClientHolder.getInstance().getBluetoothClient().disconnect(pairBean.address);
        } else if (upgradeType == UPGRADE_TYPE_NONE) {
            updateFirmwareInfo();
        }
        upgrading.set(false);
        L.d(LOG_TAG, "upgradeSuccess() called with:");
        if (upgradeListener != null) {
            upgradeListener.onSuccess();
        }
    }

    private void onUpgradePercent(int percent) {
        L.i(LOG_TAG, "upgradePercent: percent = " + percent);
        handler.removeMessages(307);
        // Each progress report pushes the watchdog forward. For example, a report at 10 s means
        // failure at 25 s unless another report arrives first.
        handler.sendEmptyMessageDelayed(307, UPGRADE_TIMEOUT_MS);
        if (upgradeListener != null) {
            upgradeListener.onUpgrade(percent);
        }
    }

    private void notifyDpReport(String dpData) {
        // Empty strings are only logged and never reach listeners.
        if (!TextUtils.isEmpty(dpData)) {
            synchronized (dpListeners) {
                List<BleNotifyListener> currBackList = new ArrayList<>(dpListeners);
                for (BleNotifyListener listener : currBackList) {
                    listener.onDpReport(dpData);
                }
            }
        } else {
            L.e(LOG_TAG, "notifyDpStatusReport parse fault or listener is null." + dpData);
        }
    }

    private void updateFirmwareInfo() {
        // Skipped when devId is null. The backend's answer is only logged and changes no state.
        if (pairBean.devId != null) {
            authService.updateDevice(pairBean.devId, pairBean.dv, pairBean.pv, pairBean.mv, new Business.ResultListener<Boolean>() {
                @Override
                public void onFailure(BusinessResponse bizResponse, Boolean result, String apiName) {
                    L.d(LOG_TAG, "firmwareUpgradeInfoUpdate onFailure code = " + bizResponse.getErrorCode() + ", msg = " + bizResponse.getErrorMsg());
                }

                @Override
                public void onSuccess(BusinessResponse bizResponse, Boolean result, String apiName) {
                    L.d(LOG_TAG, "firmwareUpgradeInfoUpdate isSuccess  = " + result);
                }
            });
        }
    }

    private void queryDevice() {
        ModuleBusiness.INSTANCE.queryDev(pairBean.devId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean result) {
                // A null bean keeps the old name, and the device is still added to the home and
                // 117 still posted.
                if (result != null) {
                    pairBean.devName = result.name;
                }
                HomeDeviceHelper.addDeviceToHome(TuyaBleManager.INSTANCE.getHomeId(), pairBean.devId);
                // 117 goes on to onConfigStop. A query error posts 116, which ends in handleError.
                handler.sendEmptyMessage(117);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                handler.sendEmptyMessage(116);
            }
        });
    }

    private void unbindDevice() {
        if (activated) {
            // The flag is cleared before the remote call, so each activation triggers at most one
            // removal whatever the call's outcome.
            activated = false;
            ModuleBusiness.INSTANCE.removeDevice(pairBean.devId, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    L.d(LOG_TAG, "unbind onError() called with: code = [" + code + "], error = [" + error + "]");
                }

                @Override
                public void onSuccess() {
                    L.d(LOG_TAG, "unbind onSuccess: ");
                }
            });
        }
    }

    private void handleError(int errorCode) {
        String errorMsg = TuyaErrorCode.getErrorMessage(errorCode);
        L.i(LOG_TAG, "onErrorPrint() called with: code = [" + errorCode + "],msg = [" + errorMsg + "], disconnect address = " + pairBean.address);
        // Disconnect comes first, then unbind, then the report. The message text is looked up from
        // the internal code before notifyConfigError may swap the code for 206.
        BleClientHolder.getInstance().getBluetoothClient().disconnect(pairBean.address);
        unbindDevice();
        notifyConfigError(errorCode, errorMsg);
    }


    @Override
    public BLEDpResponseBean getDpResponseBean() {
        return stateHelper.getAllDpResponse();
    }

    @Override
    public int readRssi(final BleRssiListener listener) {
        BleClientHolder.getInstance().getBluetoothClient().readRssi(pairBean.address, new BleReadRssiResponse() {
            @Override
            public void onResponse(int code, Integer data) {
                if (listener != null) {
                    listener.onResult(code == 0, data);
                }
            }
        });
        // Always returns 0 at once. The reading arrives later through the listener, with success
        // meaning response code 0.
        return 0;
    }

    @Override
    public void logStateLock() {
        L.d(LOG_TAG, "checkStateLock: isConnected = " + isGattConnected());
        logMessage(requestThread.getCurrentRequest().toString());
    }

    /**
     * 写入帧（带响应）
     *
     * @return 数据是否发送
     */
    @Override
    public boolean writeFrame(final UUID service, final UUID character, final byte[] frame) {
        boolean result = false;
        L.v(LOG_TAG, "writeFrame frame =[" + ByteFormatter.toHexString(frame) + "],character = " + character);
        // Returns true once the write is handed to the client, not when it completes. The outcome
        // reaches the worker through notifyWriteResult. On false nothing is reported to the
        // worker.
        if (!TextUtils.isEmpty(pairBean.address) && service != null && character != null && isGattConnected()) {

            BleClientHolder.getInstance().getBluetoothClient().write(pairBean.address, service, character, frame, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    L.i(LOG_TAG, "onResponse: code = " + code);
                    logMessage("writeFrame frame =[" + ByteFormatter.toHexString(frame) + "] response code = " + code);
                    requestThread.notifyWriteResult(code == 0);
                }
            });
            // Only this branch hands anything to the client, so the worker receives a write result
            // only when true is returned.
            result = true;
        }
        return result;
    }

    /**
     * 写入帧（无响应，失败时重试）
     *
     * @return 数据是否发送
     */
    @Override
    public boolean writeFrameNoResponse(final UUID service, final UUID character, final byte[] frame) {
        boolean result = false;
        L.v(LOG_TAG, "writeFrameNoResponse frame =[" + ByteFormatter.toHexString(frame) + "],character = " + character);
        if (!TextUtils.isEmpty(pairBean.address) && service != null && character != null && isGattConnected()) {
            writeNoResponseWithRetry(0, service, character, frame);
            result = true;
        }

        return result;
    }

    private void writeNoResponseWithRetry(final int retry, final UUID service, final UUID character, final byte[] frame) {
        BleClientHolder.getInstance().getBluetoothClient().writeNoRsp(pairBean.address, service, character, frame, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                L.i(LOG_TAG, "onResponse: code = " + code);
                // Retry counts 0 to 3 give up to four attempts. For example, failures at retry 0,
                // 1, 2 and 3 report false once, after the fourth attempt.
                if (code == 0) {
                    requestThread.notifyWriteResult(true);
                } else if (retry < 3) {
                    L.e(LOG_TAG, "writeNoResponse() called with: retry = [" + retry + "]," +
                            " service = [" + service + "], character = [" + character + "], frame = [" + ByteFormatter.toHexString(frame) + "]");
                    writeNoResponseWithRetry(retry + 1, service, character, frame);
                } else {
                    requestThread.notifyWriteResult(false);
                }
            }
        });
    }

    void logMessage(String msg) {
        BleLogger.INSTANCE.logBle(pairBean.address, msg);
    }

    void logError(String msg) {
        // Goes to the upgrade log rather than the general BLE log used by logMessage.
        BleLogger.INSTANCE.logUpgrade(pairBean.address, msg);
    }

    /**
     * Receives every frame from both the config and the main subscription.
     */
    abstract void onCharacterNotify(UUID service, UUID character, byte[] frame);

    /**
     * Called from code 108, after listeners have been told of success.
     */
    abstract void onConfigSuccess();

    /**
     * Called at 205, after the 10 s timer (121) is armed. 117, 101, 102, success or an error must
     * cancel that timer in time.
     */
    abstract void onConfigStart();

    /**
     * Called when code 117 arrives after a successful device query.
     */
    abstract void onConfigStop();


    /**
     * 按步骤处理连接后的流程
     *
     * @param flags 1 -> 连接成功， 2 -> 查询设备成功， 3 -> 配网成功， 4 -> 开始升级
     */
    private void dispatchOtaStep(int flags) {
        switch (flags) {
            case 1://连接成功
                // Arming 121 before the subclass starts means the subclass has 10 s to reach 117,
                // success or an error.
                handler.sendEmptyMessageDelayed(121, 10000L);
                onConfigStart();
                break;
            case 2:
                onConfigStop();
                break;
            case 3: {
                onConfigSuccess();
                break;
            }
            case 4:
                // A second start while upgrading only logs. The type and listener set by
                // startUpgrade still take effect.
                if (upgrading.get()) {
                    L.e(LOG_TAG, "already in ota ing");
                    return;
                }

                // The first watchdog is 2 × 15000 = 30000 ms, and each progress report then
                // shortens it to 15000 ms.
                handler.sendEmptyMessageDelayed(307, UPGRADE_TIMEOUT_MS * 2);
                upgrading.set(true);
                // BLOCK stays set until onUpgradeFail or onUpgradeSuccess restores NORMAL.
                requestThread.setLevel(XRequest.Level.BLOCK);
                onUpgradeStart();
                break;
            default:
                break;
        }
    }

    /**
     * Called on the main thread once per upgrade, after the watchdog and BLOCK level are set.
     */
    abstract void onUpgradeStart();

    /**
     * Polled each time code 306 arrives.
     */
    abstract int getUpgradePercent();

    void reportFirmwareResult(boolean isSucecess, String errorMsg) {
        // Forwards the outcome to logDeleteResult together with this device's devId.
        MeshLogReporter.logDeleteResult(pairBean.devId, isSucecess, errorMsg);
    }
}
