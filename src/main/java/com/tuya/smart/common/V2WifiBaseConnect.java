/*
 * Drives a BLE device through connect, notify setup, key exchange and pairing, posting each step
 * as a message to a main-looper handler so the steps run in order on one thread. setDeviceInfo
 * fills the shared PairBean. connectDevicePhy then starts a GATT connection, checkGattServices
 * confirms the notify and write characteristics, enableNotify subscribes, and requestAuthKey sends
 * the first secured command. The device-info reply triggers sendPairCommand, and the pair reply
 * ends in notifyConnectSuccess or onConnectError. Outgoing requests go through a write worker
 * queue; incoming notifications are parsed and either handled here or passed to the subclass via
 * onRet.
 */
package com.tuya.smart.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.connect.bean.PairBean;
import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
import com.tuya.sdk.ble.core.packet.bean.PairRep;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.core.sender.XRequest;
import com.tuya.sdk.blelib.connect.listener.BleConnectStatusListener;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.blelib.model.BleGattCharacter;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.smart.android.ble.api.ConfigErrorBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class V2WifiBaseConnect implements Handler.Callback, BleControllerApi, ConnectStateLogger {
    /**
     * Values held in connectStatus; isConnected also compares STATUS_CONNECTED's value against the
     * Bluetooth client's own status code.
     */
    private static final int STATUS_IDLE = 0;
    private static final int STATUS_CONNECTING = 1;
    private static final int STATUS_DISCONNECTED = 3;
    private static final int STATUS_CONNECTED = 2;
    private static final String LOG_TAG = "tyble_V2WIFIBaseConnect";
    /**
     * Callers waiting on the current connect attempt; each is notified once with success or error,
     * and then the list is cleared. Copy-on-write lets connectDevicePhy add entries while a
     * notification loop runs over a snapshot.
     */
    private final List<ConnectCallback> connectCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so every pipeline step dispatched through handleMessage runs on
     * the main thread, whichever Bluetooth or network callback posted it.
     */
    protected SafeHandler handler = new SafeHandler(Looper.getMainLooper(), this);
    /**
     * Timestamp refreshed when a GATT connect starts, when it returns, and on success.
     */
    long connectTime = 0L;
    /**
     * Filled only when the auth-key server reports DEVICE_ALREADY_BIND, just before the attempt
     * fails with code 114; reset to null at each auth-key request.
     */
    ConfigErrorBean configError = null;
    /**
     * True only between connectToGatt and its connect response, so a link drop during the connect
     * attempt does not fail the waiting callbacks.
     */
    private boolean isConnecting = false;
    /**
     * tag: {@link #STATUS_IDLE}, {@link #STATUS_CONNECTING}, {@link #STATUS_CONNECTED}
     */
    private AtomicInteger connectStatus = new AtomicInteger(STATUS_IDLE);
    /**
     * Reacts only to the disconnect status. A drop after a successful connection marks the link
     * disconnected and hands off to the subclass's onReconnect. Outside a pending GATT connect,
     * the waiting callbacks are failed via message 208, which calls notifyConnectError without
     * issuing another disconnect.
     */
    private final BleConnectStatusListener connectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String address, int status) {
            log("onConnectStatusChanged mac " + address + " mStatus " + status + ", mStatus = " + connectStatus.get() + ", this " + this);
            switch (status) {
                // device disconnected
                case 32:
                    if (connectStatus.get() == STATUS_CONNECTED) {
                        connectStatus.set(STATUS_DISCONNECTED);
                        onReconnect();
                    }

                    if (!isConnecting) {
                        handler.sendEmptyMessage(208);
                    }
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Receives both the notify subscription result and every later notification; subscription
     * success (code 0) moves on to requestAuthKey via message 204, and any other code fails the
     * attempt through message 203.
     */
    private BleNotifyResponse notifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            onFrameReceived(value);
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
     * Used only to fetch the server auth key for devices in the no-config state.
     */
    BleDeviceApi authService = new BleDeviceApi();
    /**
     * Write worker that serialises outgoing requests; writeFrame and writeFrameNoRsp report each
     * write's outcome to it through notifyWriteResult.
     */
    private WriteWorkerThread commandQueue = new WriteWorkerThread(this);
    /**
     * Shared pairing state: identity fields come from setDeviceInfo, and key material comes from
     * the device-info reply and the auth-key server.
     */
    PairBean pairInfo;
    /**
     * Turns raw notification bytes into Ret objects in onFrameReceived.
     */
    private KeyedFlagSource responseParser;

    /**
     * Starts the write worker once per instance and creates the parser with this instance, so the
     * worker is already running before any request is queued.
     */
    V2WifiBaseConnect() {
        commandQueue.start();
        pairInfo = new PairBean();
        responseParser = new KeyedFlagSource(this);
    }

    /**
     * Must run before connectDevicePhy, because an empty address makes the connect fail at once
     * with code 200. The device counts as paired whenever devId is non-empty. The status listener
     * is registered for this address, so link drops reach connectStatusListener until release
     * unregisters it.
     */
    public void setDeviceInfo(String address,
                              int deviceType,
                              String loginKey,
                              String devId,
                              String uuid,
                              String productId,
                              String devName,
                              Map<String, Object> params) {
        pairInfo.address = address;
        pairInfo.deviceType = deviceType;
        pairInfo.loginKey = loginKey;
        pairInfo.devId = devId;
        pairInfo.isPaired = !TextUtils.isEmpty(pairInfo.devId);
        pairInfo.uuid = uuid;
        pairInfo.productId = productId;
        pairInfo.devName = devName;
        pairInfo.params = params;
        BleClientHolder.getInstance().getBluetoothClient().registerConnectStatusListener(pairInfo.address, connectStatusListener);
    }

    /**
     * A null parse result is ignored; every parsed Ret is logged and dispatched to
     * dealWithResponse.
     */
    private void onFrameReceived(byte[] value) {
        //log 命令数据
        log("received: " + ByteFormatter.toHexString(value));
        Ret ret = responseParser.parse(value);
        if (ret != null) {
            log("[parsed] " + ret);
            dealWithResponse(ret);
        }
    }

    /**
     * Routes replies by command code: code 0 is the reply to the command sent by requestAuthKey,
     * code 1 the reply to sendPairCommand, and every other code goes to the subclass through
     * onRet.
     */
    private void dealWithResponse(Ret ret) {
        if (ret.code == 0) {
            if (ret.reps.success() && ret.reps instanceof DeviceInfoRep) {
                DeviceInfoRep rep = (DeviceInfoRep) ret.reps;
                // Stores the device's versions, srand and auth key, which getSecretKey2 and
                // getSecretKey5 need for the pair command that message 117 triggers.
                pairInfo.dv = rep.deviceVersion;
                pairInfo.pv = rep.protocolVersion;
                pairInfo.srand = rep.srand;
                pairInfo.authKey = rep.authKey;
                pairInfo.oldDevId = rep.devId;
                pairInfo.newAuthKey = rep.newAuthKey;
                if (pairInfo.isNoConfig()) {
                    handler.sendEmptyMessage(117);
                } else {
                    handler.sendEmptyMessage(117);
                }
            } else {
                // A failed or unexpected code-0 reply fails the attempt through message 101, which
                // also disconnects.
                handler.sendEmptyMessage(101);
            }
        } else if (ret.code == 1) {
            // A failed pair reply is only logged; no message is posted, so the waiting callbacks
            // are not notified from here.
            if (!ret.reps.success()) {
                L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_PAIR parse error " + ret);
            } else if (ret.reps instanceof PairRep) {
                boolean bindSuccess = ((PairRep) ret.reps).bindStatus;
                if (bindSuccess) {
                    L.d(LOG_TAG, "dealWithResponse:FUN_SENDER_PAIR  bind success");
                    // Marks the device paired before message 108 reports success to the waiting
                    // callbacks.
                    pairInfo.isPaired = true;
                    handler.sendEmptyMessage(108);
                } else {
                    L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_PAIR bind fail");
                    handler.sendEmptyMessage(107);
                }
            }
        } else {
            onRet(ret);
        }
    }

    /**
     * Drops the waiting callbacks without notifying them.
     */
    public void clearConnectCallbacks() {
        connectCallbacks.clear();
    }

    /**
     * Adds the callback only once. It then fails at once for an empty address, or waits on an
     * attempt already in progress (the callback is notified when that attempt ends). If both the
     * stored state and the Bluetooth client agree the link is up, it reports success immediately;
     * otherwise it starts a new GATT connection.
     */
    void connectDevicePhy(ConnectCallback connectCallback) {
        log("connectDevicePhy() called " + this + ",address = " + pairInfo.address + ",callbacks size = " + connectCallbacks.size());
        if (!this.connectCallbacks.contains(connectCallback)) {
            this.connectCallbacks.add(connectCallback);
        }
        if (TextUtils.isEmpty(pairInfo.address)) {
            this.handler.sendEmptyMessage(200);
        } else if (connectStatus.get() == STATUS_CONNECTING) {
            log("connectDevice: already for STATUS_CONFIG_ING");
        } else if (connectStatus.get() == STATUS_CONNECTED && isConnected()) {
            notifyConnectSuccess();
        } else {
            connectToGatt();
        }
    }


    /**
     * Sets STATUS_CONNECTING before connecting, so concurrent connectDevicePhy calls only queue
     * their callbacks and a late auth-key response can tell whether the attempt is still live.
     */
    private void connectToGatt() {
        log("connectToGatt: ");
        this.connectStatus.set(STATUS_CONNECTING);
        this.isConnecting = true;
        this.connectTime = System.currentTimeMillis();
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(10000)
                .setServiceDiscoverRetry(3)
                .setServiceDiscoverTimeout(3000)
                .build();
        BleClientHolder.getInstance().getBluetoothClient().connect(pairInfo.address, options, new BleConnectResponse() {
            @Override
            public void onResponse(int i, Object o) {
                onConnectResult(i, (BleGattProfile) o);
            }

            // Only the profile decides the outcome: a null profile fails with code 200 whatever
            // the result code, and otherwise the discovered services are checked. The command
            // queue is reset and isConnecting is cleared in both cases.
            public void onConnectResult(int code, BleGattProfile profile) {
                L.d(LOG_TAG, "connect onResponse code " + code);
                commandQueue.reset();
                connectTime = System.currentTimeMillis();
                isConnecting = false;
                if (profile == null) {
                    handler.sendEmptyMessage(200);
                } else {
                    checkGattServices(profile.getServices());
                }
            }
        });
    }

    /**
     * Sets bit 0x01 for the notify characteristic and 0x02 for the write characteristic, found in
     * any service; both must be present. Example: finding only the notify characteristic gives
     * 0x01, and 0x01 & 0x03 is not 0x03, so message 201 fails the attempt and disconnects.
     */
    private void checkGattServices(List<BleGattService> services) {
        int result = 0;
        for (BleGattService service : services) {
            for (BleGattCharacter character : service.getCharacters()) {
                if (character.getUuid().equals(BleConstants.NOTIFY_CHARACTER_UUID)) {
                    result |= 0x01;
                } else if (character.getUuid().equals(BleConstants.WRITE_CHARACTER_UUID)) {
                    result |= 0x02;
                }
            }
        }
        if ((result & 0x03) == 0x03) {
            L.d(LOG_TAG, "initRemoteDeviceData ... send CONNECT_DISCOVER_SERVICE");
            // Enabling notifications is delayed by 200 ms through message 202 rather than called
            // directly.
            handler.sendEmptyMessageDelayed(202, 200L);
        } else {
            L.d(LOG_TAG, "initRemoteDeviceData ... data error.");
            handler.sendEmptyMessage(201);
        }
    }

    /**
     * Subscribes to the notify characteristic; the outcome arrives in notifyResponse.onResponse.
     */
    private void enableNotify() {
        BleClientHolder.getInstance().getBluetoothClient().notify(pairInfo.address, BleConstants.NOTIFY_SERVICE_UUID, BleConstants.NOTIFY_CHARACTER_UUID, notifyResponse);
    }

    @Override
    public boolean handleMessage(Message msg) {
        log("handleMessage:base msg.what = " + msg.what + ", codeMsg = " + TuyaErrorCode.getErrorName(msg.what));
        switch (msg.what) {
            case 202:
                enableNotify();
                break;
            case 204:
                requestAuthKey();
                break;
            case 203:
                onConnectError(203);
                break;
            case 108:
                notifyConnectSuccess();
                break;
            case 208:
                notifyConnectError(208);
                break;
            case 201:
                onConnectError(201);
                break;
            case 117:
                sendPairCommand();
                break;
            case 101:
                onConnectError(101);
                break;
            case 107:
                onConnectError(107);
                break;
            case 200:
                onConnectError(200);
                break;
            case 110:
                onConnectError(110);
                break;
            case 114:
                onConnectError(114);
                break;
            case 207:
                onConnectError(207);
                break;

        }
        return false;
    }

    /**
     * Notifies a snapshot of the callbacks and then clears the list, so each waiting caller hears
     * once per attempt and later attempts start with only new callbacks.
     */
    private void notifyConnectSuccess() {
        log("notifyConnectSuccess , connectCallbacks size = " + connectCallbacks.size());
        connectTime = System.currentTimeMillis();
        this.connectStatus.set(STATUS_CONNECTED);
        synchronized (connectCallbacks) {
            List<ConnectCallback> currBackList = new ArrayList<>(connectCallbacks);
            for (ConnectCallback listener : currBackList) {
                listener.onConnectSuccess();
            }
            currBackList.clear();
            this.connectCallbacks.clear();

        }
    }

    /**
     * Disconnects first, so the link is dropped before callers hear of the failure.
     */
    private void onConnectError(int code) {
        L.d(LOG_TAG, "onConnectError() called with: code = [" + code + "], disconnect address = " + pairInfo.address);
        BleClientHolder.getInstance().getBluetoothClient().disconnect(pairInfo.address);
        notifyConnectError(code);
    }

    /**
     * Converts the internal code with TuyaErrorCode into the sub-code and message the callbacks
     * receive, then clears the callbacks as notifyConnectSuccess does.
     */
    private void notifyConnectError(int code) {
        log("notifyConnectError() called with: code = [" + code + "], msg = [" + TuyaErrorCode.getErrorName(code) + "], disconnect address = " + pairInfo.address);
        this.connectStatus.set(STATUS_DISCONNECTED);
        synchronized (connectCallbacks) {
            List<ConnectCallback> currBackList = new ArrayList<>(connectCallbacks);
            for (ConnectCallback callback : currBackList) {
                callback.onConnectError(TuyaErrorCode.getSubCode(code), TuyaErrorCode.getErrorMessage(code));
            }
            currBackList.clear();
            this.connectCallbacks.clear();
        }
    }

    /**
     * Asks the Bluetooth client for its live status for this address rather than trusting
     * connectStatus; the result is true only when that status equals STATUS_CONNECTED's value.
     */
    boolean isConnected() {
        return BleClientHolder.getInstance().getBluetoothClient().getConnectStatus(pairInfo.address) == STATUS_CONNECTED;
    }

    @Override
    public void logConnectState() {
        L.d(LOG_TAG, "checkStateLock: isConnected = " + isConnected());
    }

    /**
     * @param frame data frame to send
     */
    @Override
    public boolean writeFrame(UUID serviceUuid, UUID characterUuid, byte[] frame) {
        // Returns false without writing when the address is empty, either UUID is null, or the
        // link is down. True means only that the write was submitted; its result reaches the
        // command queue later via notifyWriteResult, with code 0 counted as success.
        boolean result = false;
        if (TextUtils.isEmpty(pairInfo.address)) {
            return result;
        } else if (serviceUuid == null || characterUuid == null) {
            return result;
        } else if (!isConnected()) {
            return result;
        }

        BleClientHolder.getInstance().getBluetoothClient()
                .write(pairInfo.address, serviceUuid, characterUuid, frame, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        log("writeFrame frame =[" + ByteFormatter.toHexString(frame) + "] response code = " + code);
                        commandQueue.notifyWriteResult(code == 0);
                    }
                });
        result = true;
        return result;
    }

    @Override
    public boolean writeFrameNoRsp(UUID serviceUuid, UUID characterUuid, byte[] frame) {
        //log 命令数据
        L.v(LOG_TAG, "writeFrame frame =[" + ByteFormatter.toHexString(frame) + "],character = " + characterUuid);
        // Same checks and result reporting as writeFrame, but uses a write without response.
        boolean result = false;
        if (TextUtils.isEmpty(pairInfo.address)) {
            return result;
        } else if (serviceUuid == null || characterUuid == null) {
            return result;
        } else if (!isConnected()) {
            return result;
        }
        BleClientHolder.getInstance().getBluetoothClient()
                .writeNoRsp(pairInfo.address, serviceUuid, characterUuid, frame,
                        new BleWriteResponse() {
                            @Override
                            public void onResponse(int i) {
                                L.i(LOG_TAG, "onResponse: code = " + i);
                                commandQueue.notifyWriteResult(i == 0);
                            }
                        });
        result = true;
        return result;

    }

    /**
     * Logs both to logcat and to BleLogger, keyed by the device address.
     */
    void log(String msg) {
        L.i(LOG_TAG, "Log[" + msg + "]");
        BleLogger.INSTANCE.logBle(pairInfo.address, msg);

    }

    @Override
    public byte[] getSecretKey(int securityFlag) {
        byte[] secretKey = null;
        if (securityFlag == 1) {
            secretKey = getSecretKey1();
        } else if (securityFlag == 2) {
            secretKey = getSecretKey2();
        } else if (securityFlag == 3) {
            secretKey = getSecretKey3();
        } else if (securityFlag == 4) {
            secretKey = getSecretKey4();
        } else if (securityFlag == 5) {
            secretKey = getSecretKey5();
        }
        return secretKey;

    }

    /**
     * Hex-decodes the server auth key stored by requestAuthKey. An empty or unset key gives an
     * empty array, as happens after a failed auth-key request, which stores an empty string.
     */
    private byte[] getSecretKey1() {
        log("getSecretKey1() called");
        return !TextUtils.isEmpty(pairInfo.serverAuthKey) ? IntBytes.decodeHex(pairInfo.serverAuthKey) : new byte[0];
    }

    /**
     * Needs srand and authKey from the device-info reply, and otherwise returns an empty array.
     * The base key is the decoded server key when the device reports newAuthKey, or else the MD5
     * of the auth key's bytes in the platform default charset. The result is the MD5 of that base
     * key followed by srand.
     */
    private byte[] getSecretKey2() {
        log("getSecretKey2() called");
        if (pairInfo.srand == null || pairInfo.authKey == null) {
            return new byte[0];
        }

        byte[] key1;
        if (pairInfo.newAuthKey) {
            key1 = getSecretKey1();
        } else {
            key1 = DigestUtil.md5(pairInfo.authKey.getBytes());
        }
        byte[] buff = ByteArrayCrcUtil.concatBytes(key1, pairInfo.srand);
        return DigestUtil.md5(buff);
    }

    /**
     * Flag 3 always yields an empty key.
     */
    private byte[] getSecretKey3() {
        log("[secretKey]getSecretKey3");
        return new byte[0];
    }

    /**
     * MD5 of the login key's bytes; used for the first secured command when the device is not in
     * the no-config state.
     */
    private byte[] getSecretKey4() {
        log("[secretKey]getSecretKey4");
        if (TextUtils.isEmpty(pairInfo.loginKey)) {
            return new byte[0];
        } else {
            byte[] b_login_key = IntBytes.toBytes(pairInfo.loginKey);
            return DigestUtil.md5(b_login_key);
        }
    }

    /**
     * MD5 of the login key bytes followed by srand, so it stays empty until the device-info reply
     * has supplied srand; it secures the pair command for configured devices.
     */
    byte[] getSecretKey5() {
        log("[secretKey]getSecretKey5");
        if (TextUtils.isEmpty(pairInfo.loginKey) || pairInfo.srand == null) {
            return new byte[0];
        } else {
            byte[] b_login_key = IntBytes.toBytes(pairInfo.loginKey);
            byte[] buff = ByteArrayCrcUtil.concatBytes(b_login_key, pairInfo.srand);
            return DigestUtil.md5(buff);
        }
    }

    /**
     * For no-config devices, fetches an encrypted auth key from the server by uuid and sends the
     * flag-1 command with the server's random as IV. Otherwise, sends the flag-4 command keyed by
     * the login key, with no IV. Either command's reply arrives as a code-0 Ret in
     * dealWithResponse.
     */
    private void requestAuthKey() {
        if (pairInfo.isNoConfig()) {
            configError = null;
            authService.getAuthKey(pairInfo.uuid, new Business.ResultListener<AuthKeyBean>() {
                @Override
                public void onFailure(BusinessResponse businessResponse, AuthKeyBean s, String s2) {
                    log("[getAuthKey]onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                    pairInfo.serverAuthKey = "";
                    handler.sendEmptyMessage(110);
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s2) {
                    log("onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + authKeyBean + "], s2 = [" + s2 + "]");
                    // Drops the result if the attempt ended in the meantime, for example after a
                    // disconnect or release.
                    if (connectStatus.get() != STATUS_CONNECTING) {
                        return;
                    }
                    // A device already bound elsewhere fails the attempt with code 114, after the
                    // server's details are recorded in configError for the caller.
                    if (TextUtils.equals(authKeyBean.getErrorCode(), "DEVICE_ALREADY_BIND")) {
                        configError = new ConfigErrorBean();
                        configError.devId = authKeyBean.getDevId();
                        configError.errorCode = authKeyBean.getErrorCode();
                        configError.errorMsg = authKeyBean.getErrorMsg();
                        configError.iconUrl = authKeyBean.getIconUrl();
                        configError.name = authKeyBean.getName();
                        handler.sendEmptyMessage(114);
                        return;
                    }
                    // Stored before sending because getSecretKey1 reads it, and getSecretKey2
                    // reuses it for devices that report newAuthKey.
                    pairInfo.serverAuthKey = authKeyBean.encryptedAuthKey;
                    sendCommand(getSecretKey1(), IntBytes.decodeHex(authKeyBean.random), 1);
                }
            });
        } else {
            sendCommand(getSecretKey4(), null, 4);
        }

    }

    /**
     * Builds a code-0 request with no payload. Its callback only logs, because the device's answer
     * arrives as a notification and is handled in dealWithResponse.
     */
    private void sendCommand(byte[] authKey, byte[] random, int securityFlag) {
        X2Request request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(0)
                .setInput(new byte[0])
                .setInputLength(0)
                .setSecretKey(authKey)
                .setIv(random)
                .setSecurityFlag(securityFlag)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(LOG_TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(LOG_TAG, "onCommandSuccess() called");
                    }
                })
                .build();
        sendRequest(request);
    }

    /**
     * send pair command to BLE device
     */
    private void sendPairCommand() {
        // A 20-character uuid is base62-decoded and padded with 0xFF bytes up to 16; for example,
        // a 15-byte decode gets one 0xFF byte appended. Decodes of 16 bytes or more are left as
        // they are, and other uuids are sent as their raw bytes.
        byte[] b_uuid;
        if (pairInfo.uuid.length() == 20) {
            b_uuid = Base62Codec.decodeBase62(pairInfo.uuid);
            int remind = 16 - b_uuid.length;
            if (remind > 0) {
                byte[] b_remind = new byte[remind];
                Arrays.fill(b_remind, (byte) -1);
                b_uuid = ByteArrayCrcUtil.concatBytes(b_uuid, b_remind);
            }
        } else {
            b_uuid = IntBytes.toBytes(pairInfo.uuid);
        }

        byte[] b_login_key;
        byte[] b_device_id;
        // No-config devices send a zeroed 6-byte login key and a zeroed 22-byte device id.
        if (pairInfo.isNoConfig()) {
            b_login_key = new byte[6];
            b_device_id = new byte[22];
            Arrays.fill(b_login_key, (byte) 0);
            Arrays.fill(b_device_id, (byte) 0);
        } else {
            b_login_key = IntBytes.toBytes(pairInfo.loginKey);
            b_device_id = IntBytes.toBytes(pairInfo.devId);
        }
        List<byte[]> items = new ArrayList<>();
        items.add(b_uuid);
        items.add(b_login_key);
        items.add(b_device_id);
        // The payload order is uuid, login key, device id; if concatByteList returns null, nothing
        // is sent.
        byte[] data = ByteArrayCrcUtil.concatByteList(items);

        if (data != null) {
            X2Request request;
            // No-config devices are secured with flag 2, built from the device's srand and auth
            // key; configured devices use flag 5, built from the login key and srand.
            if (pairInfo.isNoConfig()) {
                request = new X2Request.Builder()
                        .setAckSn(0)
                        .setCode(1)
                        .setInput(data)
                        .setInputLength(data.length)
                        .setSecretKey(getSecretKey2())
                        .setSecurityFlag(2)
                        .setResponse(new CommandCallback() {
                            @Override
                            public void onError(Exception e) {
                                L.e(LOG_TAG, "onError: " + e.getMessage());
                            }

                            @Override
                            public void onSuccess() {
                                L.d(LOG_TAG, "onCommandSuccess() called");
                            }
                        })
                        .build();
            } else {
                request = new X2Request.Builder()
                        .setAckSn(0)
                        .setCode(1)
                        .setInput(data)
                        .setInputLength(data.length)
                        .setSecretKey(getSecretKey5())
                        .setSecurityFlag(5)
                        .setResponse(new CommandCallback() {
                            @Override
                            public void onError(Exception e) {
                                L.e(LOG_TAG, "onError: " + e.getMessage());
                            }

                            @Override
                            public void onSuccess() {
                                L.d(LOG_TAG, "onCommandSuccess() called");
                            }
                        })
                        .build();
            }
            sendRequest(request);
        }

    }

    /**
     * Clearing all handler messages stops any queued pipeline step, such as the delayed notify
     * setup, from running after the disconnect. The status listener stays registered.
     */
    void disconnectDevice() {
        this.connectStatus.set(STATUS_DISCONNECTED);
        this.handler.removeCallbacksAndMessages(null);
        BleClientHolder.getInstance().getBluetoothClient().disconnect(pairInfo.address);
    }

    /**
     * Also stops the write worker started in the constructor and unregisters the status listener
     * added in setDeviceInfo.
     */
    void release() {
        this.connectStatus.set(STATUS_DISCONNECTED);
        this.handler.removeCallbacksAndMessages(null);
        commandQueue.stopWorker();
        BleClientHolder.getInstance().getBluetoothClient().disconnect(pairInfo.address);
        BleClientHolder.getInstance().getBluetoothClient().unregisterConnectStatusListener(pairInfo.address, connectStatusListener);
    }

    void sendRequest(XRequest req) {
        // fall back to the default write channel when no target is set
        if (req.getCharacterUuid() == null) {
            req.setServiceUuid(BleConstants.WRITE_SERVICE_UUID);
            req.setCharacterUuid(BleConstants.WRITE_CHARACTER_UUID);
        }
        // Requests are queued on the write worker rather than written here.
        commandQueue.addRequest(req);
    }

    /**
     * Receives every parsed reply whose code is neither 0 nor 1.
     */
    abstract void onRet(Ret ret);


    /**
     * Called from the status listener when an established link drops, after connectStatus has been
     * set to STATUS_DISCONNECTED.
     */
    abstract void onReconnect();


    /**
     * Each registered callback receives at most one of these per attempt and is then removed.
     */
    public interface ConnectCallback {
        void onConnectSuccess();

        void onConnectError(String errorCode, String errorMessage);
    }
}
