/*
 * Runs pairing, data-point exchange, time sync, reset and firmware upgrade for a Bluetooth LE
 * device, exchanging encrypted frames built with X1Request and parsed by the native BLEJniLib.
 * Each notification that is not on the data characteristic is parsed into a response bean, reduced
 * to a type and a sub-result, and dispatched in onCharacterNotify, which in turn sends the next
 * command or posts a message to the shared handler. Every outgoing command carries a secret key
 * and the same security flag from getSecretKey, so the keys depend on state held in pairBean:
 * serverAuthKey from the server, loginKey, and srand from the device-info response. The order of
 * calls therefore matters: srand must be stored by a type 0 response before flag 2 or flag 5 keys
 * are non-empty. The firmware upgrade path runs through startUpgrade, onUpgradeStart, a type 12
 * reply, handler message 302, and repeated activateDevice calls until the upgrade bean reports a
 * final status.
 */
package com.tuya.smart.common;

import android.os.Message;
import android.text.TextUtils;

import com.tuya.ble.jni.BLEJniLib;
import com.tuya.sdk.ble.core.bean.BLEDevInfoBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.BLEOtaBean;
import com.tuya.sdk.ble.core.bean.ExtTypeResponseBean;
import com.tuya.sdk.ble.core.bean.NormalResponseBean;
import com.tuya.sdk.ble.core.bean.NormalResponseSecretBean;
import com.tuya.sdk.ble.core.bean.OTA2AccessBean;
import com.tuya.sdk.ble.core.bean.OTA2IndexBean;
import com.tuya.sdk.ble.core.bean.TimeDpResponseBean;
import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.sender.XRequest;
import com.tuya.smart.android.ble.api.ConfigErrorBean;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Adds the version-specific command set and response dispatch to BleDeviceController, whose
 * handler, pairBean, stateHelper and authService are used throughout.
 */
public class BleControllerV1Plus extends BleDeviceController implements BleControllerApi {


    private static final String TAG = "tyble_ControllerV1_PLUS";

    /**
     * Passed to every parseResponse call as the receiver object for native parsing, and built with
     * this controller as its owner.
     */
    private V1PlusReceiver bleHandler;
    /**
     * Stays null until startUpgrade creates it, so getUpgradePercent, activateDevice and the type
     * 12 response branch all rely on startUpgrade having run first.
     */
    private BLEUpgradeDataModel otaHelper;
    /**
     * Gets raw bytes from the data characteristic, is bound to the device after a successful pair
     * response, and is opened or closed by both device notifications and the public data-channel
     * methods.
     */
    private BleChannelController dataChannel;


    public BleControllerV1Plus() {
        bleHandler = new V1PlusReceiver(this);
        dataChannel = new BleChannelController();
    }


    // Notifications on the data characteristic go to the data channel, all others are parsed here
    @Override
    void onCharacterNotify(UUID service, UUID characteristic, byte[] value) {
        final UUID characterUUID = characteristic;
        if (BleConstants.DATA_CHARACTERISTIC_UUID.equals(characterUUID)) {
            dataChannel.onDataReceived(value);
            return;
        }

        L.d(TAG, "onCharacteristicChanged.... bytes " + ByteFormatter.toHexString(value));
        logMessage("receive:[" + ByteFormatter.toHexString(value) + "]");

        // A null result is treated as an incomplete frame: nothing is dispatched until a later
        // notification completes it.
        Object ret = BLEJniLib.getInstance().parseResponse(value, bleHandler);
        if (ret == null) {
            L.i(TAG, "onNotificationReceived: wait for next package");
            return;
        }

        L.d(TAG, "onCharacteristicChanged  .... ret " + ret.toString());
        logMessage("Parse:[" + ret.toString() + "]");

        // Both values start at -1, so a bean of an unrecognised class matches no switch case and
        // is dropped after logging.
        int type = -1;
        int normalRet = -1;

        if (ret instanceof BLEDevInfoBean) {
            type = 0;
        } else if (ret instanceof NormalResponseBean){
            type = ((NormalResponseBean) ret).getType();
            normalRet = ((NormalResponseBean) ret).getData();
        } else if (ret instanceof ExtTypeResponseBean) {
            type = ((ExtTypeResponseBean) ret).type;
            normalRet = ((ExtTypeResponseBean) ret).subType;
        } else if (ret instanceof TimeDpResponseBean) {
            type = ((TimeDpResponseBean) ret).type;
            normalRet = ((TimeDpResponseBean) ret).subType;
        } else if (ret instanceof BLEDpResponseBean) {
            type = ((BLEDpResponseBean) ret).getType();
        } else if (ret instanceof NormalResponseSecretBean) {
            NormalResponseSecretBean bean = (NormalResponseSecretBean) ret;
            type = bean.getType();
            byte[] data = bean.getData();
            if (data == null || data.length == 0) {
                normalRet = -1;
            } else {
                // The mask turns the signed first byte into 0..255, so a byte of -127 becomes 129
                // and can match the unsigned sub-result constants checked in the switch.
                normalRet = data[0] & 0xFF;
            }
        } else if (ret instanceof BLEOtaBean) {
            L.d(TAG, "notify BLEOtaBean   .... status " + ((BLEOtaBean) ret).getStatus());
            logError("notify BLEOtaBean   .... status " + ((BLEOtaBean) ret).getStatus());
            // Status 0 posts 305, while status 1 or any other value posts 304; the method returns
            // here and never reaches the type switch.
            switch (((BLEOtaBean) ret).getStatus()) {
                case 0:
                    logError("[upload][SUCCESS] upgrade success!");
                    handler.sendEmptyMessage(305);
                    break;
                case 1:
                    logError("[upload][ERROR] upgrade fail");
                    handler.sendEmptyMessage(304);
                    break;
                default:
                    logError("[upload][ERROR] upgrade fail unknown");
                    handler.sendEmptyMessage(304);
            }
            return;// 此处直接返回。
        } else if (ret instanceof OTA2AccessBean){
            type = ((OTA2AccessBean) ret).getType();
            normalRet = ((OTA2AccessBean) ret).getStatus();
        } else if (ret instanceof OTA2IndexBean){
            type = ((OTA2IndexBean) ret).getType();
            normalRet = ((OTA2IndexBean) ret).getStatus();
        }

        L.d(TAG, "type  " + type + "  normalRet " + normalRet);
        // Types other than 0 to 6, 10 and 12 (including the initial -1) are ignored.
        switch (type) {
            case 0:
                L.d(TAG, "type  FRA_QRY_DEV_INFO_RESP " + type + "  normalRet " + normalRet);
                if (ret instanceof BLEDevInfoBean) {
                    BLEDevInfoBean infoBean = (BLEDevInfoBean) ret;
                    // The random value stored here is what getSecretKey2 and getSecretKey5 mix
                    // into their digests, so every flag 2 or flag 5 command sent before this point
                    // carries an empty key.
                    pairBean.dv = infoBean.getDeviceVersionString();
                    pairBean.pv = infoBean.getProtocalVersionString();
                    pairBean.srand = infoBean.getRandom();
                    pairBean.authKey = infoBean.getAuthKeyHexString();
                    pairBean.newAuthKey = true;

                    // Posts 102 when the device is not yet configured and 117 otherwise; the base
                    // handler decides what follows.
                    if (pairBean.isNoConfig()) {
                        handler.sendEmptyMessage(102);
                    } else {
                        handler.sendEmptyMessage(117);
                    }
                }
                break;
            case 1:
                L.d(TAG, "type  PAIR_RESP " + type + "  normalRet " + normalRet);
                // On a zero result the data channel is bound to this device's address and devId
                // before 108 is posted; any other result posts 107.
                if (normalRet == 0) {
                    pairBean.isPaired = true;
                    dataChannel.bindDevice(pairBean.address, pairBean.devId);
                    handler.sendEmptyMessage(108);
                    logMessage("[SUCCESS] pair success ");
                } else {
                    handler.sendEmptyMessage(107);
                    logMessage("[ERROR] pair error, ret = " + normalRet);
                }
                break;
            case 2:
                if (normalRet == 0) {
                    L.d(TAG, "cmd send success ");
                }
                break;
            // Applies any data points in the reply with time 0, then answers with the code 3
            // request from registerDevice.
            case 3: {
                if (ret instanceof BLEDpResponseBean) {
                    stateHelper.handleDpResponse(0, (BLEDpResponseBean) ret);
                }

                registerDevice();
                break;
            }
            case 4: {
                if (ret instanceof BLEDpResponseBean) {
                    stateHelper.handleDpResponse(0, (BLEDpResponseBean) ret);
                }
                break;
            }
            case 5:
                L.d(TAG, "type  FRM_PWD_SET_RESP " + type + "  normalRet " + normalRet);
                // On a zero result, continues the login sequence by sending the code 1 request
                // from enableNotify; any other result posts 115.
                if (normalRet == 0) {
                    enableNotify();
                } else {
                    handler.sendEmptyMessage(115);
                    logMessage("[ERROR] login key set error, ret = " + normalRet);
                }
                break;
            case 6:
                handler.sendEmptyMessage(112);
                break;

            case 10:
                // Sub-results 129 and 130 ask for server time and reply in timestamp or date-part
                // form; 132 opens the data channel with no listener; 133 carries time-stamped data
                // points and is acknowledged through sendTimeResult.
                if (normalRet == 129) {
                    onUpgradePercent(32785);
                } else if (normalRet == 130) {
                    onUpgradePercent(32786);
                } else if (normalRet == 132) {

                    dataChannel.openDataChannel(null);


                } else if (normalRet == 133) {
                    if (ret instanceof TimeDpResponseBean) {
                        int dpsTime = ((TimeDpResponseBean) ret).dpTime;
                        BLEDpResponseBean bean = ((TimeDpResponseBean) ret).dpResponseBean;
                        // A time response without a data-point bean is still acknowledged, but
                        // with the failure byte.
                        if (bean != null) {
                            stateHelper.handleDpResponse(dpsTime, bean);
                            sendTimeResult(true);
                        } else {
                            sendTimeResult(false);
                        }
                    }
                } else {
                    L.e(TAG, "onNotificationReceived: unhandled subtype  = " + normalRet);
                }
                break;
            case 12:
                // A zero result means the device accepted the upgrade request, and otaHelper
                // starts loading the file; any other result posts 304.
                if (normalRet == 0) {
                    logError("[start][WARNING] upgrade start OTA 1.0 function");
                    otaHelper.loadBinFile(1);
                } else {
                    logError("[start][ERROR] upgrade reject. ret = " + String.valueOf(normalRet));
                    handler.sendEmptyMessage(304);
                }


        }
    }


    /**
     * Maps a security flag to its key, and flags outside 1 to 5 yield an empty array. Callers pass
     * the same number as the request's security flag, so the key and flag always come from the
     * same selector entry.
     */
    @Override
    public byte[] getSecretKey(int flag) {
        byte[] key;
        if (flag == 1) {
            key = getSecretKey1();
        } else if (flag == 2) {
            key = getSecretKey2();
        } else if (flag == 3) {
            key = getSecretKey3();
        } else if (flag == 4) {
            key = getSecretKey4();
        } else if (flag == 5) {
            key = getSecretKey5();
        } else {
            key = new byte[]{};
        }
        return key;
    }

    /**
     * Hex-decodes the auth key received from the server, and returns an empty array until
     * requestAuthKey stores one or after its failure path clears it.
     */
    private byte[] getSecretKey1() {
        L.d(TAG, "getSecretKey1() called");
        logMessage("[secretKey]getSecretKey1");
        byte[] key = new byte[]{};
        if (!TextUtils.isEmpty(pairBean.serverAuthKey)) {
            key = IntBytes.hexToBytes(pairBean.serverAuthKey);
        }
        return key;
    }

    private byte[] getSecretKey2() {
        L.d(TAG, "getSecretKey2() called");
        logMessage("[secretKey]getSecretKey2");
        byte[] key = new byte[]{};
        // The null check is on the device-reported authKey, but the bytes hashed below come from
        // serverAuthKey through getSecretKey1.
        if (pairBean.srand == null || pairBean.authKey == null) {
            return key;
        }

        // authkey
        byte[] b_authkey = getSecretKey1();
        byte[] b_rand = pairBean.srand;
        // The key is the digest of the server auth key bytes followed by the device random, so it
        // changes whenever a new device-info response replaces srand.
        byte[] b_concat = ByteArrayCrcUtil.concatBytes(b_authkey, b_rand);
        byte[] oriSecretKey = PacketUtils.digestOrRandom(b_concat);

        return oriSecretKey;
    }


    /**
     * Flag 3 always yields an empty key.
     */
    private byte[] getSecretKey3() {
        logMessage("[secretKey]getSecretKey3");
        return new byte[]{};
    }

    private byte[] getSecretKey4() {
        L.d(TAG, "getSecretKey4() called");
        logMessage("[secretKey]getSecretKey4");
        byte[] key;

        // Needs only the login key and not srand, which is why requestAuthKey can use flag 4 on a
        // configured device before any device-info response has arrived.
        if (TextUtils.isEmpty(pairBean.loginKey)) {
            return key = new byte[]{};
        }
        byte[] b_local_key = IntBytes.stringToBytes(pairBean.loginKey);
        key = PacketUtils.digestOrRandom(b_local_key);
        return key;
    }


    private byte[] getSecretKey5() {
        L.d(TAG, "getSecretKey5() called");
        logMessage("[secretKey]getSecretKey5");
        byte[] key;

        // Both the login key and the device random are needed, and without either one every flag 5
        // command goes out with an empty key.
        if (TextUtils.isEmpty(pairBean.loginKey) || pairBean.srand == null) {
            return key = new byte[]{};
        }

        byte[] b_local_key = IntBytes.stringToBytes(pairBean.loginKey);
        byte[] b_rand = pairBean.srand;
        // The login key bytes come first and the random second, and the order must match the
        // device's own derivation.
        byte[] b_concat = ByteArrayCrcUtil.concatBytes(b_local_key, b_rand);
        byte[] secretKey = PacketUtils.digestOrRandom(b_concat);

        return key = secretKey;
    }


    @Override
    public boolean handleMessage(Message msg) {
        L.d(TAG, "handleMessage: msg " + msg.what);
        // Message 302 with arg1 1 sends the next upgrade step, while 302 with any other arg1, or
        // 303, turns into 304; every other message goes to the base class.
        switch (msg.what) {
            case 302:
                if (msg.arg1 == 1) {
                    activateDevice();
                } else {
                    handler.sendEmptyMessage(304);
                }
                break;
            case 303:
                handler.sendEmptyMessage(304);
                break;
            default:
                return super.handleMessage(msg);
        }
        // Returns false for the two messages handled here.
        return false;
    }

    @Override
    void onConfigStart() {
        requestAuthKey();
    }


    /**
     * An unconfigured device first needs a server-issued auth key, fetched by uuid, and then gets
     * code 0 under flag 1 with the server's random as IV. A configured device gets code 0 under
     * flag 4 with no IV at once.
     */
    private void requestAuthKey() {
        if (pairBean.isNoConfig()) {
            authService.getAuthKey(pairBean.uuid, new Business.ResultListener<AuthKeyBean>() {
                @Override
                public void onFailure(BusinessResponse businessResponse, AuthKeyBean s, String s2) {
                    L.d(TAG, "onFailure() called with: businessResponse = [" + businessResponse.getErrorCode()
                            + "], s = [" + businessResponse.getErrorMsg() + "]");

                    // Clearing the key makes getSecretKey1 return empty before failure message 110
                    // is posted.
                    pairBean.serverAuthKey = "";
                    handler.sendEmptyMessage(110);
                    logMessage("[getAuthKey]onFailure() called with: businessResponse = [" + businessResponse.getErrorCode()
                            + "], s = [" + businessResponse.getErrorMsg() + "]");
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, AuthKeyBean s, String s2) {

                    L.d(TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + s + "], s2 = [" + s2 + "]");
                    logMessage("onSuccess() called with: businessResponse = [" + businessResponse + "]"
                            + ", s = [" + s + "], s2 = [" + s2 + "]");

                    // The server reply can arrive after configuration has stopped, and in that
                    // case it is ignored and no command is sent.
                    if (!isConfiguring()) {
                        return;
                    }

                    // 设备如果还存在绑定关系，则直接返回错误
                    if (TextUtils.equals(s.getErrorCode(), "DEVICE_ALREADY_BIND")) {

                        configError = new ConfigErrorBean();
                        configError.devId = s.getDevId();
                        configError.errorCode = s.getErrorCode();
                        configError.errorMsg = s.getErrorMsg();
                        configError.iconUrl = s.getIconUrl();
                        configError.name = s.getName();
                        handler.sendEmptyMessage(114);

                        return;
                    }

                    // This must be set before getSecretKey1() is called on the next line, because
                    // that method reads serverAuthKey.
                    pairBean.serverAuthKey = s.encryptedAuthKey;
                    //success
                    sendCommand(getSecretKey1(), IntBytes.hexToBytes(s.random), 1);
                }
            });

        } else {
            sendCommand(getSecretKey4(), null, 4);
        }
    }

    /**
     * Sends code 0 with an empty payload. The key and flag must come from the same getSecretKey
     * selector.
     */
    private void sendCommand(byte[] secretKey, byte[] iv, int flag) {
        // Code 0 with an empty input. The caller supplies the key, IV and flag, and the callbacks
        // only log.
        X1Request x1Request = new X1Request.Builder()
                .setCode(0)
                .setInput(new byte[]{})
                .setInputLength(0)
                .setSecretKey(secretKey)
                .setIv(iv)
                .setSecurityFlag(flag)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .build();
        sendRequest(x1Request);
    }

    @Override
    void onConfigStop() {
        // Stopping configuration still runs the login-key step, so a configured device gets code 1
        // under flag 5.
        enableNotify();
    }

    private void enableNotify() {
        // The payload is the uuid bytes followed directly by the login key bytes, with no
        // separator or length prefix.
        byte[] uuid = IntBytes.stringToBytes(pairBean.uuid);
        byte[] login_key = IntBytes.stringToBytes(pairBean.loginKey);

        List<byte[]> intL = new ArrayList<>();
        intL.add(uuid);
        intL.add(login_key);
        byte[] concatByteList = ByteArrayCrcUtil.concatByteList(intL);

        // An unconfigured device is keyed with flag 2 (server auth key plus random), while a
        // configured one uses flag 5 (login key plus random); both need srand from a device-info
        // response.
        if (pairBean.isNoConfig()) {
            X1Request x1Request = new X1Request.Builder()
                    .setCode(1)
                    .setInput(concatByteList)
                    .setInputLength(concatByteList.length)
                    .setSecretKey(getSecretKey(2))
                    .setIv(null)
                    .setSecurityFlag(2)
                    .setResponse(new CommandCallback() {
                        @Override
                        public void onError(Exception e) {
                            L.e(TAG, "onError: " + e.getMessage());
                        }

                        @Override
                        public void onCommandSuccess() {
                            L.d(TAG, "onCommandSuccess() called");
                        }
                    })
                    .build();
            sendRequest(x1Request);
        } else {
            X1Request x1Request = new X1Request.Builder()
                    .setCode(1)
                    .setInput(concatByteList)
                    .setInputLength(concatByteList.length)
                    .setSecretKey(getSecretKey(5))
                    .setIv(null)
                    .setSecurityFlag(5)
                    .setResponse(new CommandCallback() {
                        @Override
                        public void onError(Exception e) {
                            L.e(TAG, "onError: " + e.getMessage());
                        }

                        @Override
                        public void onCommandSuccess() {
                            L.d(TAG, "onCommandSuccess() called");
                        }
                    })
                    .build();
            sendRequest(x1Request);
        }
    }

    @Override
    void onConfigSuccess() {
        // Sends code 4 with an empty input under flag 5.
        X1Request x1Request = new X1Request.Builder()
                .setCode(4)
                .setInput(new byte[]{})
                .setInputLength(0)
                .setIv(null)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .build();
        sendRequest(x1Request);
    }

    private void registerDevice() {
        // Sends code 3 with an empty input under flag 5, in answer to a type 3 response.
        X1Request x1Request = new X1Request.Builder()
                .setCode(3)
                .setInput(new byte[]{})
                .setInputLength(0)
                .setIv(null)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .build();
        sendRequest(x1Request);
    }

    private void sendTimeResult(boolean b) {
        // As an unsigned byte, -123 is 0x85, or 133, the same sub-result value that leads here,
        // followed by one byte: 0 for success and 1 for failure.
        byte[] header = new byte[]{-123};
        byte[] content = new byte[]{0};
        if (!b) {
            content = new byte[]{1};
        }
        byte[] concatBytes = ByteArrayCrcUtil.concatBytes(header, content);
        X1Request x1Request = new X1Request.Builder()
                .setCode(10)
                .setInput(concatBytes)
                .setInputLength(concatBytes.length)
                .setIv(null)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .build();
        sendRequest(x1Request);
    }

    @Override
    void onUpgradeStart() {
        logError("request OTA");
        // Code 12 asks the device to accept an upgrade, and the reply comes back as type 12 in
        // onCharacterNotify.
        X1Request x1Request = new X1Request.Builder()
                .setCode(12)
                .setInput(new byte[]{})
                .setInputLength(0)
                .setIv(null)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .build();
        // Sent at blocking level, the same level activateDevice uses for upgrade chunks.
        sendRequest(x1Request, true);
    }

    /**
     * Maps the flag to the BLOCK or NORMAL queue level and then uses the plain sendRequest.
     */
    private void sendRequest(XRequest request, boolean isBlock) {
        if (isBlock) {
            request.setLevel(XRequest.Level.BLOCK);
        } else {
            request.setLevel(XRequest.Level.NORMAL);
        }
        sendRequest(request);
    }

    @Override
    public void startUpgrade(String fileLocalPath, int factoryCode, String deviceId, OnBleUpgradeListener onBleUpgradeListener) {
        // A running upgrade keeps its existing data model, so calling this again mid-upgrade does
        // not restart from a new file.
        if (!isUpgrading()) {
            otaHelper = new BLEUpgradeDataModel(handler, fileLocalPath);
        }
        super.startUpgrade(factoryCode, onBleUpgradeListener);
    }

    @Override
    public void reset(IResultCallback IControlCallback) {
        sendReset(IControlCallback);
    }

    @Override
    public void sendReset(IResultCallback iControlCallback) {
        // Sends code 6. A send error reports failure and releases at once, while success reports
        // to the caller and the firmware result and releases only after a 1000 ms delay.
        X1Request x1Request = new X1Request.Builder()
                .setCode(6)
                .setInput(new byte[]{})
                .setInputLength(0)
                .setIv(null)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        iControlCallback.onError("error", "cmd send error");
                        reportFirmwareResult(false, "cmd send error ,maybe success");
                        release();
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess: ");
                        iControlCallback.onSuccess();
                        reportFirmwareResult(true, "");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                release();
                            }
                        }, 1000L);
                    }
                })
                .build();
        sendRequest(x1Request);
    }

    @Override
    public void publishDps(String macOrUuid, String dps, IResultCallback iControlCallback) {
        L.d(TAG, "sendDps() called with: macOrUuid = [" + macOrUuid + "], dps = [" + dps + "], iControlCallback = ["
                + iControlCallback + "]");
        logMessage("[1.0publish] dps = " + dps);
        // Data points are refused while an upgrade is running, and the caller gets an error.
        if (isUpgrading()) {
            iControlCallback.onError("error", "now is upgrade ota");
            L.e(TAG, "now is upgrade ota");
            logMessage("[send][error]now is upgrade ota");
            return;
        }

        DpPackageBuilder.DpBatch combine = DpPackageBuilder.buildDpBatch(0, macOrUuid, dps);
        // Null lists from the batch builder and an empty id list are both reported to the caller
        // as invalid input, and nothing is sent.
        if (combine.dpIds == null || combine.dpTypes == null || combine.dpValues == null) {
            L.e(TAG, "sendDps dpIdList is empty");
            logMessage("[1.0publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }
        if (combine.dpIds.size() == 0) {
            L.e(TAG, "sendDps dpIdList is empty");
            logMessage("[1.0publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }

        // Builds parallel value and length arrays in dpValues order, and packDpData pairs them by
        // index with the id and type arrays.
        byte[][] dataArray = new byte[combine.dpValues.size()][];
        int[] lens = new int[combine.dpValues.size()];
        for (int i = 0; i < combine.dpValues.size(); i++) {
            dataArray[i] = combine.dpValues.get(i).getData();
            lens[i] = combine.dpValues.get(i).getLen();
        }

        byte[] dpBytes = BLEJniLib.getInstance().packDpData(ByteArrayConverter.toIntArray(combine.dpIds),
                ByteArrayConverter.toIntArray(combine.dpTypes), lens, dataArray);

        // The packed data points go out as code 2 under flag 5.
        X1Request x1Request = new X1Request.Builder()
                .setCode(2)
                .setInput(dpBytes)
                .setInputLength(dpBytes.length)
                .setIv(null)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess: ");
                    }
                })
                .build();
        sendRequest(x1Request);
        // connectTime is refreshed after every data-point send and every upgrade step.
        connectTime = System.currentTimeMillis();
    }

    @Override
    int getUpgradePercent() {
        // Reads the percentage from the upgrade data model.
        return otaHelper.getPercent();
    }


    /**
     * Sends one upgrade step per call, and only while an upgrade is active. Each successful chunk
     * schedules the next call 30 ms later, which makes a chain that ends when getRequestPackage
     * returns null.
     */
    private void activateDevice() {
        XRequest request;
        if (!isUpgrading()) {
            logError("[ota error] isOta Status = false");
            return;
        }

        byte[] otaBytes = otaHelper.getRequestPackage();
        // Message 306 is posted before every step, including the final end package.
        handler.sendEmptyMessage(306);

        // A null package means all chunks have been sent, so the end package carries the last
        // index, file size and CRC32, and the final result arrives as an upgrade bean in
        // onCharacterNotify.
        if (otaBytes == null) { // upload over, without response return
            logError("[send][OVER] sendOtaData over  waiting ota return ");
            byte[] otaOverBytes = BLEJniLib.getInstance().buildOtaEndPackage(otaHelper.getIndex(), otaHelper.getFileSize(), otaHelper.getFileCrc32());
            request = new XRequest(otaOverBytes, new CommandCallback() {
                @Override
                public void onError(Exception e) {
                    // Any send error in either branch posts 304, and the chain stops.
                    handler.sendEmptyMessage(304);
                }

                @Override
                public void onCommandSuccess() {
                }
            });
        } else {
            logError("[send] sendOtaData percent = " + otaHelper.getPercent() + "%, index = " + otaHelper.getIndex());

            request = new XRequest(otaBytes, new CommandCallback() {
                @Override
                public void onError(Exception e) {
                    handler.sendEmptyMessage(304);
                }

                @Override
                public void onCommandSuccess() {
                    // The 30 ms delay paces the chunks, and each next chunk is requested only
                    // after the previous send succeeded.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activateDevice();
                        }
                    }, 30);
                }
            });
        }

        // Upgrade frames use blocking level and their own send and ack timeouts from BleConstants.
        request.setLevel(XRequest.Level.BLOCK);
        request.setSendTimeout(BleConstants.SEND_TIMEOUT_MS);
        request.setAckTimeout(BleConstants.ACK_TIMEOUT_MS);
        sendRequest(request);
        connectTime = System.currentTimeMillis();
    }


    /**
     * Fetches server time, which is used as seconds and multiplied by 1000 to get milliseconds.
     * Code 32785 replies with a padded timestamp and 32786 with date parts; on failure nothing is
     * sent to the device.
     */
    private void onUpgradePercent(final int code) {
        authService.getServerTime(new Business.ResultListener() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Object o, String s) {
                L.e(TAG, "getTime onFailure code = " + businessResponse.getErrorCode()
                        + ", msg = " + businessResponse.getErrorMsg());
                logMessage("getTime onFailure code = " + businessResponse.getErrorCode()
                        + ", msg = " + businessResponse.getErrorMsg());
                return;
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Object o, String s) {
                Long aLong = (Long) o;
                logMessage("update Time = " + aLong);
                L.i(TAG, "update Time = " + aLong);

                if (code == 32785) {
                    sendTimeStamp(aLong * 1000);
                } else if (code == 32786) {
                    sendTimeParts(aLong * 1000);
                }
            }
        });
    }


    // 蓝牙1.0 上报时间直接使用毫秒 上报13位时间戳
    private void sendTimeStamp(long timeS) {
        String string = String.valueOf(timeS);

        StringBuilder sb = new StringBuilder(string);
        // Left-pads with zeros to 13 digits, so 123456789 becomes 0000123456789, and a value that
        // already has 13 or more digits is kept as is.
        for (int i = string.length(); i < 13; i++) {
            sb.insert(0, "0");
        }

        String currentTime = sb.toString();
        byte[] timeBytes = ByteStringUtil.toUtf8Bytes(currentTime);
        byte[] b_timeZone = IntBytes.stringToBytes(TimeZoneHelper.getTimeZone());
        // As an unsigned byte, -127 is 0x81, or 129, matching the sub-result that requested this
        // form. The frame is that byte, then the ASCII digits, then the time-zone string bytes.
        byte[] header = new byte[]{-127};

        byte[] concat1 = ByteArrayCrcUtil.concatBytes(timeBytes, b_timeZone);
        byte[] concat2 = ByteArrayCrcUtil.concatBytes(header, concat1);

        X1Request x1Request = new X1Request.Builder()
                .setCode(10)
                .setInput(concat2)
                .setInputLength(concat2.length)
                .setIv(null)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .build();

        sendRequest(x1Request);
    }

    private void sendTimeParts(long timeS) {
        // The fields are taken in the phone's default time zone, and the zone string is sent
        // alongside them.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeS);
        // Years are sent as an offset from 2000 in a single byte.
        int year = calendar.get(Calendar.YEAR) - 2000;
        // Calendar months are zero-based, so 1 is added to give 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives 0 for Sunday through 6 for Saturday.
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        byte[] timeBytes = new byte[]{(byte) year, (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second, (byte) week};
        byte[] b_timeZone = IntBytes.stringToBytes(TimeZoneHelper.getTimeZone());
        // As an unsigned byte, -126 is 0x82, or 130, matching the sub-result that requested date
        // parts. The frame is that byte, seven time bytes, then the zone string.
        byte[] header = new byte[]{-126};

        byte[] concat1 = ByteArrayCrcUtil.concatBytes(timeBytes, b_timeZone);
        byte[] concat2 = ByteArrayCrcUtil.concatBytes(header, concat1);

        X1Request x1Request = new X1Request.Builder()
                .setCode(10)
                .setInput(concat2)
                .setInputLength(concat2.length)
                .setIv(null)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                })
                .build();
        sendRequest(x1Request);
    }


    /**
     * 开启数据通道
     *
     * @param dataChannelListener 数据通道监听器
     */
    @Override
    public void setDataChannelListener(DataChannelListener dataChannelListener) {
        // The same open call is made with a null listener when the device itself reports
        // sub-result 132.
        dataChannel.openDataChannel(dataChannelListener);
    }

    /**
     * 关闭数据通道
     */
    @Override
    public void closeDataChannel() {
        // Closing is done by sending the channel's stop command, not by unbinding the device.
        dataChannel.sendStopCommand();
    }
}
