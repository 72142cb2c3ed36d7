/*
 * Turns notifications from a BLE device into actions, and builds the commands sent back to it
 * through the native BLEJniLib protocol library. Bytes on the data characteristic go straight to a
 * separate channel controller. All other notifications are parsed into beans, reduced to a (type,
 * subType) pair and dispatched to pairing, dp reporting, time sync and OTA steps. Outgoing
 * commands are built as RequestPackage lists, flattened into one XRequest and queued through
 * sendRequest. A session key is derived on demand from the srand and loginKey held in pairBean.
 * OTA runs as a relay: startUpgrade creates both senders, the type-12 reply picks OTA 1.0 or 2.0,
 * and handler message 302 plus notification types 13, 11 and 14 move the transfer forward.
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
import com.tuya.sdk.ble.core.bean.RequestPackage;
import com.tuya.sdk.ble.core.bean.TimeDpResponseBean;
import com.tuya.sdk.ble.core.sender.XRequest;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class BleControllerV1 extends BleDeviceController implements BleControllerApi {
    private static final String LOG_TAG = "tyble_ControllerV1";

    /**
     * Both senders are created together in startUpgrade, and only when no upgrade is running.
     * Until then they are null, and the OTA branches and getUpgradePercent depend on startUpgrade
     * having run.
     */
    private BLEUpgradeDataModel otaV1Sender;
    private BLEUpgradeV2DataModel otaV2Sender;
    /**
     * Defaults to 1, so getUpgradePercent reads the V1 sender until a type-12 reply with version 3
     * switches it.
     */
    private int otaVersion = 1;//1表示1.0 ota，3表示2.0 ota
    /**
     * Passed to every parseNotifyData call. A null parse result means the frame is still
     * incomplete, and handling stops until a later notification completes it.
     */
    private MultiFrameReceiver parseCallback = new MultiFrameReceiver(this);
    /**
     * Takes raw bytes from the data characteristic. It is bound to the device after a successful
     * pair, and opened by setDataChannelListener or by extended subtype 132.
     */
    private BleChannelController dataChannel = new BleChannelController();

    @Override
    void onCharacterNotify(UUID serviceId, UUID charId, byte[] data) {
        // Notifications on the data characteristic bypass the native parser and the type dispatch
        // below entirely.
        if (BleConstants.DATA_CHARACTERISTIC_UUID.equals(charId)) {
            dataChannel.onDataReceived(data);
        } else {
            L.d(LOG_TAG, "onCharacteristicChanged.... bytes " + ByteFormatter.toHexString(data));
            logMessage("receive:[" + ByteFormatter.toHexString(data) + "]");
            Object parsed = BLEJniLib.getInstance().parseNotifyData(data, parseCallback);
            if (parsed == null) {
                L.i(LOG_TAG, "onNotificationReceived: wait for next package");
                return;
            }
            L.i(LOG_TAG, "onCharacteristicChanged  .... ret " + parsed.toString());
            logMessage("Parse:[" + parsed.toString() + "]");
            // Both start at -1, so a parsed bean matching none of the branches falls to the
            // default case and is ignored.
            int type = -1;
            int subType = -1;
            if (parsed instanceof BLEDevInfoBean) {
                // Device info carries no type field, so it is mapped to type 0 by hand.
                type = 0;
            } else if (parsed instanceof NormalResponseBean) {
                type = ((NormalResponseBean) parsed).getType();
                subType = ((NormalResponseBean) parsed).getData();
            } else if (parsed instanceof ExtTypeResponseBean) { //设备扩展信息
                type = ((ExtTypeResponseBean) parsed).type;
                subType = ((ExtTypeResponseBean) parsed).subType;
            } else if (parsed instanceof TimeDpResponseBean) {
                type = ((TimeDpResponseBean) parsed).type;
                subType = ((TimeDpResponseBean) parsed).subType;
            } else if (parsed instanceof BLEDpResponseBean) {
                type = ((BLEDpResponseBean) parsed).getType();
            } else if (parsed instanceof NormalResponseSecretBean) {
                type = ((NormalResponseSecretBean) parsed).getType();
                // Encrypted replies are decrypted with the current session key and read as a
                // decimal int. An empty result yields -1, and non-numeric text makes
                // Integer.parseInt throw NumberFormatException.
                String decryptData = AesCipherUtil.aesDecryptToString(((NormalResponseSecretBean) parsed).getData(), getSessionKey(), false);
                //解密后的int值
                subType = TextUtils.isEmpty(decryptData) ? -1 : Integer.parseInt(decryptData);
            } else if (parsed instanceof BLEOtaBean) {
                L.d(LOG_TAG, "notify BLEOtaBean   .... status " + ((BLEOtaBean) parsed).getStatus());
                logError("notify BLEOtaBean   .... status " + ((BLEOtaBean) parsed).getStatus());
                // OTA 1.0 results are finished here and return before the type switch. Status 0
                // posts 305; status 1 and every other status post 304.
                switch (((BLEOtaBean) parsed).getStatus()) {
                    case 0:
                        logError("[upload][SUCCESS] upgrade success!");
                        handler.sendEmptyMessage(305);
                        return;
                    case 1:
                        logError("[upload][ERROR] upgrade fail");
                        handler.sendEmptyMessage(304);
                        return;
                    default:
                        logError("[upload][ERROR] upgrade fail unknown");
                        handler.sendEmptyMessage(304);
                        return;
                }
            } else if (parsed instanceof OTA2AccessBean) {
                type = ((OTA2AccessBean) parsed).getType();
                subType = ((OTA2AccessBean) parsed).getStatus();
            } else if (parsed instanceof OTA2IndexBean) {
                type = ((OTA2IndexBean) parsed).getType();
                subType = ((OTA2IndexBean) parsed).getStatus();
            }
            L.d(LOG_TAG, "type  " + type + "  normalRet " + subType);
            switch (type) {
                case 0:
                    L.d(LOG_TAG, "type  FRA_QRY_DEV_INFO_RESP " + type + "  normalRet " + subType);
                    if (parsed instanceof BLEDevInfoBean) {
                        BLEDevInfoBean bean = (BLEDevInfoBean) parsed;
                        // Version strings and the auth key are copied into pairBean first.
                        // isNoConfig then decides which of the two handler messages, 102 or 117,
                        // continues the flow.
                        pairBean.dv = bean.getDeviceVersionString();
                        pairBean.pv = bean.getProtocalVersionString();
                        // srand and loginKey feed getSessionKey, so no session key exists
                        // until this device info has arrived.
                        pairBean.srand = bean.getRandom();
                        pairBean.authKey = bean.getAuthKeyString();
                        if (pairBean.isNoConfig()) {
                            handler.sendEmptyMessage(102);
                        } else {
                            handler.sendEmptyMessage(117);
                        }
                    }
                    break;
                case 1:
                    L.d(LOG_TAG, "type  PAIR_RESP " + type + "  normalRet " + subType);
                    // The data channel is bound to the device's address and devId before message
                    // 108 is posted. Any later data-channel traffic therefore relies on this pair
                    // reply.
                    if (subType == 0) {
                        //绑定成功
                        pairBean.isPaired = true;
                        dataChannel.bindDevice(pairBean.address, pairBean.devId);
                        handler.sendEmptyMessage(108);
                        logMessage("[SUCCESS] pair success ");
                    } else {
                        //绑定失败
                        handler.sendEmptyMessage(107);
                        logMessage("[ERROR] pair error, ret = " + subType);
                    }
                    break;
                case 2:
                    if (subType == 0) {
                        L.d(LOG_TAG, "cmd send success ");
                    }
                    break;
                case 3:
                    //ack
                    if (parsed instanceof BLEDpResponseBean) {
                        stateHelper.sendDpResponse(0, (BLEDpResponseBean) parsed);
                    }
                    sendHeartbeat();
                    break;
                case 4:
                    if (parsed instanceof BLEDpResponseBean) {
                        stateHelper.sendDpResponse(0, (BLEDpResponseBean) parsed);
                    }
                    break;
                case 5:
                    L.d(LOG_TAG, "type  FRM_PWD_SET_RESP " + type + "  normalRet " + subType);
                    // Reply to the login-key packages sent by onConfigStop. On success pairing
                    // starts right away, so the no-config path also ends in sendPair.
                    if (subType == 0) {
                        //设置密钥完成
                        sendPair();
                    } else {
                        handler.sendEmptyMessage(115);
                        logMessage("[ERROR] login key set error, ret = " + subType);
                    }
                    break;
                case 6:
                    handler.sendEmptyMessage(112);
                    break;
                case 10:
                    // Subtypes 129 and 130 fetch server time and push it as a timestamp or as a
                    // date. Subtype 132 opens the data channel without a listener. Subtype 133
                    // carries a time-stamped dp.
                    if (subType == 129) {
                        //同步时间戳
                        onUpgradePercent(32785);
                    } else if (subType == 130) {
                        //同步日期
                        onUpgradePercent(32786);
                    } else if (subType == 132) {
                        dataChannel.openDataChannel(null);
                    } else if (subType == 133) {
                        if (parsed instanceof TimeDpResponseBean) {
                            // For time-stamped dps, dpTime is passed as sendDpResponse's first
                            // argument, where types 3 and 4 pass 0. The device is acked with byte
                            // 0 when a dp bean is present and byte 1 when it is not.
                            int dpId = ((TimeDpResponseBean) parsed).dpTime;
                            BLEDpResponseBean dpResponseBean = ((TimeDpResponseBean) parsed).dpResponseBean;
                            if (dpResponseBean != null) {
                                stateHelper.sendDpResponse(dpId, dpResponseBean);
                                sendDpTimeResponse(true);
                            } else {
                                sendDpTimeResponse(false);
                            }
                        }
                    } else {
                        L.e(LOG_TAG, "onNotificationReceived: unhandled subtype  = " + subType);
                    }
                    break;
                case 14:
                    //OTA 2.0 数据校验结果
                    if (subType == 0) {
                        L.i(LOG_TAG, "onNotificationReceived: check normal start Next");
                        logError("[upload] onNotificationReceived: check normal ");
                        sendOtaV2Data();
                    } else {
                        logError("[start][ERROR] send ota check data error! ");
                        handler.sendEmptyMessage(304);
                    }
                    break;
                case 13:
                    //OTA 2.0 文件信息校验结果
                    if (subType == 0) {
                        logError("[start] ota 2.0 file info check normal");
                        resumeOtaV2FromIndex((OTA2AccessBean) parsed);
                    } else {
                        logError("[start]【ERROR】 ota 2.0 file info check error ret = " + subType);
                        handler.sendEmptyMessage(304);
                    }
                    break;
                case 11:
                    //OTA 2.0 续传偏移
                    if (subType == 0) {
                        logError("[start] ota 2.0  offset =  " +
                                ((OTA2IndexBean) parsed).getIndex());
                        otaV2Sender.setOffsetIndex(((OTA2IndexBean) parsed).getIndex());
                        sendOtaV2Data();
                    } else {
                        logError("[start][ERROR] ota 2.0 upgrade can't update for index check error ");
                        handler.sendEmptyMessage(304);
                    }
                    break;
                case 15:
                    //OTA 2.0 MCU升级结果
                    if (subType == 0) {
                        logError("[upload] ota 2.0 mcu result success");
                        handler.sendEmptyMessage(305);
                    } else {
                        logError("[upload][ERROR] ota 2.0 mcu result error ");
                        handler.sendEmptyMessage(304);
                    }
                    break;
                case 12:
                    //升级请求回复
                    if (subType == 0) {
                        // Answer to onUpgradeStart's request. Version 3 selects OTA 2.0, and the
                        // device's maximum package size is set before the file is loaded, since
                        // chunking depends on it. Any other version falls back to OTA 1.0.
                        int otaResponseVersion = ((NormalResponseBean) parsed).getVersion();
                        logError("[start][WARNING] upgrade start ,OTA version = " + otaResponseVersion);
                        L.d(LOG_TAG, "[start][WARNING] upgrade start ,OTA version = " + otaResponseVersion);
                        if (otaResponseVersion == 3) {
                            otaVersion = 3;
                            otaV2Sender.setPackageSize(((NormalResponseBean) parsed).getMaximum());
                            otaV2Sender.loadBinFile(3);
                            logError("[start][WARNING] upgrade start OTA 2.0 function, maximun = " +
                                    ((NormalResponseBean) parsed).getMaximum());
                        } else {
                            otaVersion = 1;
                            logError("[start][WARNING] upgrade start OTA 1.0 function");
                            otaV1Sender.loadBinFile(1);
                        }
                    } else {
                        logError("[start][ERROR] upgrade reject. ret = " + subType);
                        handler.sendEmptyMessage(304);
                    }
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public byte[] getSecretKey(int what) {
        // The argument is not used. An empty array is returned instead of null when no session key
        // can be derived yet.
        byte[] sessionKey = getSessionKey();
        return sessionKey == null ? new byte[0] : sessionKey;
    }

    @Override
    public boolean handleMessage(Message message) {
        L.i(LOG_TAG, "handleMessage: msg " + message.what);
        // Message 302's arg1 picks the OTA path: 1 sends V1 data, 3 sends V2 file info, anything
        // else posts 304. Message 303 is turned into 304. Both return false; other messages go to
        // the superclass.
        switch (message.what) {

            case 302: {
                if (message.arg1 == 1) {
                    // ota 1.0
                    sendOtaV1Data();
                } else if (message.arg1 == 3) {
                    //ota V2
                    sendOtaV2FileInfo();
                } else {
                    handler.sendEmptyMessage(304);
                }
                break;
            }
            case 303: {
                handler.sendEmptyMessage(304);
                break;
            }
            default: {
                return super.handleMessage(message);
            }

        }
        return false;
    }

    @Override
    void onConfigStart() {
        // A single raw frame with no package splitting. Both callbacks only log, so a failure here
        // never reaches the handler.
        byte[] bleWifiConfig = BLEJniLib.getInstance().buildConfigStartRequest();
        sendRequest(new XRequest(bleWifiConfig, new CommandCallback() {
            @Override
            public void onError(Exception e) {
                L.e(LOG_TAG, "onError: " + e.getMessage());
            }

            @Override
            public void onSuccess() {
                L.d(LOG_TAG, "onCommandSuccess: ");
            }
        }));
    }

    @Override
    void onConfigStop() {
        // No-config devices first get login-key packages, and pairing follows after the type-5
        // reply. Other devices pair at once.
        if (pairBean.isNoConfig()) {
            List<RequestPackage> pwdPkgs = BLEJniLib.getInstance().buildLoginKeyPackages(pairBean.loginKey);
            sendCommandPackages(pwdPkgs);
        } else {
            sendPair();
        }
    }

    private void sendPair() {
        // The session key is derived at call time, so srand must already have come from the
        // device-info reply.
        List<RequestPackage> pkgs = BLEJniLib.getInstance()
                .buildPairPackages(pairBean.uuid, pairBean.loginKey, getSessionKey());
        sendCommandPackages(pkgs);
    }

    @Override
    void onConfigSuccess() {
        List<RequestPackage> bleGattType = BLEJniLib.getInstance().buildConfigSuccessPackages();
        sendCommandPackages(bleGattType);
    }

    private void sendHeartbeat() {
        List<RequestPackage> bleHeartBeatBeans = BLEJniLib.getInstance().buildHeartbeatPackages();
        sendCommandPackages(bleHeartBeatBeans);
    }

    /**
     * 回复设备带时间dp的ack，0表示成功，1表示失败
     */
    private void sendDpTimeResponse(boolean ack) {
        byte[] data = new byte[1];
        data[0] = ack ? (byte) 0x0 : (byte) 0x1;
        // Extended type 133 matches the subtype of the incoming time-stamped dp this frame
        // answers.
        List<RequestPackage> packages = BLEJniLib.getInstance().buildExtTypePackages(133,
                data);
        sendCommandPackages(packages);
    }


    @Override
    void onUpgradeStart() {
        logError("request OTA");
        // Sent as a blocking request. The device answers with notification type 12.
        List<RequestPackage> packages = BLEJniLib.getInstance().buildOtaRequestPackages();
        sendPackages(packages, true);
    }

    /**
     * All packages are flattened into one byte array and sent as a single request. Callbacks only
     * log, so a failed send does not post any handler message. lastSendTime is stamped only for
     * blocking sends.
     */
    private void sendPackages(List<RequestPackage> packages, boolean block) {
        XRequest request = new XRequest(ByteArrayConverter.toDataArray(packages), new CommandCallback() {
            @Override
            public void onError(Exception e) {
                L.e(LOG_TAG, "onError: " + e.getMessage());
            }

            @Override
            public void onSuccess() {
                L.d(LOG_TAG, "onCommandSuccess: ");
            }
        });
        request.setLevel(block ? XRequest.Level.BLOCK : XRequest.Level.NORMAL);
        sendRequest(request);
        if (block) {
            lastSendTime = System.currentTimeMillis();
        }

    }

    /**
     * 发送命令
     */
    private void sendCommandPackages(List<RequestPackage> packagedTinyFrameBeans) {
        sendPackages(packagedTinyFrameBeans, false);
    }

    /**
     * ota 2.0 升级文件信息
     */
    private void sendOtaV2FileInfo() {
        logError("[start] ota 2.0 start  send file info");
        // The file-info payload is built from the product id, and its length is passed along with
        // the bytes.
        byte[] data = otaV2Sender.buildFileInfoPackage(pairBean.productId);
        List<RequestPackage> packages = BLEJniLib.getInstance().buildOtaFileInfoPackages(data, data.length);
        sendPackages(packages, true);
    }

    private void resumeOtaV2FromIndex(OTA2AccessBean ota2AccessBean) {
        // The sender turns the device's access bean into a start index. That index is encoded with
        // intToBytes and sent as the offset request.
        int index = otaV2Sender.getFileAccessIndex(ota2AccessBean);
        byte[] startByteData = IntByteUtil.intToBytes(index);
        List<RequestPackage> packages = BLEJniLib.getInstance()
                .buildOtaOffsetPackages(startByteData);
        sendPackages(packages, true);
    }

    /**
     * 发送OTA 2.0升级数据，数据发完后发送结束包
     */
    private void sendOtaV2Data() {

        // Stops the chunk chain as soon as the upgrade flag is cleared, even if a check reply is
        // still arriving.
        if (!isUpgrading()) {
            logError("[v2ota error] isOta Status = false");
            return;
        }
        // Returns null once every chunk is sent, and then the end packages go out instead. Message
        // 306 is posted before every send, including the end one.
        byte[] value = otaV2Sender.getRequestPackage();
        handler.sendEmptyMessage(306);
        if (value != null) {
            List<RequestPackage> sendData = BLEJniLib.getInstance().buildOtaDataPackages(value);
            L.d(LOG_TAG, "otaV2SendData " + sendData.size());
            logError("[upload] ota 2.0 send per big package  percent = " + otaV2Sender.getPercent() + "%");
            sendPackages(sendData, true);

        } else {
            List<RequestPackage> endData = BLEJniLib.getInstance().buildOtaEndPackages();
            logError("[upload] ota 2.0 send last package! wait mcu result");
            sendPackages(endData, true);
        }
    }

    /**
     * 开始升级，初始化设置升级包
     */
    @Override
    public void startUpgrade(String filePath, int type,String newVersion, OnBleUpgradeListener listener) {
        // Senders are replaced only when no upgrade is running. A call in mid-upgrade keeps the
        // current file and only forwards type and listener.
        if (!isUpgrading()) {
            otaV1Sender = new BLEUpgradeDataModel(handler, filePath);
            otaV2Sender = new BLEUpgradeV2DataModel(handler, filePath);
        }
        super.startUpgrade(type,listener);
    }

    @Override
    public void sendCommand(IResultCallback iResultCallback) {
        sendCommandAndFinish(iResultCallback);
    }

    @Override
    public void sendCommandAndFinish(IResultCallback iControlCallback) {
        // On error, the caller is told of the failure, the firmware result is reported as false,
        // and release runs at once. On success, release is delayed by 1000 ms after reporting
        // true.
        List<RequestPackage> dpDataBytes = BLEJniLib.getInstance().buildCommandPackages();
        byte[] dpData = ByteArrayConverter.toDataArray(dpDataBytes);
        sendRequest(new XRequest(dpData, new CommandCallback() {
            @Override
            public void onError(Exception e) {
                L.e(LOG_TAG, "onError: " + e.getMessage());
                iControlCallback.onError("error",
                        "cmd send error");

                reportFirmwareResult(false,"cmd send error ,maybe success");
                release();
            }

            @Override
            public void onSuccess() {
                L.d(LOG_TAG, "onCommandSuccess: ");
                iControlCallback.onSuccess();
                reportFirmwareResult(true,"");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        release();
                    }
                },1000);
            }
        }));
    }

    /**
     * 发送dps
     *
     * @param devId            设备ID
     */
    @Override
    public void publishDps(final String devId, final String dps, final IResultCallback iControlCallback) {
        L.d(LOG_TAG, "sendDps() called with: devId = [" + devId + "], dps = [" + dps + "], iControlCallback = [" + iControlCallback + "]");
        logMessage("[1.0publish] dps = " + dps);
        // Dp publishing is refused for the whole OTA to avoid mixing dp frames into the firmware
        // stream.
        if (isUpgrading()) {
            iControlCallback.onError("error", "now is upgrade ota");
            L.e(LOG_TAG, "now is upgrade ota");
            logMessage("[send][error]now is upgrade ota");
            return;
        }
        DpPackageBuilder.DpBatch dpBatch = DpPackageBuilder.buildDpBatch(0, devId, dps);
        // Rejects the batch when any list is null or no dp ids were produced, and reports an error
        // to the caller without sending.
        if (dpBatch.dpIds == null ||
                dpBatch.dpTypes == null ||
                dpBatch.dpValues == null ||
                dpBatch.dpIds.size() == 0) {
            L.e(LOG_TAG, "sendDps dpIdList is empty");
            logMessage("[1.0publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }

        // Builds parallel arrays in batch order, so entry i of data and lens lines up with entry i
        // of dpIds and dpTypes.
        byte[][] dpdata = new byte[dpBatch.dpValues.size()][];
        int[] lens = new int[dpBatch.dpValues.size()];
        for (int i = 0; i < dpBatch.dpValues.size(); i++) {
            dpdata[i] = dpBatch.dpValues.get(i).getData();
            lens[i] = dpBatch.dpValues.get(i).getLen();
        }
        //发包
        List<RequestPackage> dpPkgs = BLEJniLib.getInstance()
                .buildDpPackages(ByteArrayConverter.toIntArray(dpBatch.dpIds),
                        ByteArrayConverter.toIntArray(dpBatch.dpTypes),
                        lens, dpdata, getSessionKey());
        sendRequest(new XRequest(ByteArrayConverter.toDataArray(dpPkgs), new CommandCallback() {
            @Override
            public void onError(Exception e) {
                L.e(LOG_TAG, "onError: " + e.getMessage());
                iControlCallback.onError("error", e.getMessage());
            }

            @Override
            public void onSuccess() {
                L.d(LOG_TAG, "onCommandSuccess: ");
                iControlCallback.onSuccess();
            }
        }));
        // Stamped when the request is queued, not when it completes.
        lastSendTime = System.currentTimeMillis();
    }


    @Override
    int getUpgradePercent() {
        // Reads progress from whichever sender the type-12 reply selected.
        if (otaVersion == 3) {
            return otaV2Sender.getPercent();
        }
        return otaV1Sender.getPercent();
    }

    private void sendOtaV1Data() {
        // OTA 1.0 loop: each successful send schedules the next after 20 ms. When no data is left,
        // an over request carries the final index, file size and CRC32. Any send error posts 304.
        if (!isUpgrading()) {
            logError("[ota error] isOta Status = false");
            return;
        }
        byte[] data = otaV1Sender.getRequestPackage();
        handler.sendEmptyMessage(306);
        XRequest request;
        if (data == null) {
            logError("[send][OVER] sendOtaData over  waiting ota return ");
            byte[] overData = BLEJniLib.getInstance()
                    .buildOtaOverRequest(otaV1Sender.getIndex(), otaV1Sender.getFileSize(), otaV1Sender.getFileCrc32());
            request = new XRequest(overData, new CommandCallback() {
                @Override
                public void onError(Exception e) {
                    handler.sendEmptyMessage(304);
                }

                @Override
                public void onSuccess() {
                }
            });
        } else {
            logError("[send] sendOtaData percent = " + otaV1Sender.getPercent() + "%"
                    + ", index = " + otaV1Sender.getIndex());
            request = new XRequest(data, new CommandCallback() {
                @Override
                public void onError(Exception e) {
                    handler.sendEmptyMessage(304);
                }

                @Override
                public void onSuccess() {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendOtaV1Data();
                        }
                    }, 20);
                }
            });
        }
        // Every V1 frame is blocking with explicit send and ack timeouts, unlike the requests
        // built by sendPackages.
        request.setLevel(XRequest.Level.BLOCK);
        request.setSendTimeout(BleConstants.SEND_TIMEOUT_MS);
        request.setAckTimeout(BleConstants.ACK_TIMEOUT_MS);
        sendRequest(request);
        lastSendTime = System.currentTimeMillis();
    }

    private byte[] getSessionKey() {
        byte[] sesionKey = null;
        // Joins srand and the loginKey bytes (platform default charset) and has the native library
        // write a 16-byte key from them. For example, a 16-byte srand and a 16-character ASCII key
        // give a 32-byte input. The result is null while the loginKey is empty or srand is null.
        if (!TextUtils.isEmpty(pairBean.loginKey) && pairBean.srand != null) {
            byte[] randomBytes = pairBean.srand;
            byte[] localKeyBytes = pairBean.loginKey.getBytes();
            byte[] crcResult = new byte[randomBytes.length + localKeyBytes.length];
            System.arraycopy(randomBytes, 0, crcResult, 0, randomBytes.length);
            System.arraycopy(localKeyBytes, 0, crcResult, randomBytes.length, localKeyBytes.length);
            sesionKey = new byte[16];
            BLEJniLib.madeSessionKey(crcResult, crcResult.length, sesionKey);
        }
        return sesionKey;
    }

    /**
     * 从云端获取时间后同步给设备
     *
     * @param percentType 同步的类型，时间戳还是日期
     */
    private void onUpgradePercent(final int percentType) {
        // Failures are only logged, so the device gets no time reply. The server value is
        // multiplied by 1000 before sending, so it is treated as seconds.
        authService.getServerTime(new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Long aLong, String s) {
                L.e(LOG_TAG, "getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
                logMessage("getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Long time, String s) {
                logMessage("update Time = " + time);
                if (percentType == 32785) {
                    sendTimestamp(time * 1000);
                } else if (percentType == 32786) {
                    sendDateTime(time * 1000);
                }
            }
        });
    }

    /**
     * 发送时间戳
     */
    private void sendTimestamp(long time) {
        String timeStamp = String.valueOf(time);
        StringBuilder builder = new StringBuilder(timeStamp);
        // Left-pads to 13 digits: a 12-digit value 999999999999 becomes 0999999999999. Millisecond
        // timestamps of today's size already have 13 digits and pass unchanged.
        for (int i = timeStamp.length(); i < 13; i++) {
            builder.insert(0, "0");
        }
        byte[] stampByte = ByteStringUtil.toUtf8Bytes(builder.toString());
        byte[] zoneByte = IntByteUtil.zoneToBytes(TimeZoneHelper.getZoneId());
        // The UTF-8 timestamp digits are followed by the zone bytes and sent as extended type 129.
        byte[] sendByte = ByteArrayCrcUtil.concatBytes(stampByte, zoneByte);
        List<RequestPackage> packages = BLEJniLib.getInstance().buildExtTypePackages(
                129, sendByte);
        sendCommandPackages(packages);

    }

    /**
     * 发送日期
     */
    private void sendDateTime(long timestamp) {
        // Seven bytes in device-local calendar fields: year minus 2000, then month (Calendar.MONTH
        // is zero-based, so index 2 becomes 3), day, hour, minute, second and weekday. Zone bytes
        // are appended before sending as type 130.
        byte[] realData = new byte[7];
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        byte year = (byte) (calendar.get(Calendar.YEAR) - 2000);
        byte month = (byte) (calendar.get(Calendar.MONTH) + 1);
        byte day = (byte) (calendar.get(Calendar.DATE));
        byte hour = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
        byte minute = (byte) calendar.get(Calendar.MINUTE);
        byte second = (byte) calendar.get(Calendar.SECOND);
        // Subtracting 1 gives Sunday 0, Monday 1 and so on up to Saturday 6.
        byte week = (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1);
        //周一返回值为2，周日返回值为1
        realData[0] = year;
        realData[1] = month;
        realData[2] = day;
        realData[3] = hour;
        realData[4] = minute;
        realData[5] = second;
        realData[6] = week;

        byte[] zoneByte = IntByteUtil.zoneToBytes(TimeZoneHelper.getZoneId());
        byte[] sendByte = ByteArrayCrcUtil.concatBytes(realData, zoneByte);
        List<RequestPackage> packages = BLEJniLib.getInstance().buildExtTypePackages(
                130, sendByte);
        sendCommandPackages(packages);
    }

    @Override
    public void setDataChannelListener(DataChannelListener listener) {
        // Opening with a listener replaces the null-listener open that subtype 132 performs.
        dataChannel.openDataChannel(listener);
    }

    @Override
    public void clearDataChannel() {
        // Closing goes through a stop command to the device rather than just dropping the
        // listener.
        dataChannel.sendStopCommand();
    }
}
