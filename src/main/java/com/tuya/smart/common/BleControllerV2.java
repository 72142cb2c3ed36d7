/*
 * Drives one BLE device over the V2 protocol: it derives session keys, requests an auth key from
 * the server, pairs, queries status, publishes and acknowledges data points, answers device time
 * requests, unbinds or resets, and streams a firmware image. Each exchange is asynchronous. A
 * method sends an X2Request, and the matching device reply comes back through onCharacterNotify
 * into dealWithResponse, which advances the flow by sending the next request or posting a message
 * to the shared handler. pairBean is the shared state: the device-info reply fills srand and
 * authKey, and the server reply fills serverAuthKey. The key getters read these fields, so keys
 * built before those replies arrive are empty.
 */
package com.tuya.smart.common;

import android.annotation.TargetApi;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
import com.tuya.sdk.ble.core.packet.bean.DeviceStatusSendRep;
import com.tuya.sdk.ble.core.packet.bean.DpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.DpsSendRep;
import com.tuya.sdk.ble.core.packet.bean.OTAFileRep;
import com.tuya.sdk.ble.core.packet.bean.OTAOffsetRep;
import com.tuya.sdk.ble.core.packet.bean.OTAResultRep;
import com.tuya.sdk.ble.core.packet.bean.OTASendRep;
import com.tuya.sdk.ble.core.packet.bean.OTAStartRep;
import com.tuya.sdk.ble.core.packet.bean.PairRep;
import com.tuya.sdk.ble.core.packet.bean.ResetRep;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.core.packet.bean.Time1ReqRep;
import com.tuya.sdk.ble.core.packet.bean.Time2ReqRep;
import com.tuya.sdk.ble.core.packet.bean.TimeDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.UnbindRep;
import com.tuya.sdk.ble.core.sender.XRequest;
import com.tuya.smart.android.ble.api.ConfigErrorBean;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Controller for the V2 BLE protocol. Incoming notifications are parsed into a Ret and dispatched
 * on ret.code. Every outgoing command is an X2Request whose security flag (1 to 5) selects the key
 * that getSecretKey derives from pairBean. The OTA exchange runs 12, 13, 14, then 15 repeatedly,
 * then 16. Each step is sent from the handler for the previous reply.
 */
@TargetApi(18)
public class BleControllerV2 extends BleDeviceController implements BleControllerApi {

    private static final String TAG = "tyble_ControllerV2";

    /**
     * Parses every raw notification in onCharacterNotify into a Ret. It is constructed with this
     * controller.
     */
    private KeyedFlagSource packetParser = new KeyedFlagSource(this);
    /**
     * Null until startUpgrade is called with type 0 or 1. The OTA reply branches of
     * dealWithResponse, enableNotify, onUpgradePercent, registerDevice and onUpgradeStart all
     * dereference it, so they rely on an upgrade having been started first.
     */
    private BLEUpgradeV3DataModel otaManager;

    @Override
    void onCharacterNotify(UUID service, UUID character, byte[] value) {
        L.d(TAG, "onNotificationReceived: " + ByteFormatter.toHexString(value));
        logMessage("received: " + ByteFormatter.toHexString(value));
        // A null result means the bytes produced no Ret, and the notification is dropped here.
        Ret ret = packetParser.parse(value);
        if (ret == null) {
            return;
        }
        // A failed parse is only logged and still dispatched, because each branch of
        // dealWithResponse has its own failure path (an error ack for data reports, a 304 message
        // during OTA).
        if (!ret.reps.success()) {
            L.e(TAG, "onNotificationReceived: parse error " + ret);
        }
        logMessage("[parsed] " + ret);
        dealWithResponse(ret);
    }

    /**
     * Each branch first checks ret.reps.success(), then checks that the reply has the expected Rep
     * type. A reply that parses but has a different type falls through silently, and so does a
     * code that no branch lists.
     */
    private void dealWithResponse(Ret ret) {
        L.w(TAG, "dealWithResponse: parse = " + ret);
        // Reply to the code-0 key request sent by sendKeyRequest. It carries the device's random
        // value and keys that the later key derivations need.
        if (ret.code == 0) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_INFO parse error " + ret);
            } else if (ret.reps instanceof DeviceInfoRep) {
                DeviceInfoRep rep = (DeviceInfoRep) ret.reps;

                // These assignments must happen before any flag-2 or flag-5 request is built.
                // getSecretKey2 and getSecretKey5 read srand, authKey and newAuthKey and return an
                // empty key while srand is null.
                pairBean.dv = rep.deviceVersion;
                pairBean.pv = rep.protocolVersion;
                pairBean.srand = rep.srand;
                pairBean.authKey = rep.authKey;
                pairBean.oldDevId = rep.devId;
                pairBean.mv = rep.mcuVersion;
                pairBean.newAuthKey = rep.newAuthKey;

                // During first configuration, a device that reports itself bound stops the flow
                // with 101, otherwise 102 continues it. An already configured device always gets
                // 117, whatever its bind flag says.
                if (pairBean.isNoConfig()) {
                    if (rep.isBind) {
                        L.e(TAG, "dealWithResponse: FUN_SENDER_DEVICE_INFO device is already bind , stop config");
                        handler.sendEmptyMessage(101);
                    } else {
                        handler.sendEmptyMessage(102);
                    }
                } else {
                    handler.sendEmptyMessage(117);
                }
            }
        } else if (ret.code == 1) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_PAIR parse error " + ret);
            } else if (ret.reps instanceof PairRep) {
                // Reply to the code-1 request built in onConfigStop. isPaired is set only on
                // success, before message 108 is posted.
                boolean bindSuccess = ((PairRep) ret.reps).bindStatus;
                if (bindSuccess) {
                    L.d(TAG,"dealWithResponse:FUN_SENDER_PAIR  bind success");
                    pairBean.isPaired = true;
                    handler.sendEmptyMessage(108);
                } else {
                    L.e(TAG,"dealWithResponse:FUN_SENDER_PAIR bind fail");
                    handler.sendEmptyMessage(107);
                }
            }
        } else if (ret.code == 5) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_UNBIND parse error " + ret);
            } else if (ret.reps instanceof UnbindRep) {
                // Reply to unbind's code-5 request. Message 112 is posted whatever the status, and
                // the status only chooses the success or failure report. The caller's callback was
                // already completed from the command result.
                boolean unbindRet = ((UnbindRep) ret.reps).status;
                L.e(TAG, "dealWithResponse:FUN_SENDER_UNBIND, unbindRet = " + unbindRet);
                handler.sendEmptyMessage(112);
                if (unbindRet) {
                    reportFirmwareResult(true, "");
                } else {
                    reportFirmwareResult(false, "unbindRet = " + unbindRet);
                }
            }
        } else if (ret.code == 6) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_RESET parse error " + ret);
            } else if (ret.reps instanceof ResetRep) {
                boolean resetRet = ((ResetRep) ret.reps).status;
                L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_RESET, resetRet = " + resetRet);
                handler.sendEmptyMessage(112);
                if (resetRet) {
                    reportFirmwareResult(true, "");
                } else {
                    reportFirmwareResult(false, "resetRet = " + resetRet);
                }
            }
        } else if (ret.code == 2) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_DPS parse error " + ret);
            } else if (ret.reps instanceof DpsSendRep) {
                // The publishDps callback is completed from the command result, not from this reply,
                // so a false status here is only logged.
                boolean sendDpsRet = ((DpsSendRep) ret.reps).status;
                L.i(TAG, "dealWithResponse:FUN_SENDER_DPS, sendDpsRet = " + sendDpsRet);
            }
        } else if (ret.code == 3) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_DEVICE_STATUS parse error " + ret);
            } else if (ret.reps instanceof DeviceStatusSendRep) {
                // Reply to the code-3 request sent by onConfigSuccess. The status is only logged.
                boolean statusQueryRet = ((DeviceStatusSendRep) ret.reps).status;
                L.d(TAG, "dealWithResponse:FUN_SENDER_DEVICE_STATUS, statusQueryRet = " + statusQueryRet);
            }
        } else if (ret.code == 32769) {
            // A data-point report sent by the device. It must be acknowledged with the same code
            // and its own sn: a failed parse gets an ack with input byte 1, a good one gets byte 0
            // before the points are passed on with a time of 0.
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_DP parse error " + ret);
                sendAck(32769, ret.sn, false);
            } else {
                if (ret.reps instanceof DpsReportRep) {
                    sendAck(32769, ret.sn, true);
                    stateHelper.reportDps(0, ((DpsReportRep) ret.reps).bleDpResponseBean);
                }
            }
        } else if (ret.code == 32771) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_TIME_DP parse error " + ret);
                sendAck(32771, ret.sn, false);
            } else {
                if (ret.reps instanceof TimeDpsReportRep) {
                    sendAck(32771, ret.sn, true);
                    // Same as code 32769, except that the device supplies dpTime, which is
                    // forwarded to stateHelper with the points.
                    stateHelper.reportDps(((TimeDpsReportRep) ret.reps).dpTime, ((TimeDpsReportRep) ret.reps).bleDpResponseBean);
                }
            }
        } else if (ret.code == 32785) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_TIME1_REQ parse error " + ret);
            } else {
                if (ret.reps instanceof Time1ReqRep) {
                    // Both time requests go through requestTime. The sn is kept for the reply's
                    // ack sn, and the code selects the reply format once the server time arrives.
                    requestTime(ret.sn, ret.code);
                }
            }
        } else if (ret.code == 32786) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_RECEIVE_TIME2_REQ parse error " + ret);
            } else {
                if (ret.reps instanceof Time2ReqRep) {
                    requestTime(ret.sn, ret.code);
                }
            }
        } else if (ret.code == 12) {
            // Start of the OTA exchange. Any parse failure or refusal in this and the following
            // OTA branches posts 304.
            logError("[receive] ret = " + ret);
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_START parse error " + ret);
                handler.sendEmptyMessage(304);
            } else {
                if (ret.reps instanceof OTAStartRep) {
                    // The device must both allow the update and report OTA version 3. maxLimit
                    // becomes the chunk size that otaManager cuts the image into.
                    if (((OTAStartRep) ret.reps).allowUpdate && ((OTAStartRep) ret.reps).otaVersion == 3) {
                        //分包大小
                        otaManager.setPackageSize(((OTAStartRep) ret.reps).maxLimit);
                        otaManager.loadBinFile();
                    } else {
                        handler.sendEmptyMessage(304);
                    }
                }
            }
        } else if (ret.code == 13) {
            logError("[receive] ret = " + ret);
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_FILE parse error " + ret);
                handler.sendEmptyMessage(304);
            } else {
                if (ret.reps instanceof OTAFileRep) {
                    if (((OTAFileRep) ret.reps).state == 0) {
                        // When the file-info reply has state 0, otaManager works out from the
                        // reply the offset where sending should resume. onUpgradePercent then
                        // sends that offset as code 14.
                        int offset = otaManager.getFileAccessIndex((OTAFileRep) ret.reps);
                        onUpgradePercent(offset);
                    } else {
                        handler.sendEmptyMessage(304);
                    }
                }
            }
        } else if (ret.code == 14) {
            logError("[receive] ret = " + ret);
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_OFFSET parse error " + ret);
                handler.sendEmptyMessage(304);
            } else {
                if (ret.reps instanceof OTAOffsetRep) {
                    // The device's confirmed offset is stored before the first data chunk is
                    // requested, so getRequestPackage starts from that position.
                    otaManager.setOffsetIndex(((OTAOffsetRep) ret.reps).offset);
                    registerDevice();
                }
            }
        } else if (ret.code == 15) {
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_UPGRADE parse error " + ret);
                logError("[receive][error] ret = " + ret);
                handler.sendEmptyMessage(304);
            } else {
                if (ret.reps instanceof OTASendRep) {
                    int state = ((OTASendRep) ret.reps).state;
                    // Each chunk reply with state 0 sends the next chunk. registerDevice sends the
                    // code-16 end request once otaManager has no chunk left.
                    if (state == 0) {
                        registerDevice();
                    } else {
                        logError("[receive][error] ret = " + ret);
                        handler.sendEmptyMessage(304);
                    }
                }
            }
        } else if (ret.code == 16) {
            logError("[receive] ret = " + ret);
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_OTA_UPGRADE parse error " + ret);
                handler.sendEmptyMessage(304);
            } else {
                if (ret.reps instanceof OTAResultRep) {
                    int state = ((OTAResultRep) ret.reps).state;
                    if (state == 0) {
                        // The code-16 result decides the outcome: state 0 posts 305, and anything
                        // else posts 304.
                        handler.sendEmptyMessage(305);
                    } else {
                        handler.sendEmptyMessage(304);
                    }
                }
            }
        }
    }

    /**
     * Handles only 302 and 303 here. Every other message goes to the base class, and the two
     * handled cases return false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        L.d(TAG, "handleMessage: msg " + msg.what);
        switch (msg.what) {
            // Sends the code-13 file-info request, the step that follows the start reply and
            // loadBinFile.
            case 302:
                enableNotify();
                break;
            case 303:
                // 303 is turned into 304, so it takes the same handling as the OTA failure
                // messages posted in dealWithResponse.
                handler.sendEmptyMessage(304);
                break;
            default:
                return super.handleMessage(msg);
        }
        return false;
    }

    /**
     * First step of configuration. The code-0 key request starts a chain: its reply is handled in
     * dealWithResponse code 0.
     */
    @Override
    void onConfigStart() {
        requestAuthKey();
    }

    private void requestAuthKey() {
        // On the first-configuration path the key must first come from the server, so the key
        // request waits for getAuthKey. The other path sends flag 4 with a login-key digest
        // and no IV.
        if (pairBean.isNoConfig()) {
            // The server call runs asynchronously, so no key request goes out until one of these
            // callbacks runs.
            authService.getAuthKey(pairBean.uuid, new Business.ResultListener<AuthKeyBean>() {
                @Override
                public void onFailure(BusinessResponse businessResponse, AuthKeyBean s, String s2) {
                    L.d(TAG, "onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                    // Clearing serverAuthKey makes getSecretKey1 return an empty key for any later
                    // flag-1 or newAuthKey derivation.
                    pairBean.serverAuthKey = "";
                    // The server failure is reported through message 110. No key request is sent.
                    handler.sendEmptyMessage(110);
                    logMessage("[getAuthKey]onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, AuthKeyBean s, String s2) {
                    L.i(TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + s + "], s2 = [" + s2 + "]");
                    logMessage("onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + s + "], s2 = [" + s2 + "]");
                    // A reply that arrives after configuration has ended is ignored, so no key
                    // request is sent late.
                    if (isConfiguring()) {
                        // The server can report the device as already bound. Its details are
                        // copied into configError for message 114, and configuration goes no
                        // further.
                        if (TextUtils.equals(s.getErrorCode(), "DEVICE_ALREADY_BIND")) {
                            configError = new ConfigErrorBean();
                            configError.devId = s.getDevId();
                            configError.errorCode = s.getErrorCode();
                            configError.errorMsg = s.getErrorMsg();
                            configError.iconUrl = s.getIconUrl();
                            configError.name = s.getName();
                            handler.sendEmptyMessage(114);
                        } else {
                            // serverAuthKey must be stored first, because getSecretKey1 reads it
                            // to build the flag-1 key. The server's hex random becomes the IV.
                            pairBean.serverAuthKey = s.encryptedAuthKey;
                            sendKeyRequest(getSecretKey1(), IntBytes.hexToBytes(s.random), 1);

                        }
                    }
                }
            });
        } else {
            // Flag 4 uses getSecretKey4, which depends only on loginKey. It can therefore be built
            // before the device has supplied srand.
            sendKeyRequest(getSecretKey4(), null, 4);
        }
    }


    /**
     * Sends code 0 with an empty input. The caller chooses the key, IV and security flag, and the
     * reply is handled by the code-0 branch of dealWithResponse.
     */
    private void sendKeyRequest(byte[] key, byte[] iv, int flag) {
        X2Request x2Request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(0)
                .setInput(new byte[0])
                .setInputLength(0)
                .setSecretKey(key)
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
        sendRequest(x2Request);
    }

    @Override
    void onConfigStop() {
        // Builds the code-1 payload by concatenating uuid, loginKey and devId, then zero-padding
        // devId up to 22 bytes.
        byte[] uuid = IntBytes.stringToBytes(pairBean.uuid);
        byte[] login_key = IntBytes.stringToBytes(pairBean.loginKey);
        byte[] device_id = IntBytes.stringToBytes(pairBean.devId);
        // devId must encode to at most 22 bytes. Example: a 20-byte devId gives remind = 2, so two
        // zero bytes follow it. A devId longer than 22 bytes makes remind negative, and new
        // byte[remind] then throws NegativeArraySizeException.
        int remind = 22 - device_id.length;
        byte[] b_remind = new byte[remind];
        Arrays.fill(b_remind, (byte) 0);
        List<byte[]> intL = new ArrayList<>();
        intL.add(uuid);
        intL.add(login_key);
        intL.add(device_id);
        intL.add(b_remind);
        // The concatenated bytes follow the list order, and the device reply to this request
        // arrives as code 1.
        byte[] input = ByteArrayCrcUtil.concatByteList(intL);
        X2Request x2Request;

        // Code 1 uses flag 2 (the authKey/srand key) during first configuration and flag 5 (the
        // loginKey/srand key) otherwise. This matches the flag-to-key pairing in getSecretKey.
        if (pairBean.isNoConfig()) {
            x2Request = new X2Request.Builder()
                    .setAckSn(0)
                    .setCode(1)
                    .setInput(input)
                    .setInputLength(input.length)
                    .setSecretKey(getSecretKey2())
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
        } else {
            x2Request = new X2Request.Builder()
                    .setAckSn(0)
                    .setCode(1)
                    .setInput(input)
                    .setInputLength(input.length)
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
        }


        sendRequest(x2Request);
    }

    /**
     * Sends code 3 with an empty input under the flag-5 key. The device's reply is only logged, in
     * the code-3 branch.
     */
    @Override
    void onConfigSuccess() {
        X2Request x2Request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(3)
                .setInput(new byte[0])
                .setInputLength(0)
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
        sendRequest(x2Request);
    }

    /**
     * Sends OTA code 12 with one byte: the upgrade type taken from otaManager. The reply arrives
     * in the code-12 branch.
     */
    @Override
    void onUpgradeStart() {
        int type = otaManager.getType();
        byte[] input = {(byte) type};
        X2Request x2Request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(12)
                .setInput(input)
                .setInputLength(input.length)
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
        // OTA requests are sent with level BLOCK, and every step of the exchange sets it the same
        // way.
        x2Request.setLevel(XRequest.Level.BLOCK);
        sendRequest(x2Request);
        logError("request OTA");
        // connectTime is refreshed after each OTA or publish send.
        connectTime = System.currentTimeMillis();
    }

    /**
     * Returns 0 before any upgrade model exists, so the method is usable before startUpgrade.
     */
    @Override
    int getUpgradePercent() {
        return otaManager != null ? otaManager.getPercent() : 0;
    }

    //发送fileinfo
    private void enableNotify() {
        // Sends OTA code 13 with the file-info package that otaManager builds for this product id.
        // The reply goes to the code-13 branch.
        byte[] input = otaManager.buildFileInfoPackage(pairBean.productId);
        X2Request x2Request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(13)
                .setInput(input)
                .setInputLength(input.length)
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
        x2Request.setLevel(XRequest.Level.BLOCK);
        sendRequest(x2Request);
        connectTime = System.currentTimeMillis();
    }

    //发送升级偏移量
    private void onUpgradePercent(int offset) {
        // The payload is one type byte followed by the offset in IntBytes.intToBytes form. The
        // device's reply, code 14, confirms the offset that data sending starts from.
        byte[] input = ByteArrayCrcUtil.concatBytes(new byte[]{(byte) otaManager.getType()}, IntBytes.intToBytes(offset));
        X2Request x2Request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(14)
                .setInput(input)
                .setInputLength(input.length)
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
        x2Request.setLevel(XRequest.Level.BLOCK);
        sendRequest(x2Request);
        connectTime = System.currentTimeMillis();
    }

    /**
     * Sends one step of the data phase each time it is called: a code-15 chunk while otaManager
     * still returns one, otherwise the code-16 end request.
     */
    private void registerDevice() {
        // Message 306 is posted on every call, before the upgrade state is checked.
        handler.sendEmptyMessage(306);
        logError("[send] sendOTAData3 percent = " + otaManager.getPercent() + "%" + ", index = " + otaManager.getIndex());
        // If the upgrade is no longer active, the error is logged and nothing is sent, so the
        // reply chain stops here.
        if (!isUpgrading()) {
            logError("[ota error] isOta Status = false");
        } else {

            // A null package means every chunk has been sent. That is the only way this method
            // reaches the code-16 request.
            byte[] input = otaManager.getRequestPackage();
            X2Request x2Request;
            if (input != null) {
                x2Request = new X2Request.Builder()
                        .setAckSn(0)
                        .setCode(15)
                        .setInput(input)
                        .setInputLength(input.length)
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
                // Only the code-15 chunk requests are marked as data packets.
                x2Request.setDataPacket(true);
            } else {
                //ota结束
                byte[] input1 = new byte[]{(byte) otaManager.getType()};
                // The end request carries only the type byte, like the start request.
                x2Request = new X2Request.Builder()
                        .setAckSn(0)
                        .setCode(16)
                        .setInput(input1)
                        .setInputLength(input1.length)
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
            }

            x2Request.setLevel(XRequest.Level.BLOCK);
            sendRequest(x2Request);
            connectTime = System.currentTimeMillis();
        }
    }

    //根据flag返回对应密钥
    @Override
    public byte[] getSecretKey(int flag) {
        // Maps the security flags 1 to 5 to their key builders. Any other flag returns null.
        byte[] key = null;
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
        }
        return key;
    }


    /**
     * Flag-1 key: the hex serverAuthKey decoded to bytes, or an empty array when no server key is
     * stored.
     */
    public byte[] getSecretKey1() {
        L.i(TAG, "getSecretKey1() called");
        logMessage("[secretKey]getSecretKey1");
        return !TextUtils.isEmpty(pairBean.serverAuthKey) ? IntBytes.hexToBytes(pairBean.serverAuthKey) : new byte[0];
    }

    /**
     * Flag-2 key: a digest of key1 followed by srand. The result is empty until the device-info
     * reply has supplied both srand and authKey.
     */
    public byte[] getSecretKey2() {
        L.i(TAG, "getSecretKey2() called");
        logMessage("[secretKey]getSecretKey2");
        byte[] bs;
        if (pairBean.srand == null || pairBean.authKey == null) {
            bs = new byte[0];
        } else {
            byte[] key1;

            // When the device reports newAuthKey, key1 is the server key from getSecretKey1.
            // Otherwise key1 is the digest of the device's authKey string.
            if (pairBean.newAuthKey) {
                key1 = getSecretKey1();
            } else {
                key1 = PacketUtils.digestOrRandom(pairBean.authKey.getBytes());
            }

            byte[] input = ByteArrayCrcUtil.concatBytes(key1, pairBean.srand);
            bs = PacketUtils.digestOrRandom(input);
        }
        return bs;
    }

    /**
     * Flag 3 always yields an empty key.
     */
    public byte[] getSecretKey3() {
        logMessage("[secretKey]getSecretKey3");
        return new byte[0];
    }

    /**
     * Flag-4 key: the loginKey bytes passed through PacketUtils.digestOrRandom. It is empty when
     * loginKey is empty.
     */
    public byte[] getSecretKey4() {
        L.i(TAG, "getSecretKey4() called");
        logMessage("[secretKey]getSecretKey4");
        byte[] bs;
        if (TextUtils.isEmpty(pairBean.loginKey)) {
            bs = new byte[0];
        } else {
            byte[] input = IntBytes.stringToBytes(pairBean.loginKey);
            bs = PacketUtils.digestOrRandom(input);
        }
        return bs;
    }

    /**
     * Flag-5 key, used for nearly every request after pairing: it is built from loginKey followed
     * by srand, and it is empty unless both are present.
     */
    public byte[] getSecretKey5() {
        L.i(TAG, "getSecretKey5() called");
        logMessage("[secretKey]getSecretKey5");
        byte[] bs;
        if (!TextUtils.isEmpty(pairBean.loginKey) && pairBean.srand != null) {
            byte[] b_login_key = IntBytes.stringToBytes(pairBean.loginKey);
            byte[] input = ByteArrayCrcUtil.concatBytes(b_login_key, pairBean.srand);
            bs = PacketUtils.digestOrRandom(input);
        } else {
            bs = new byte[0];
        }
        return bs;
    }

    /**
     * Rejects the call while an upgrade is running. Otherwise it encodes the data points as code
     * 2, and the callback is completed by the command result.
     */
    @Override
    public void publishDps(String devId, String dps, final IResultCallback iControlCallback) {
        L.i(TAG, "sendDps() called with: devId = [" + devId + "], dps = [" + dps + "], iControlCallback = [" + iControlCallback + "]");
        logMessage("[publish] dps = " + dps);
        if (isUpgrading()) {
            iControlCallback.onError("error", "now is upgrade ota");
            L.e(TAG, "now is upgrade ota");
            logMessage("[send][error]now is upgrade ota");
            return;
        }

        // The dps string is parsed into parallel lists of ids, types and values. A null list or an
        // empty id list fails the callback without sending anything.
        DpPackageBuilder.DpBatch combine = DpPackageBuilder.buildDpBatch(2, devId, dps);
        if (combine.dpIds == null || combine.dpTypes == null || combine.dpValues == null || combine.dpIds.size() == 0) {
            L.e(TAG, "sendDps dpIdList is empty");
            logMessage("[publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }
        // encodeDpList receives the three lists in matching order.
        byte[] dpsData = PacketUtils.encodeDpList(combine.dpIds, combine.dpTypes, combine.dpValues);
        X2Request x2Request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(2)
                .setInput(dpsData)
                .setInputLength(dpsData.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        logMessage("[publish] error " + e.getMessage());
                        iControlCallback.onError("error", e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        logMessage("[publish] onCommandSuccess ");
                        iControlCallback.onSuccess();
                    }
                })
                .build();
        sendRequest(x2Request);
        connectTime = System.currentTimeMillis();

    }

    /**
     * Sends code 5. On command success, the callback succeeds first and release runs 2000 ms later
     * on the handler. On command error, release runs at once.
     */
    @Override
    public void unbind(final IResultCallback iControlCallback) {
        X2Request x2Request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(5)
                .setInput(new byte[0])
                .setInputLength(0)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        iControlCallback.onError("error", e.getMessage());
                        release();
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        iControlCallback.onSuccess();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                release();
                            }
                        }, 2000);
                    }
                })
                .build();
        sendRequest(x2Request);
    }

    /**
     * Same flow as unbind, but with code 6: success releases after 2000 ms, and failure releases
     * at once. The reply is handled by the code-6 branch.
     */
    @Override
    public void resetFactory(final IResultCallback iControlCallback) {
        L.i(TAG, "resetFactory() called with: iControlCallback = [" + iControlCallback + "]");
        X2Request x2Request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(6)
                .setInput(new byte[0])
                .setInputLength(0)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        iControlCallback.onError("error", e.getMessage());
                        release();
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                        iControlCallback.onSuccess();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                release();
                            }
                        }, 2000);
                    }
                })
                .build();
        sendRequest(x2Request);
    }

    @Override
    public void release2() {

    }

    @Override
    public void startUpgrade(String binPackagePath, int type, String version, OnBleUpgradeListener listener) {
        // Only types 0 and 1 are accepted. Any other type fails the listener and starts nothing.
        if (type == 0 || type == 1) {
            // A call made during a running upgrade keeps the existing model, so its file, type and
            // version stay in use.
            if (!isUpgrading()) {
                otaManager = new BLEUpgradeV3DataModel(handler, type, version, binPackagePath);
            }
            // For type 1, pairBean.mv is set to the new version before the upgrade starts.
            if (type == 1) {
                //更新mcu版本号
                pairBean.mv = version;
            }
            // The base class is handed the type and listener; this controller only prepares
            // otaManager.
            super.startUpgrade(type, listener);
        } else {
            listener.onFail("error", "type not support");
        }

    }

    /**
     * The listener is always failed at once with code -1.
     */
    @Override
    public void setDataChannelListener(DataChannelListener listener) {
        listener.onFail(-1, "not support");
    }

    /**
     * 消息回复
     */
    private void sendAck(int code, int ackSn, boolean success) {
        // Sends one ack for a device report: input byte 0 for success or 1 for failure. It uses
        // the report's own code, with ackSn set to the report's sn.
        byte[] input = new byte[1];
        input[0] = success ? (byte) 0 : (byte) 1;
        X2Request x2Request = new X2Request.Builder()
                .setAckSn(ackSn)
                .setCode(code)
                .setInput(input)
                .setInputLength(input.length)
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
        sendRequest(x2Request);
    }

    /**
     * 请求时间
     */
    private void requestTime(final int ackSn, final int code) {
        // Fetches the server time asynchronously. On failure only logging happens, so the device
        // receives no time reply.
        authService.getServerTime(new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Long aLong, String s) {
                L.e(TAG, "getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
                logMessage("getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                L.d(TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], aLong = [" + aLong + "], s = [" + s + "]");
                logMessage("update Time = " + aLong);
                // The server value is multiplied by 1000 before either formatter is called, so
                // both receive milliseconds.
                if (code == 32785) {
                    sendTime1Response(aLong * 1000L, ackSn);
                } else if (code == 32786) {
                    sendTime2Response(aLong * 1000L, ackSn);
                }
            }
        });
    }

    /**
     * 发送时间响应
     */
    private void sendTime1Response(long time, int ackSn) {
        // Sends the millisecond time as a 13-digit ASCII string followed by the time-zone string.
        // The reply echoes the request's sn.
        String stringTime = String.valueOf(time);

        StringBuilder sb = new StringBuilder(stringTime);
        // Left-pads with zeros to 13 digits. Example: 999999999999 (12 digits) becomes
        // 0999999999999. A value with 13 or more digits is left unchanged.
        for (int i = stringTime.length(); i < 13; i++) {
            sb.insert(0, "0");
        }
        byte[] asc = ByteStringUtil.toUtf8Bytes(sb.toString());

        byte[] zoneByte = IntBytes.stringToBytes(TimeZoneHelper.getTimeZone());
        logMessage("update Time = " + sb.toString() + ",zone=  " + TimeZoneHelper.getTimeZone());

        byte[] input = ByteArrayCrcUtil.concatBytes(asc, zoneByte);

        X2Request x2Request = new X2Request.Builder()
                .setAckSn(ackSn)
                .setCode(32785)
                .setInput(input)
                .setInputLength(input.length)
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
        sendRequest(x2Request);

    }

    /**
     * Sends seven single-byte calendar fields followed by the time-zone string, under code 32786
     * with the request's sn as the ack sn.
     */
    private void sendTime2Response(long time, int ackSn) {
        //发送去除本地时区偏移后的年月日、时分秒和星期
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        TimeZone timeZone = TimeZone.getDefault();
        // offset is the default zone's offset at that instant, daylight saving included.
        int offset = timeZone.getOffset(time);

        // Calendar.getInstance() uses the default zone. Subtracting that zone's offset makes the
        // fields below show UTC wall-clock time. Example: with a +8 h zone, an instant read
        // locally as 10:00 gives hour = 2.
        c.add(Calendar.MILLISECOND, -offset);

        // The year is sent as an offset from 2000 so that it fits in one byte.
        int year = c.get(Calendar.YEAR) - 2000;
        // Calendar.MONTH counts from 0, so 1 is added to send months as 1 to 12.
        int month = c.get(Calendar.MONTH) + 1;
        int day_month = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 sends 0 for Sunday through 6 for
        // Saturday.
        int day_week = c.get(Calendar.DAY_OF_WEEK) - 1;

        logMessage("update2 Time " +
                " year = " + year +
                ",month = " + month +
                ",day = " + day_month +
                ",hour = " + hour +
                ",min = " + minute +
                ",sec = " + second +
                ",week= " + day_week +
                ", zone = " + TimeZoneHelper.getTimeZone());
        // The byte order is year, month, day, hour, minute, second, weekday. Each value is
        // narrowed to one byte by the casts.
        byte[] time_n = new byte[7];
        time_n[0] = (byte) year;
        time_n[1] = (byte) month;
        time_n[2] = (byte) day_month;
        time_n[3] = (byte) hour;
        time_n[4] = (byte) minute;
        time_n[5] = (byte) second;
        time_n[6] = (byte) day_week;
        byte[] zoneByte = IntBytes.stringToBytes(TimeZoneHelper.getTimeZone());

        byte[] input = ByteArrayCrcUtil.concatBytes(time_n, zoneByte);

        X2Request x2Request = new X2Request.Builder()
                .setAckSn(ackSn)
                .setCode(32786)
                .setInput(input)
                .setInputLength(input.length)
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
        sendRequest(x2Request);
    }

}
