/*
 * Drives a BLE Wi-Fi provisioning session: setConfigParams stores the target device, connectDevice
 * checks the credentials, then connectGatt opens GATT and enableNotify subscribes, after which a
 * key-exchange frame (type 0xE0), the device's reply, a session-key derivation and an encrypted
 * Wi-Fi frame (type 0xE1) run as a chain of callbacks and handler posts. Once the device
 * acknowledges, the link is dropped and checkConfigResult polls the cloud by token until an online
 * device appears, then updateDevice fetches it and reports success. The shared status flag, the
 * single main-thread handler and pairBean tie the steps together. notifyError and
 * notifyConfigSuccess both end a session, clear every pending post and notify all listeners.
 */
package com.tuya.smart.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.analysis.BleWifiStatHelper;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.connect.bean.PairBean;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleReadRssiResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.blelib.model.BleGattCharacter;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.config.bean.ConfigDevResp;
import com.tuya.smart.interior.device.bean.GwDevResp;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * wifi v1
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleWifiController implements BleWifiControllerApi {
    private static final String TAG = "tyble_WifiV1Controller";
    /**
     * STATUS_IDLE means no session or a finished one; STATUS_CONFIG_ING is set only by connectGatt
     * and cleared by notifyError or notifyConfigSuccess.
     */
    private static final int STATUS_IDLE = 0;
    private static final int STATUS_CONFIG_ING = 1;
    /**
     * Delay before the first key-exchange write and between cloud polls.
     */
    private static final long RETRY_INTERVAL = 2000L;
    /**
     * Overall session cap: the timeout post from connectGatt stays queued through cloud polling,
     * so the whole flow fails with code 106 after 80 s unless an end path removes it.
     */
    private static final long CONFIG_TIMEOUT = 80000L;
    /**
     * Wait after disconnecting before the first cloud poll.
     */
    private static final long DISCONNECT_DELAY = 4000L;

    /**
     * Sent encrypted as the key-exchange payload and later XORed with the device's decrypted
     * random; xorBytes assumes it has at least as many bytes as that random.
     */
    private static byte[] MIX_KEY = new byte[]{1, 2, 3, 4, 5, 6};
    /**
     * Passed as the key argument to AesCipher2 during key exchange and as the second input when
     * deriving the session key.
     */
    private static byte[] EMPTY_BYTES = new byte[0];

    /**
     * Copy-on-write list, so addListener can run while a notify loop is iterating.
     */
    private final List<ConfigListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Credentials copied from pairBean.params by connectDevice and sent in the 0xE1 JSON; token
     * also keys the stats records and cloud lookup.
     */
    private String token = "";
    private String ssid = "";
    private String password = "";
    /**
     * Derived in handleResponse from the 0xE0 reply; sendWifiInfo and the 0xE1 decryption both
     * depend on it, so the Wi-Fi frame must come after key exchange.
     */
    private byte[] sessionKey;
    /**
     * Bytes still expected for the frame being reassembled in enableNotify; values of zero or less
     * mean the frame is complete.
     */
    private int remainingLength = 0;
    /**
     * Raw notification packets of the current frame, concatenated when remainingLength runs out.
     */
    private List<byte[]> receiveBuffer = new ArrayList<>();
    /**
     * Queue of 20-byte chunks still to write; each successful write pops the next.
     */
    private List<byte[]> pendingPackets;

    /**
     * Atomic so the isIdle checks in network and BLE callbacks see the value set by notifyError or
     * notifyConfigSuccess.
     */
    private AtomicInteger status = new AtomicInteger(STATUS_IDLE);
    /**
     * Reason code passed to the failure stats; write failures do not set it, so they report the
     * value left from earlier in the session.
     */
    private String errorCode = "";
    /**
     * Refreshed on connect, each GATT response, disconnect and success; exposed through
     * getLastActiveTime.
     */
    private long lastActiveTime = 0;
    /**
     * All delays and the timeout run on the main thread, and removeCallbacksAndMessages(null) on
     * this handler cancels every one of them at once.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private UUID serviceUuid = UUID.fromString("");
    private UUID writeCharUuid = UUID.fromString("");
    private UUID notifyCharUuid = UUID.fromString("");
    /**
     * Session start, used by notifyConfigSuccess to report elapsed seconds.
     */
    private long startTime = 0L;

    /**
     * Reused for every cloud poll, so a single instance is posted and cleared by the handler.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            checkConfigResult();
        }
    };

    private BleDeviceApi tokenApi = new BleDeviceApi();
    private PairBean pairBean = new PairBean();

    /**
     * OTA, status queries, DP sending and data channels are not offered in this mode; each reports
     * failure to its callback right away.
     */
    @Override
    public void startOtaUpgrade(String binPackagePath, int type, String version, OnBleUpgradeListener listener) {
        listener.onFail("error", "not support");
    }

    /**
     * Delegates to queryWifiInfo, which always reports "not support".
     */
    @Override
    public void requestStatus(IResultCallback iResultCallback) {
        queryWifiInfo(iResultCallback);
    }

    @Override
    public void queryWifiInfo(IResultCallback iControlCallback) {
        iControlCallback.onError("error", "not support");
    }

    @Override
    public void sendDps(String devId, String dps, IResultCallback iControlCallback) {
        iControlCallback.onError("error", "not support");
    }

    /**
     * Connects to a device using the provided pairing information
     * This method initializes the device connection process in the following steps:
     * 1. Checks if already in configuration state
     * 2. Validates pairing parameters (SSID, token)
     * 3. Stores the Wi-Fi credentials and token
     * 4. Initiates GATT connection
     */
    @Override
    public void connectDevice() {
        L.d(TAG, "connectDevice() called " + this + ",address = " + pairBean.address);
        // Rejects a second start while a session runs, so the first session's timeout and
        // callbacks stay the only ones.
        if (status.get() == STATUS_CONFIG_ING) {
            L.e(TAG, "connectDevice: already for STATUS_CONFIG_ING");
            return;
        }
        // Extract and validate pairing parameters
        String ssid = "";
        String pwd = "";
        String token = "";
        // Parse configuration parameters if available
        if (pairBean.params != null) {
            // Values are cast to String, so a non-String entry under these keys throws
            // ClassCastException.
            ssid = (String) pairBean.params.get("ssid");
            pwd = (String) pairBean.params.get("password");
            token = (String) pairBean.params.get("token");
            String cid = (String) pairBean.params.get("mac");
        }

        // Both SSID and token are required; a missing password is allowed and becomes an empty
        // string below.
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(token)) {
            notifyError("param error");
            return;
        }

        if (pwd == null) pwd = "";
        this.token = token;
        this.ssid = ssid;
        this.password = pwd;

        // The credentials are stored even when the address check fails, and notifyError then
        // reports the failure.
        if (TextUtils.isEmpty(pairBean.address)) {
            L.e(TAG, "checkAddress: address is null,");
            notifyError("address is null");
        } else {
            connectGatt();
        }
    }

    /**
     * Only fills pairBean; directly is not kept, and connectDevice must run afterwards to start
     * the session.
     */
    @Override
    public void setConfigParams(boolean directly, boolean isForce, String address, int deviceType, String loginKey, String devId, String uuid, String productId, String devName, Map<String, Object> params) {
        pairBean.address = address;
        pairBean.deviceType = deviceType;
        pairBean.loginKey = loginKey;
        pairBean.devId = devId;
        // A device counts as paired whenever a device id was supplied.
        pairBean.isPaired = !TextUtils.isEmpty(pairBean.devId);
        pairBean.uuid = uuid;
        pairBean.productId = productId;
        pairBean.devName = devName;
        pairBean.params = params;
        pairBean.isForce = isForce;
    }

    /**
     * Establishes GATT connection with the device and sets up initial authentication
     * This method performs the following steps:
     * 1. Updates status and timestamps
     * 2. Records configuration statistics
     * 3. Sets up connection parameters
     * 4. Establishes GATT connection
     * 5. Verifies required service characteristics
     * 6. Enables notifications if service is valid
     */
    private void connectGatt() {
        // Update device status and record initial timestamps
        status.set(STATUS_CONFIG_ING);
        // Resets the reason code so an earlier session's code does not leak into this one.
        errorCode = "";
        startTime = System.currentTimeMillis();
        lastActiveTime = System.currentTimeMillis();

        // Initialize statistical tracking for WIFI configuration
        BleWifiStatHelper.INSTANCE.startBleWifiConfigRecord(token, false);
        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token");
        BleWifiStatHelper.INSTANCE.onConfigStatEventStart(token, false);

        // Up to 3 connect attempts of 10 s each and 3 service-discovery attempts of 3 s each.
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(10 * 1000)
                .setServiceDiscoverRetry(3)
                .setServiceDiscoverTimeout(3 * 1000)
                .build();

        // Posted before connecting so it also covers the GATT phase; only notifyError and
        // notifyConfigSuccess remove it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                errorCode = "106";
                notifyError("time out");
            }
        }, CONFIG_TIMEOUT);
        // The response arrives once, after the library's retries; any nonzero code fails the
        // session with 101.
        BleClientHolder.getInstance().getBluetoothClient().connect(pairBean.address, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                // Counts any GATT response as activity, even a failed one.
                lastActiveTime = System.currentTimeMillis();
                if (code == 0) {
                    // Look up the configuration service
                    BleGattService profile = data.getService(serviceUuid);
                    if (profile == null) {
                        errorCode = "101";
                        notifyError("pro file is null");
                        return;
                    }

                    // Check that it has our needed characters
                    boolean isW = false;
                    boolean isN = false;
                    // Both the write and the notify characteristics must exist in the service;
                    // either one missing fails with 102.
                    List<BleGattCharacter> d = profile.getCharacters();
                    for (BleGattCharacter character : d) {
                        if (character.getUuid().equals(writeCharUuid)) {
                            isW = true;
                        } else if (character.getUuid().equals(notifyCharUuid)) {
                            isN = true;
                        }
                    }

                    // Continues the chain only when both are found: enableNotify subscribes, and
                    // its success schedules key exchange.
                    if (isW && isN) {
                        enableNotify();
                    } else {
                        errorCode = "102";
                        notifyError("character error");
                    }
                } else {
                    errorCode = "101";
                    notifyError("connect error");
                }
            }
        });
    }

    /**
     * Posts a single delayed key-exchange write 2 s after notifications are enabled; it is not
     * repeated if the device never answers.
     */
    private void retryKeyExchange() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendKeyExchange();
            }
        }, RETRY_INTERVAL);
    }

    /**
     * Output is always 6 bytes; the loop runs over the first array's length, so it must be at most
     * 6 and the second array at least that long.
     */
    private byte[] xorBytes(byte[] one, byte[] two) {
        byte[] rd = new byte[6];
        for (int i = 0; i < one.length; i++) {
            byte temp = (byte) (one[i] ^ two[i]);
            rd[i] = temp;
        }
        return rd;
    }

    /**
     * Ends the session: idle first so late callbacks bail out, then disconnect, cancel the timeout
     * and any queued retry or send, record failure, and inform every listener.
     */
    private void notifyError(String msg) {
        L.e(TAG, "notifyError: msg = " + msg);
        status.set(STATUS_IDLE);
        BleClientHolder.getInstance().getBluetoothClient().disconnect(pairBean.address);
        handler.removeCallbacksAndMessages(null);
        BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(false, errorCode);
        BleWifiStatHelper.INSTANCE.onConfigStatEventFailure(token, errorCode, false);
        // Listeners are iterated over a snapshot, so a listener that edits the list during the
        // callback does not change this pass.
        synchronized (listeners) {
            List<ConfigListener> currBackList;
            currBackList = new ArrayList<>(listeners);
            for (ConfigListener listener : currBackList) {
                // Every failure reaches listeners with code -1; the specific reason goes only to
                // stats through errorCode.
                listener.onConfigFailure(pairBean.devId, pairBean.uuid, pairBean.devName, pairBean.isForce,
                        String.valueOf(-1), msg, null);
            }
            currBackList.clear();
        }
    }

    @Override
    public void cancelConfig() {
        // Cancelling is routed through the normal failure path with reason 100, so listeners
        // receive onConfigFailure.
        errorCode = "100";
        notifyError("cancel config");
    }

    private void notifyConfigSuccess(DeviceBean bean) {
        lastActiveTime = System.currentTimeMillis();
        status.set(STATUS_IDLE);
        // Removes the still-pending 80 s timeout and any poll so nothing fires after success.
        handler.removeCallbacksAndMessages(null);
        BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(true, "");
        // The cast applies before the division, so 12 345 ms gives 12 s.
        int delta = (int) (System.currentTimeMillis() - startTime) / 1000;
        BleWifiStatHelper.INSTANCE.onConfigStatEventSuccess(token, delta, false);
        synchronized (listeners) {
            List<ConfigListener> currBackList;
            currBackList = new ArrayList<>(listeners);
            for (ConfigListener listener : currBackList) {
                listener.onConfigSuccess(pairBean.uuid, bean);
            }
            currBackList.clear();
        }
    }

    /**
     * Enables notification on the receive channel to start authentication
     */
    private void enableNotify() {
        // Notifications arrive in pieces; this callback reassembles one frame and hands it to
        // handleResponse once all of its bytes are in.
        BleClientHolder.getInstance().getBluetoothClient().notify(pairBean.address, serviceUuid, notifyCharUuid, new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                L.d(TAG, "onNotify() called with: value = [" + ByteFormatter.toHexString(value) + "]");

                // A packet with a type at offset 3 and a length at offsets 4–5 starts a new frame;
                // anything else is treated as a continuation.
                if (value.length > 5) {
                    int type = value[3] & 0xFF;

                    if (type == 0xE0) {
                        // Declared payload length plus one for the trailing checksum, read
                        // big-endian: bytes 0x00 0x10 give 16 + 1 = 17.
                        int length = (((value[4] & 0xFF) << 8) | (value[5] & 0xFF)) + 1;
                        byte[] random = ByteArrayUtil.copyOfLength(value, 6, length);
                        // If copyOfLength returns only the 14 bytes present after offset 6 of a
                        // 20-byte packet, 3 bytes remain and the next packet completes the frame.
                        remainingLength = length - random.length;
                        receiveBuffer.clear();
                        receiveBuffer.add(value);
                    } else if (type == 0xE1) {
                        int length = (((value[4] & 0xFF) << 8) | (value[5] & 0xFF)) + 1;
                        byte[] data = ByteArrayUtil.copyOfLength(value, 6, length);
                        remainingLength = length - data.length;
                        receiveBuffer.clear();
                        receiveBuffer.add(value);
                    } else {
                        // Continuation packets are dropped unless a frame is open, so stray data
                        // without a header is ignored.
                        if (remainingLength > 0) {
                            receiveBuffer.add(value);
                            remainingLength -= value.length;
                        }
                    }
                } else {
                    if (remainingLength > 0) {
                        receiveBuffer.add(value);
                        remainingLength -= value.length;
                    }
                }

                // The whole length of each continuation packet is subtracted, so the count may go
                // negative; any value of zero or less completes the frame.
                if (remainingLength <= 0 && receiveBuffer.size() > 0) {
                    byte[] per = ByteArrayUtil.concatByteList(receiveBuffer);
                    receiveBuffer.clear();
                    handleResponse(per);
                    // Reset after handling so the next header starts fresh.
                    remainingLength = 0;
                }
            }

            @Override
            public void onResponse(int code) {
                // Success of the subscription, not a notification; this is what moves the flow to
                // key exchange.
                if (code == 0) {
                    retryKeyExchange();
                } else {
                    errorCode = "103";
                    notifyError(" notify error");
                }
            }
        });
    }

    private void handleResponse(byte[] value) {
        // Frames whose type byte is neither 0xE0 nor 0xE1 are ignored without error.
        if (value.length < 5) {
            return;
        }
        int type = value[3] & 0xFF;

        if (type == 0xE0) {
            // The checksum is not added here, so only the declared payload is taken from offset 6.
            int length = ((value[4] & 0xFF) << 8) | (value[5] & 0xFF);
            byte[] random = ByteArrayUtil.copyOfLength(value, 6, length);
            // The device's encrypted random is decrypted with the same key argument used to
            // encrypt MIX_KEY in sendKeyExchange.
            random = AesCipher2.decrypt(random, EMPTY_BYTES);
            // The XOR result becomes the input to the session-key derivation, so both sides must
            // apply the same MIX_KEY.
            byte[] mix_random = xorBytes(random, MIX_KEY);

            // computeSessionKey fills this 16-byte buffer, replacing any key from an earlier
            // exchange.
            sessionKey = new byte[16];
            SessionKeyCipher.computeSessionKey(ByteArrayUtil.concatBytes(mix_random, EMPTY_BYTES), sessionKey);

            // The Wi-Fi frame is sent 1 s after the key is ready, giving the device time before
            // the next write.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendWifiInfo();
                }
            }, 1000);

        } else if (type == 0xE1) {
            int length = ((value[4] & 0xFF) << 8) | (value[5] & 0xFF);
            byte[] data = ByteArrayUtil.copyOfLength(value, 6, length);
            // Decrypted with the session key from the 0xE0 step; if no 0xE0 reply came first,
            // sessionKey is still null here.
            data = AesCipher2.decrypt(data, sessionKey);
            L.e(TAG, "parase 0xE1 onNotify: data = " + ByteArrayUtil.bytesToDisplayHex(data));

            // A single zero byte means the device accepted the Wi-Fi info
            byte[] success = new byte[]{0};
            // Any other reply, including a longer or empty one, fails with code 107.
            if (Arrays.equals(data, success)) {
                finishAuth();
            } else {
                // else fail
                errorCode = "107";
                notifyError("parse not right");
            }
        }
    }

    /**
     * The device now joins Wi-Fi on its own, so the BLE link is dropped and the outcome is checked
     * in the cloud after 4 s.
     */
    private void finishAuth() {
        lastActiveTime = System.currentTimeMillis();
        BleClientHolder.getInstance().getBluetoothClient().disconnect(pairBean.address);
        // The 80 s timeout is still queued, so cloud polling is bounded by it.
        handler.postDelayed(retryRunnable, DISCONNECT_DELAY);
    }

    /**
     * 1.sendKeyExchange
     */
    private void sendKeyExchange() {
        // Frame layout: version 0 at offset 0, type at 1, two-byte big-endian payload length at
        // 2–3, payload, then one checksum byte.
        byte[] version = new byte[]{0};
        byte[] type = new byte[]{(byte) 0xE0};

        List<byte[]> l = new ArrayList<>();
        // The leading empty array adds no bytes to the frame.
        l.add(new byte[]{});
        l.add(version);
        l.add(type);
        // The key-exchange payload is MIX_KEY encrypted with EMPTY_BYTES as the key argument.
        byte[] decDataL = AesCipher2.encrypt(MIX_KEY, EMPTY_BYTES);
        byte[] preData;
        l.add(ByteArrayUtil.shortToBytesBigEndian(decDataL.length));
        l.add(decDataL);
        preData = ByteArrayUtil.concatByteList(l);

        // Checksum is the sum of every preceding byte taken unsigned, mod 256: a total of 300
        // gives 44.
        int sum = 0;
        for (byte pre : preData) {
            sum += pre & 0xFF;
        }

        byte[] k = new byte[1];
        k[0] = (byte) (sum % 256);
        byte[] cmd = ByteArrayUtil.concatBytes(preData, k);
        L.d(TAG, "config: cmd = " + ByteArrayUtil.bytesToDisplayHex(cmd));
        sendData(cmd);
    }

    /**
     * 2.sendWifiInfo
     */
    private void sendWifiInfo() {
        // Same frame layout as sendKeyExchange, with type 0xE1 and the encrypted JSON as payload.
        byte[] version = new byte[]{0};
        byte[] type = new byte[]{(byte) 0xE1};
        List<byte[]> l = new ArrayList<>();
        l.add(new byte[]{});
        l.add(version);
        l.add(type);

        // The JSON keys are ssid, passwd and token; HashMap gives no fixed key order in the text.
        Map<String, String> jM = new HashMap<>();
        jM.put("ssid", ssid);
        jM.put("passwd", password);
        jM.put("token", token);

        String json = new JSONObject(jM).toString();
        byte[] data = ByteArrayUtil.utf8StringToBytes(json);
        // Encrypted with the session key, so this must follow a completed 0xE0 exchange.
        data = AesCipher2.encrypt(data, sessionKey);
        byte[] dataL = ByteArrayUtil.shortToBytesBigEndian(data.length);
        l.add(dataL);
        l.add(data);

        byte[] preData = ByteArrayUtil.concatByteList(l);
        int sum = 0;
        for (byte per : preData) {
            sum += per & 0xFF;
        }

        byte[] k = new byte[1];
        k[0] = (byte) (sum % 256);
        byte[] cmd = ByteArrayUtil.concatBytes(preData, k);

        sendData(cmd);
    }

    /**
     * Frames over 20 bytes are written in 20-byte chunks one at a time; shorter frames go out in
     * one write.
     */
    private void sendData(byte[] allData) {
        if (allData.length > 20) {
            // Each chunk waits for the previous write's callback, so a 45-byte frame becomes three
            // sequential writes.
            byte[][] all = ByteArrayUtil.splitBytes(allData, 20);
            pendingPackets = new ArrayList<>(Arrays.asList(all));
            sendNextPacket();
        } else {
            writePacket(allData);
        }
    }

    /**
     * Does nothing when the queue is empty, which ends a chunked send.
     */
    private void sendNextPacket() {
        if (pendingPackets != null && pendingPackets.size() > 0) {
            byte[] s = pendingPackets.remove(0);
            writePacket(s);
        }
    }

    /**
     * The write callback is what drives the next chunk; a short single write finds an empty or
     * stale queue.
     */
    private void writePacket(final byte[] data) {
        L.d(TAG, "sendPeData: write = " + ByteFormatter.toHexString(data));
        BleClientHolder.getInstance().getBluetoothClient().write(pairBean.address, serviceUuid, writeCharUuid,
                data, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        L.d(TAG, "onResponse: code = " + code);
                        // Only a successful write advances the queue; the remaining chunks are
                        // never sent after a failure.
                        if (code == 0) {
                            sendNextPacket();
                        } else {
                            // Fails the session without setting errorCode, so stats carry whatever
                            // code was set before.
                            notifyError("send per data Error " + ByteArrayUtil.bytesToDisplayHex(data));
                        }
                    }
                });
    }

    /**
     * Polls the cloud for devices activated with this token, re-posting itself every 2 s until an
     * online device is found, the token expires, or the session ends.
     */
    private void checkConfigResult() {
        L.i(TAG, "checkResult: ");

        String s1;
        // Tokens of 10 or more characters are cut to characters 2 through 9: "AB12345678XYZ" gives
        // "12345678"; shorter tokens are used whole.
        if (token.length() >= 10) {
            s1 = token.substring(2, 10);
        } else {
            s1 = token;
        }

        tokenApi.getDeviceListByToken(s1, new Business.ResultListener<ConfigDevResp>() {
            @Override
            public void onFailure(BusinessResponse response, ConfigDevResp bizResult, String apiName) {
                // A poll answered after cancel, timeout or success is dropped.
                if (isIdle()) {
                    //Idle status indicates the end of configuration
                    return;
                }
                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token_failure");
                // Every error except EXPIRE is treated as transient and polled again; EXPIRE ends
                // the session with 108.
                if (!TextUtils.equals(response.getErrorCode(), "EXPIRE")) {
                    handler.postDelayed(retryRunnable, RETRY_INTERVAL);
                } else {
                    errorCode = "108";
                    notifyError("token check error msg = " + response.getErrorMsg() + ", code = " + response.getErrorCode());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ConfigDevResp bizResult, String apiName) {
                if (isIdle()) {
                    //Idle status indicates the end of configuration
                    return;
                }
                // A null list is treated like an empty one, which just schedules another poll.
                ArrayList<GwDevResp> devResps = bizResult.getSuccessDevices();
                if (devResps == null) {
                    devResps = new ArrayList<>();
                }

                L.i(TAG, "onCheckResult  size = " + devResps.size());
                // Only the first returned device is looked at; it must be online before its
                // details are fetched.
                if (devResps.size() > 0) {
                    if (devResps.get(0).isOnline) {
                        updateDevice(devResps.get(0).getId());
                    } else {
                        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("online");
                        // The device is registered but not yet online, so polling continues.
                        handler.postDelayed(retryRunnable, RETRY_INTERVAL);
                        return;
                    }
                } else {
                    handler.postDelayed(retryRunnable, RETRY_INTERVAL);
                }
            }
        });
    }

    /**
     * Every async callback checks this to ignore results that arrive after the session ended.
     */
    private boolean isIdle() {
        //Idle status indicates the end of configuration
        return status.get() == STATUS_IDLE;
    }

    /**
     * Fetches the full device record, caches it under the current home and reports success; a
     * failed fetch goes back to polling.
     */
    private void updateDevice(String devId) {
        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device");
        ModuleBusiness.INSTANCE.queryDev(devId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean result) {
                // The session may have timed out or been cancelled while the query was in flight.
                if (isIdle()) {
                    //Idle status indicates the end of configuration
                    return;
                }
                // pairBean is updated before listeners are notified, so getDevId and getDevName
                // return the new device.
                pairBean.devId = result.getDevId();
                pairBean.devName = result.getName();
                BleHomeDevCache.saveDevice(TuyaBleManager.INSTANCE.getHomeId(), pairBean.devId);
                notifyConfigSuccess(result);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                // Retries by returning to the token poll, not by repeating the device query.
                if (!isIdle()) {
                    BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device_failure");
                    handler.postDelayed(retryRunnable, RETRY_INTERVAL);
                }
            }
        });
    }

    /**
     * Sub-devices are not supported by this controller.
     */
    @Override
    public boolean isSupportSubDevice() {
        return false;
    }

    @Override
    public boolean isConfiguring() {
        // True from connectGatt until notifyError or notifyConfigSuccess runs.
        return status.get() == STATUS_CONFIG_ING;
    }

    @Override
    public long getLastActiveTime() {
        // Zero until a session starts.
        return lastActiveTime;
    }

    @Override
    public String getDevName() {
        return pairBean.devName;
    }

    @Override
    public void addListener(ConfigListener listener) {
        // Null and duplicate listeners are ignored, so each listener gets one callback per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Notify listeners are not used here; device data only flows through the provisioning frames.
     */
    @Override
    public void setNotifyListener(BleNotifyListener notifyListener) {
        // nothing to do
    }

    @Override
    public void removeNotifyListener(BleNotifyListener notifyListener) {
        // nothing to do
    }

    @Override
    public String getDevId() {
        return pairBean.devId;
    }

    @Override
    public int getDeviceType() {
        return pairBean.deviceType;
    }

    /**
     * Reports the failure right away and keeps no reference to the listener.
     */
    @Override
    public void setDataChannelListener(DataChannelListener listener) {
        listener.onFail(-1, "not support");
    }

    @Override
    public void onPause() {
        // nothing to do
    }

    @Override
    public void onResume() {
        // nothing to do
    }

    @Override
    public void disconnect() {
        // Drops the link only; status, timeout and polls are left as they are, unlike
        // cancelConfig.
        BleClientHolder.getInstance().getBluetoothClient().disconnect(pairBean.address);
    }

    @Override
    public BLEDpResponseBean createDpResponse() {
        return new BLEDpResponseBean();
    }

    @Override
    public int readRssi(BleRssiListener listener) {
        // The result comes back asynchronously through the listener, which is skipped if null.
        BleClientHolder.getInstance().getBluetoothClient().readRssi(pairBean.address, new BleReadRssiResponse() {
            @Override
            public void onResponse(int code, Integer data) {
                if (listener != null) {
                    listener.onResult(code == 0, data);
                }
            }
        });
        // Always returns 0; the RSSI itself is only delivered to the listener.
        return 0;
    }
}
