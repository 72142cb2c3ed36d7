/*
 * Drives one BLE-assisted Wi-Fi setup session for a device and then serves as its BLE control
 * channel for data points, unbind, factory reset, RSSI and time sync. connectDevice arms an
 * overall timeout and opens the BLE link. In the no-config flow it then writes Wi-Fi credentials
 * and a token to the device and polls the cloud by token until an online device appears. In the
 * other flow it reports success as soon as the link is up. Parsed device packets arrive in onRet
 * and are turned into handler messages, and handleMessage maps those codes to success, error or
 * the next step. Shared state is configStatus, the credential fields and the listener lists, and
 * every result path ends in notifyConfigSuccess, notifyConfigError or notifyDisconnect.
 */
package com.tuya.smart.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.analysis.BleWifiStatHelper;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.packet.bean.DeviceStatusSendRep;
import com.tuya.sdk.ble.core.packet.bean.DpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.DpsSendRep;
import com.tuya.sdk.ble.core.packet.bean.ResetRep;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.core.packet.bean.SendWiFiInfoRep;
import com.tuya.sdk.ble.core.packet.bean.Time1ReqRep;
import com.tuya.sdk.ble.core.packet.bean.Time2ReqRep;
import com.tuya.sdk.ble.core.packet.bean.TimeDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.UnbindRep;
import com.tuya.sdk.ble.core.packet.bean.WiFiConfigResultRep;
import com.tuya.sdk.blelib.connect.response.BleReadRssiResponse;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.config.bean.ConfigDevResp;
import com.tuya.smart.interior.device.bean.GwDevResp;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controller for one device, holding the session state machine in configStatus and fanning out
 * results to the registered config and data-point listeners. It relies on the base class for
 * pairInfo, handler, sendRequest, the secret keys, connectDevicePhy and authService.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleWifiV2Controller extends V2WifiBaseConnect implements Handler.Callback, BleWifiControllerApi {

    /**
     * Tag passed to L for every log line from this class.
     */
    private  static final String  logTag = "tyble_WifiV2Controller";
    /**
     * Delay before the next cloud poll (message 403) after a poll fails or finds no online device
     * yet.
     */
    private static final long retryDelayMs = 2000;
    /**
     * Wait between the device accepting the Wi-Fi credentials and the first cloud poll for the
     * config result.
     */
    private static final long statusCheckDelayMs = 4000;
    /**
     * Overall limit for one config attempt, started in connectDevice.
     */
    private static final long connectTimeoutMs = 100000;

    /**
     * Initial state, before connectDevice runs; the next five states are consecutive offsets from
     * it, giving values 10 to 15.
     */
    private static final int stateIdle = 10;
    /**
     * Set when startWifiConfig begins; while in this state or stateConfigSent, connectDevice
     * ignores repeated calls.
     */
    private static final int stateConnecting = stateIdle + 1;
    /**
     * Reached only in notifyConfigSuccess; isConfigured reports true only in this state.
     */
    private static final int stateConfigSuccess = stateIdle + 2;
    /**
     * Terminal state set by notifyConfigError and notifyDisconnect; isConfigFinished treats it as
     * done, so late cloud callbacks are dropped.
     */
    private static final int stateFailed = stateIdle + 3;
    /**
     * Set by onConfigSent once the device has the credentials; disconnectAfterConnected reconnects
     * only in this state while no config result has arrived.
     */
    private static final int stateConfigSent = stateIdle + 4;
    /**
     * Set by message 407 just before sendTokenCredentials writes the credentials in the no-config
     * flow.
     */
    private static final int stateRegistering = stateIdle + 5;

    /**
     * Copy-on-write lists, so listeners can be added or removed while a notify loop walks a
     * snapshot; the add methods drop nulls and duplicates.
     */
    private final  List<ConfigListener> connectListeners = new CopyOnWriteArrayList<>();
    private final  List<BleNotifyListener> dpListeners = new CopyOnWriteArrayList<>();

    /**
     * Credentials copied from pairInfo.params by startWifiConfig; sendTokenCredentials serialises
     * them, and token is also the cloud polling key.
     */
    private String token = "";
    private String password = "";
    private String mac = "";
    private String ssid = "";
    /**
     * Parses incoming data-point packets and keeps the latest values for getDpResponseBean; it is
     * given handler, and case 300 of handleMessage reads a Result from it.
     */
    private BleDpReporter dpDataHandler;
    private int configStatus = stateIdle;
    /**
     * Reset to false at each attempt and set when any config-result packet arrives, even one that
     * fails to parse.
     */
    private  boolean configResultReceived = false;
    /**
     * True only during a no-config attempt whose stats record has been started; cleared by
     * whichever of success or error comes first, so one end event is recorded.
     */
    private boolean noConfigFlow = false;
    /**
     * Wall-clock start of a no-config attempt, used to compute the seconds reported on success.
     */
    private long configStartTime = 0;

    /**
     * The reporter is built here rather than at the field so it receives the handler from the base
     * class.
     */
    public BleWifiV2Controller() {
        dpDataHandler = new BleDpReporter(handler);
    }

    /**
     * Dispatches every parsed device packet by its code. Each branch first checks
     * ret.reps.success(), then casts to the expected reply type and converts the outcome into a
     * handler message or an ack. Setup results go through message codes so that the state changes
     * run in handleMessage. A reply of an unexpected type passes through without any action.
     */
    @Override
    void onRet(Ret ret) {
        L.w(logTag, "handlerBusinessRet: parse = " + ret);
        // The device's verdict on the credentials: true leads to message 401 (onConfigSent), and
        // false or a parse failure leads to 402 (error and disconnect).
        if (ret.code == AnnotationFlag.FUN_SENDER_WIFI_INFO) {
            if (!ret.reps.success()) {
                L.e(logTag, "dealWithResponse:FUN_SENDER_WIFI_INFO parse error " + ret);
                handler.sendEmptyMessage(402);
            } else if (ret.reps instanceof SendWiFiInfoRep) {
                boolean sendStatus = ((SendWiFiInfoRep) ret.reps).status;
                L.d(logTag, "dealWithResponse:FUN_SENDER_WIFI_INFO, sendStatus = " + sendStatus);
                //发送配网信息响应包格式：包含“正确”和“错误”，其中“错误”表示包含的信息有错误。
                if (sendStatus) {
                    handler.sendEmptyMessage(401);
                } else {
                    handler.sendEmptyMessage(402);
                }
            }
        } else if (ret.code == AnnotationFlag.FUN_RECEIVE_CONFIG_RESULT) {
            //获取配网结果
            configResultReceived = true;
            // configResultReceived was set before this check, so even an unparsable result stops
            // disconnectAfterConnected from reconnecting.
            if (!ret.reps.success()) {
                L.e(logTag, "dealWithResponse:FUN_RECEIVE_CONFIG_RESULT parse error " + ret);
            } else if (ret.reps instanceof WiFiConfigResultRep) {
                int type = ((WiFiConfigResultRep) ret.reps).type;
                log("dealWithResponse: FUN_RECEIVE_CONFIG_RESULT type = " + type);
                // The device is acked before the type is judged. Types 1 to 6 map in order to
                // messages 409 to 414, all of which end the attempt with an error; any other type
                // sends no message.
                sendConfigResultAck();
                if (type == 1) {
                    handler.sendEmptyMessage(409);
                }  else if(type == 2){
                    handler.sendEmptyMessage(410);
                } else if (type == 3) {
                    handler.sendEmptyMessage(411);
                }   else if (type == 4) {
                    handler.sendEmptyMessage(412);
                }   else if (type == 5) {
                    handler.sendEmptyMessage(413);
                }   else if (type == 6) {
                    handler.sendEmptyMessage(414);
                }
            }
        } else if (ret.code == AnnotationFlag.FUN_SENDER_UNBIND) {
            if (!ret.reps.success()) {
                L.e(logTag, "dealWithResponse:FUN_SENDER_UNBIND parse error " + ret);
            } else if (ret.reps instanceof UnbindRep) {
                boolean unbindRet = ((UnbindRep) ret.reps).status;
                L.d(logTag, "dealWithResponse:FUN_SENDER_UNBIND, unbindRet = " + unbindRet);
                // Message 112 disconnects and ends the session with an error whatever the status.
                // The status value only decides what is logged as the delete result.
                handler.sendEmptyMessage(112);
                if (unbindRet) {
                    notifyConnectResult(true, "");
                } else {
                    notifyConnectResult(false, "unbindRet = " + unbindRet);
                }
            }
        } else if (ret.code == AnnotationFlag.FUN_SENDER_DEVICE_RESET) {
            if (!ret.reps.success()) {
                L.e(logTag, "dealWithResponse:FUN_SENDER_DEVICE_RESET parse error " + ret);
            } else if (ret.reps instanceof ResetRep) {
                boolean resetRet = ((ResetRep) ret.reps).status;
                L.d(logTag, "dealWithResponse:FUN_SENDER_DEVICE_RESET, resetRet = " + resetRet);
                handler.sendEmptyMessage(112);
                if (resetRet) {
                    notifyConnectResult(true,"");
                } else {
                    notifyConnectResult(false, "resetRet = " + resetRet);
                }
            }
        } else if(ret.code == AnnotationFlag.FUN_SENDER_DPS) {
            if (!ret.reps.success()) {
                L.e(logTag, "dealWithResponse:FUN_SENDER_DPS parse error " + ret);
            } else if (ret.reps instanceof DpsSendRep) {
                boolean sendDpsRet = ((DpsSendRep) ret.reps).status;
                L.d(logTag, "dealWithResponse:FUN_SENDER_DPS, sendDpsRet = " + sendDpsRet);
            }

        }   else if(ret.code == AnnotationFlag.FUN_SENDER_DEVICE_STATUS) {
            if (!ret.reps.success()) {
                L.e(logTag, "dealWithResponse:FUN_SENDER_DEVICE_STATUS parse error " + ret);
            } else if (ret.reps instanceof DeviceStatusSendRep) {
                boolean statusQueryRet = ((DeviceStatusSendRep) ret.reps).status;
                L.d(logTag, "dealWithResponse:FUN_SENDER_DEVICE_STATUS, statusQueryRet = " + statusQueryRet);
            }
        }  else if(ret.code == AnnotationFlag.FUN_RECEIVE_DP) {
            if (!ret.reps.success()) {
                L.e(logTag, "dealWithResponse:FUN_RECEIVE_DP parse error " + ret);
                sendAck(AnnotationFlag.FUN_RECEIVE_DP, ret.sn, false);
            } else if (ret.reps instanceof DpsReportRep) {
                sendAck(AnnotationFlag.FUN_RECEIVE_DP, ret.sn, true);
                // Untimed reports pass 0 as the time, while the timed branch below passes the
                // device's dpTime; the packet is acked with its own sn before the update.
                dpDataHandler.updateDpStatus(0,
                        ((DpsReportRep) ret.reps).bleDpResponseBean);
            }

        }   else if(ret.code == AnnotationFlag.FUN_RECEIVE_TIME_DP) {
            if (!ret.reps.success()) {
                L.e(logTag, "dealWithResponse:FUN_RECEIVE_TIME_DP parse error " + ret);
                sendAck(AnnotationFlag.FUN_RECEIVE_TIME_DP, ret.sn, false);
            } else if (ret.reps instanceof TimeDpsReportRep) {
                sendAck(AnnotationFlag.FUN_RECEIVE_TIME_DP, ret.sn, true);
                dpDataHandler.updateDpStatus(((TimeDpsReportRep) ret.reps).dpTime,
                        ((TimeDpsReportRep) ret.reps).bleDpResponseBean);
            }
        }    else if(ret.code == AnnotationFlag.FUN_RECEIVE_TIME1_REQ) {
            if (!ret.reps.success()) {
                L.e(logTag, "dealWithResponse:FUN_RECEIVE_TIME1_REQ parse error " + ret);
            } else if (ret.reps instanceof Time1ReqRep) {
                // Both time requests go through syncTime, which keeps the code and sn so the reply
                // matches the request format and sequence number.
                syncTime(ret.sn, ret.code);
            }
        }
        else if(ret.code == AnnotationFlag.FUN_RECEIVE_TIME2_REQ) {
            if (!ret.reps.success()) {
                L.e(logTag, "dealWithResponse:FUN_RECEIVE_TIME2_REQ parse error " + ret);
            } else if (ret.reps instanceof Time2ReqRep) {
                syncTime(ret.sn, ret.code);
            }
        }
    }

    /**
     * Only logs the unbind or reset outcome against the current devId; the listener result comes
     * from the 112 message sent just before.
     */
    private void notifyConnectResult(boolean result, String msg) {
        MeshLogReporter.logDeleteResult(pairInfo.devId, result, msg);
    }

    @Override
    public void addConnectListener(ConfigListener listener) {
        // contains check keeps the same listener from being notified twice; null is ignored.
        if(listener != null  && !connectListeners.contains(listener)) {
            connectListeners.add(listener);
        }
    }

    @Override
    public void addDpListener(BleNotifyListener notifyListener) {
        if(notifyListener != null  && !dpListeners.contains(notifyListener)) {
            dpListeners.add(notifyListener);
        }
    }

    @Override
    public void removeDpListener(BleNotifyListener notifyListener) {
        if(notifyListener != null) {
            dpListeners.remove(notifyListener);
        }
    }

    /**
     * Forwards to the base class without directly and isForce.
     */
    @Override
    public void setDeviceInfo(boolean directly, boolean isForce, String address, int deviceType, String loginKey, String devId, String uuid, String productId, String devName, Map<String, Object> params) {
        // Only records the device info; connecting starts in connectDevice. directly and isForce
        // are not used here.
        super.setDeviceInfo(address, deviceType, loginKey, devId, uuid, productId,  devName, params);
    }

    @Override
    public String getDevId() {
        return pairInfo.devId;
    }

    @Override
    public int getDeviceType() {
        return pairInfo.deviceType;
    }

    @Override
    public void connectDevice() {
        // Re-entry guard: a second call while connecting or while credentials are out returns
        // without touching the running attempt. Any other state, including success or failure,
        // starts a fresh attempt.
        log("connectDevice() called "+ this+",address = "+pairInfo.address);
        if (configStatus == stateConnecting || configStatus == stateConfigSent) {
            L.w(logTag, "connectOrRegisterDevice: already in connecting mConfigStatus = " + configStatus);
            return;
        }
        // Clears every pending message from an earlier attempt, such as a stale 403 poll or
        // timeout, before arming the new 100 s timeout as message 111.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(111, connectTimeoutMs);
        startWifiConfig();
    }

    //=======================================private api===========================================
    private void startWifiConfig(){
        // The state is set first, so connectDevice's guard blocks re-entry even while the
        // parameter checks below run.
        configStatus = stateConnecting ;
        // Callbacks from a previous physical connect are cleared, so only the callback registered
        // below reports for this attempt.
        clearConnectCallbacks();
        noConfigFlow = false;
        // No-config flow: ssid, password, token and optional mac are read from pairInfo.params. A
        // missing map or an empty ssid or token posts 400, which disconnects and fails with no BLE
        // connect attempt.
        if(pairInfo.isNoConfig()) {
            noConfigFlow = true;
            Map<String, Object> params = pairInfo.params;
            String ssid = "";
            String pwd = "";
            String token = "";
            String mac = "";
            if(params != null) {
                ssid = (String) params.get("ssid");
                pwd = (String) params.get("password");
                token = (String) params.get("token");
                mac = (String) params.get("mac");
            }
            if(TextUtils.isEmpty(ssid) || TextUtils.isEmpty(token)) {
                handler.sendEmptyMessage(400);
                return;
            }
            // A missing password becomes an empty string so the JSON carries an empty pwd rather
            // than a null.
            if(pwd == null) {
                pwd = "";
            }
            this.token = token;
            this.ssid = ssid;
            // The start time and the stats record are set only in the no-config flow; noConfigFlow
            // gates their matching end events.
            configStartTime = System.currentTimeMillis();
            this.password = pwd;
            this.mac = mac;
            BleWifiStatHelper.INSTANCE.startBleWifiConfigRecord(this.token, true);
            BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token");
            BleWifiStatHelper.INSTANCE.onConfigStatEventStart(this.token, true);
        }
        // Reset before connecting, so a result flag left from an earlier attempt cannot suppress
        // the reconnect in disconnectAfterConnected.
        configResultReceived = false;
        // Once the link is up, the no-config flow moves on to writing credentials via message 407.
        // The other flow counts the connection itself as success and then asks the device for its
        // status. A failed connect ends the attempt with the connector's error code.
        connectDevicePhy(new ConnectCallback() {
                    @Override
                    public void onConnectSuccess() {
                        L.d(logTag, "onConnectSuccess() called");
                        if (pairInfo.isNoConfig()) {
                            handler.sendEmptyMessage(407);
                        }else {
                            notifyConfigSuccess();
                            sendStatusQuery();
                        }
                    }

                    @Override
                    public void onConnectError(String errorCode, String msg) {
                        L.d(logTag, "onConnectFail() called with: msg = [" + msg + "]");
                        notifyConfigError(errorCode, msg);
                    }
                });


    }

    /**
     * Called when an established link drops. Outside the no-config flow this is a disconnect for
     * listeners. In the no-config flow, a drop after the credentials are sent but before a result
     * arrives triggers one reconnect, so the device can still deliver its result. Any other
     * no-config state is ignored.
     */
    @Override
    void disconnectAfterConnected() {
        log("disconnectAfterConnected() called mConfigStatus = " + configStatus);
        if (!pairInfo.isNoConfig()) {
            notifyDisconnect();
        } else if (configStatus == stateConfigSent && !configResultReceived) {
            connectDevicePhy(new ConnectCallback() {
                @Override
                public void onConnectSuccess() {
                    L.d(logTag, "onConnectSuccess:  mConfigStatus =  " + configStatus);
                    // By the time the reconnect completes, the cloud poll may already have moved
                    // the state on; the link is then no longer needed and is dropped.
                    if (configStatus != stateConfigSent) {
                        BleClientHolder.getInstance().getBluetoothClient().disconnect(pairInfo.address);
                    }


                }

                @Override
                public void onConnectError(String errorCode, String msg) {
                    L.d(logTag, "onConnectFail() called with: msg = [" + msg + "]");

                }
            });

        }

    }


    @Override
    public boolean isConfigured() {
        // notifyConfigError sets configStatus to stateFailed, so when the link has dropped this
        // reports error 209 once and then returns false, not true.
        if (configStatus == stateConfigSuccess && !isConnected()) {
            notifyConfigError(TuyaErrorCode.getSubCode(209),TuyaErrorCode.getErrorMessage(209));
        }

        return configStatus == stateConfigSuccess;
    }

    @Override
    public boolean isConfiguring() {
        return configStatus == stateConnecting;
    }

    @Override
    public long getConnectTime() {
        return connectTime;
    }


    @Override
    public String getDevName() {

        return pairInfo.devName;
    }

    /**
     * The base class drops the link first; listeners then get error 113 and the state becomes
     * stateFailed.
     */
    @Override
    public void disconnectDevice() {
        super.disconnectDevice();
        notifyConfigError(TuyaErrorCode.getSubCode(113),TuyaErrorCode.getErrorMessage(113));
    }

    /**
     * After the base release, listeners receive error 1, so a release during setup always ends it
     * as a failure.
     */
    @Override
    public void release() {
        super.release();
        notifyConfigError(TuyaErrorCode.getSubCode(1),TuyaErrorCode.getErrorMessage(1));
    }

    /**
     * Common success path, reached from a direct connect or from message 405 after the cloud
     * confirms the device.
     */
    private void notifyConfigSuccess() {
        log("notifyConfigSuccess , listener size = " + connectListeners.size());
        connectTime = System.currentTimeMillis();
        // Cancels the 100 s timeout and any pending 403 poll, so neither can turn this success
        // into a failure.
        handler.removeCallbacksAndMessages(null);
        configStatus = stateConfigSuccess;
        // The reporter is bound to the final address and devId, which the cloud lookup may have
        // just updated.
        dpDataHandler.bindDevice(pairInfo.address, pairInfo.devId);
        // noConfigFlow is reset here and in notifyConfigError, so each no-config attempt records
        // exactly one end event. That happens on whichever of success or failure comes first.
        if(noConfigFlow) {
            noConfigFlow = false;
            // In the no-config flow the BLE link is closed on success, and the elapsed time is
            // reported in whole seconds.
            BleClientHolder.getInstance().getBluetoothClient().disconnect(pairInfo.address);
            BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(true, "");
            // The cast applies before the division, so a 12500 ms setup reports 12500 / 1000 = 12
            // seconds.
            int spend= (int) (System.currentTimeMillis() - configStartTime)/1000;
            BleWifiStatHelper.INSTANCE.onConfigStatEventSuccess(token, spend, true);
        }
        // Listeners are called on a snapshot, so one that removes itself during the callback does
        // not disturb the loop. Each gets the uuid and the DeviceBean looked up by the current
        // devId.
        synchronized (connectListeners) {
            List<ConfigListener> currBackList = new ArrayList<>(connectListeners);
            for (ConfigListener listener : currBackList) {
                listener.onConfigSuccess(pairInfo.uuid, ModuleBusiness.INSTANCE.getDeviceBean(pairInfo.devId));
            }
            currBackList.clear();
        }
    }

    /**
     * Common failure path: it cancels every pending message, including the timeout and polls, and
     * marks the session failed so late cloud callbacks are ignored.
     */
    private void notifyConfigError(String errCode, String errMsg) {
        log("notifyConfigError() called with: code = [" + errCode + "], disconnect address = " + pairInfo.address);
        handler.removeCallbacksAndMessages(null);
        configStatus = stateFailed;
        if(noConfigFlow) {
            noConfigFlow = false;
            BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(false, errCode);
            BleWifiStatHelper.INSTANCE.onConfigStatEventFailure(token, errCode, true);
        }
        synchronized (connectListeners) {
            List<ConfigListener> currBackList = new ArrayList<>(connectListeners);
            for (ConfigListener listener : currBackList) {
                // configError, a base-class field, is passed along with the codes and then cleared
                // at the end, so it is delivered with this error only.
                listener.onConfigError(pairInfo.devId, pairInfo.uuid, pairInfo.devName, pairInfo.isForce, errCode, errMsg,configError);
            }
            currBackList.clear();
        }
        configError = null;
    }


    /**
     * Reports a lost link outside the no-config flow. Only the timeout message 111 is removed, so
     * other queued messages stay in place.
     */
    private void notifyDisconnect() {
        L.d(logTag, "notifyDisconnect() called size = " + connectListeners.size());
        log("notifyDisconnect() called size = " + connectListeners.size());
        handler.removeMessages(111);
        // Marking the session failed makes isConfigFinished true, so any poll callback still in
        // flight returns without acting.
        configStatus = stateFailed;
        synchronized (connectListeners) {
            List<ConfigListener> currBackList = new ArrayList<>(connectListeners);
            for (ConfigListener listener : currBackList) {
                listener.onDisconnect(pairInfo.devId, pairInfo.uuid, pairInfo.devName, false);
            }
            currBackList.clear();
        }
    }


    /**
     * Maps the message codes this class posts to handler: 111, 112, 400, 402, 406 and 409 to 414
     * end the attempt with an error via onErrorPrint. Codes 401, 403, 405 and 407 advance the
     * flow, and 300 forwards a data-point report. Each handled case returns false, and any other
     * code goes to the base class.
     */
    @Override
    public boolean handleMessage(Message msg) {
        log("handleMessage: msg.what = " + msg.what + ", codeMsg = " + TuyaErrorCode.getErrorName(msg.what));
        switch(msg.what) {
            case 111:
                onErrorPrint(msg.what);
                return false;
            case 112:
                onErrorPrint(msg.what);
                return false;
            // msg.obj must be a Result; its object is turned into a string with String.valueOf, so
            // a null object arrives as the text null and still reaches listeners.
            case 300:
                Result result = (Result) msg.obj;
                notifyDpStatusReport(String.valueOf(result.getObj()));
                return false;
            case 400:
                onErrorPrint(msg.what);
                return false;

            // The device accepted the credentials; the same onConfigSent also runs from the write
            // callback in sendTokenCredentials.
            case 401:
                onConfigSent();
                return false;
            case 402:
                onErrorPrint(msg.what);
                return false;
            // One cloud poll; it reschedules itself through the delayed 403 messages posted by
            // queryConfigResult's callbacks.
            case 403:
                queryConfigResult();
                return false;
            case 405:
                notifyConfigSuccess();
                return false;
            // Posted only when the cloud poll fails with error code EXPIRE.
            case 406:
                onErrorPrint(msg.what);
                return false;
            case 407:
                // The state is switched to registering before the credentials are written, so
                // connectDevice's guard does not treat this step as connecting.
                configStatus = stateRegistering;
                sendTokenCredentials();
                return false;
            // The device reported a config result type from 1 to 6, each of which is terminal.
            case 409:
            case 410:
            case 411:
            case 412:
            case 413:
            case 414:
                onErrorPrint(msg.what);
                return false;

            default :
                return super.handleMessage(msg);
        }
    }

    /**
     * Drops the BLE link before reporting, then converts the message code into the sub-code and
     * message passed to listeners.
     */
    private void onErrorPrint(int code) {
        L.d(logTag, "onErrorPrint() called with: code = [" + code + "], disconnect address = " + pairInfo.address);
        BleClientHolder.getInstance().getBluetoothClient().disconnect(pairInfo.address);
        notifyConfigError(TuyaErrorCode.getSubCode(code), TuyaErrorCode.getErrorMessage(code));
    }

    @Override
    public BLEDpResponseBean getDpResponseBean() {
        return dpDataHandler.getAllDpResponse();
    }

    /**
     * Result code 0 counts as success; the response object is cast to Integer as the RSSI value.
     * The method itself always returns 0, and the outcome only reaches the listener.
     */
    @Override
    public int readRssi(final BleRssiListener listener) {
        BleClientHolder.getInstance().getBluetoothClient().readRssi(pairInfo.address, new BleReadRssiResponse() {
            @Override
            public void onResponse(int i, Object o) {
                onRssi(i, (Integer)o);
            }

            public void onRssi(int result, Integer data) {
                if(listener != null) {
                    listener.onResult(result == 0, data);
                }
            }
        });

        return 0;
    }

    /**
     * BLE firmware upgrade is refused at once through the listener's failure callback.
     */
    @Override
    public void startUpgrade(String binPackagePath, int type, String version, OnBleUpgradeListener listener) {
        listener.onFail("-1", "not support");
    }

    //  sendUnbind
    @Override
    public void unbind(final IResultCallback iControlCallback) {
        // Empty payload sent with key 5 and security flag 5. On success the caller is told first
        // and release runs 1 s later; on a send error the caller gets the error and the controller
        // is released at once. Both paths notify listeners through release.
        X2Request x2Request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(AnnotationFlag.FUN_SENDER_UNBIND)
                .setInput(new byte[0])
                .setInputLength(0)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(logTag, "onError: " + e.getMessage());
                        iControlCallback.onError("error", e.getMessage());
                        BleWifiV2Controller.this.release();
                    }

                    @Override
                    public void onSuccess() {
                        L.d(logTag, "onCommandSuccess() called");
                        iControlCallback.onSuccess();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                release();
                            }
                        },1000);
                    }
                })
                .build();
        sendRequest(x2Request);
    }

    //  sendReset
    @Override
    public void resetFactory(final IResultCallback iControlCallback) {
        L.d(logTag, "resetFactory() called with: iControlCallback = [" + iControlCallback + "]");
        // Same request shape and release timing as unbind, but with the reset code; the device's
        // reply is handled in onRet.
        X2Request x2Request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(AnnotationFlag.FUN_SENDER_DEVICE_RESET)
                .setInput(new byte[0])
                .setInputLength(0)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(logTag, "onError: " + e.getMessage());
                        iControlCallback.onError("error", e.getMessage());
                        BleWifiV2Controller.this.release();
                    }

                    @Override
                    public void onSuccess() {
                        L.d(logTag, "onCommandSuccess() called");
                        iControlCallback.onSuccess();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                release();
                            }
                        },1000);
                    }
                })
                .build();
        sendRequest(x2Request);
    }


    //sendDps
    @Override
    public void sendDps(String devId, String dps, final IResultCallback iControlCallback) {

        L.d(logTag, "sendDps() called with: devId = [" + devId + "], dps = [" + dps + "], iControlCallback = [" + iControlCallback + "]");
        log("[publish] dps = " + dps);

        // The batch is built from the dps text with 2 as the first argument; a missing list or
        // zero ids fails the callback without any send.
        DpPackageBuilder.DpBatch batch = DpPackageBuilder.buildDpBatch(2, devId, dps);
        if (batch.dpIds == null || batch.dpTypes == null || batch.dpValues == null || batch.dpIds.size() == 0) {
            L.e(logTag, "sendDps dpIdList is empty");
            log("[publish]no dps or dps is invalid");
            iControlCallback.onError("error", "no dps or dps is invalid");
            return;
        }
        // The ids, types and values become one payload for the data-point send code.
        byte[] encodePayload = PacketUtils.encodeDpList(batch.dpIds, batch.dpTypes, batch.dpValues);

        X2Request x2Request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(AnnotationFlag.FUN_SENDER_DPS)
                .setInput(encodePayload)
                .setInputLength(encodePayload.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(logTag, "onError: " + e.getMessage());
                        log("[publish] error " + e.getMessage());
                        iControlCallback.onError("error", e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(logTag, "onCommandSuccess() called");
                        log("[publish] onCommandSuccess ");
                        iControlCallback.onSuccess();
                    }
                })
                .build();
        sendRequest(x2Request);
        // Each send refreshes connectTime, which getConnectTime reports.
        connectTime = System.currentTimeMillis();
    }

    /**
     * A raw data channel is not offered; the listener gets failure -1 at once.
     */
    @Override
    public void setDataChannelListener(DataChannelListener dataChannelListener) {
        dataChannelListener.onFail(-1, "not support");
    }

    /**
     * Posts message 207, which this class does not handle, so it goes to the base handleMessage.
     */
    @Override
    public void sendPairCommand() {
        handler.sendEmptyMessage(207);
    }

    @Override
    public void onStopped() {

    }

    @Override
    public void notifyConnectSuccess() {

    }


    //=======================================内部接口==============================================

    private void sendTokenCredentials() {
        // Credentials go out as a JSON object with keys ssid, pwd, token and, only when non-empty,
        // mac. The UTF-8 bytes get one trailing zero byte. The write uses key 2 with security flag
        // 2, unlike the key-5 commands used after setup.
        Map<String,String> params = new HashMap<>();
        params.put("ssid", ssid);
        params.put("pwd", password);
        params.put("token", token);
        if(!TextUtils.isEmpty(mac)) {
            params.put("mac",mac);
        }
        String infoStr = JSON.toJSONString(params);
        byte[] infoBytes = ByteArrayUtil.utf8StringToBytes(infoStr);
        byte[] padBytes = { 0x00 };
        // With JSON of 40 bytes, the input is 41 bytes, and the length passed to the builder
        // counts that extra zero.
        byte[] input = ByteArrayCrcUtil.concatBytes(infoBytes,padBytes);

        X2Request x2Request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(AnnotationFlag.FUN_SENDER_WIFI_INFO)
                .setInput(input)
                .setInputLength(input.length)
                .setSecretKey(getSecretKey(0x02))
                .setSecurityFlag(2)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(logTag, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(logTag, "onCommandSuccess() called");
                        // A successful write already moves to stateConfigSent; a failed write is
                        // only logged and leaves the 100 s timeout to end the attempt.
                        onConfigSent();
                    }
                })
                .build();
        sendRequest(x2Request);
    }

    /**
     * Acknowledges the config result with a single zero byte under the same key and flag used for
     * the credentials.
     */
    private void sendConfigResultAck() {
        byte[] respBytes = {0x00};
        X2Request x2Request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(AnnotationFlag.FUN_RECEIVE_CONFIG_RESULT)
                .setInput(respBytes)
                .setInputLength(respBytes.length)
                .setSecretKey(getSecretKey(0x02))
                .setSecurityFlag(2)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(logTag, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(logTag, "onCommandSuccess() called");
                    }
                })
                .build();
        sendRequest(x2Request);


    }

    /**
     * Can run twice, from the write callback and from message 401; removing 403 before re-posting
     * leaves only one pending poll.
     */
    private void onConfigSent() {

        configStatus = stateConfigSent;
        handler.removeMessages(403);
        handler.sendEmptyMessageDelayed(403, statusCheckDelayMs);
    }

    /**
     * Polls the cloud for devices bound with this token. Both callbacks first check
     * isConfigFinished, so a reply that lands after success, failure or the timeout does nothing.
     * Until then every non-final outcome schedules another poll after 2 s.
     */
    private void queryConfigResult() {
        String queryToken = "";
        // A token of 10 or more characters is cut to indices 2 through 9, so a 14-character token
        // queries with 8 characters. A shorter token is sent whole.
        if(token.length() >= 10) {
            queryToken = token.substring(2, 10);
        }else {
            queryToken = token;
        }
        authService.getDeviceListByToken(queryToken, new Business.ResultListener<ConfigDevResp>() {
            @Override
            public void onFailure(BusinessResponse response, ConfigDevResp result, String errMsg) {
                handleQueryFailure(response, result, errMsg);
            }

            @Override
            public void onSuccess(BusinessResponse response, ConfigDevResp result, String ss) {
                handleQuerySuccess(response, result, ss);
            }

            public void handleQueryFailure(BusinessResponse businessResponse, ConfigDevResp configDevResp, String errMsg) {
                if (isConfigFinished()) {
                    return;
                }
                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token_failure");
                // Only the EXPIRE error code stops polling, via 406; any other failure keeps
                // retrying until the overall timeout.
                if (!TextUtils.equals(businessResponse.getErrorCode(), "EXPIRE")) {
                    handler.sendEmptyMessageDelayed(403, retryDelayMs);
                } else {
                    handler.sendEmptyMessage(406);

                }
            }
            public void handleQuerySuccess(BusinessResponse bizResponse, ConfigDevResp bizResult, String ss) {
                if (isConfigFinished()) {
                    return;
                }

                // A null list is treated as empty. Only the first successful device is checked: if
                // it is online its details are fetched, and otherwise polling continues.
                ArrayList<GwDevResp> devResps = bizResult.getSuccessDevices();
                if (devResps == null) {
                            devResps = new ArrayList<>();
                        }

                        log("onSuccess: devResps size= " + devResps.size());
                        if (devResps.size() > 0) {
                            if (devResps.get(0).isOnline) {
                                log("onSuccess: isOnline = true");
                                queryDeviceInfo(devResps.get(0).getId());
                            } else {
                                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("online");
                                //设备未注册到台云 继续请求
                                handler.sendEmptyMessageDelayed(403, retryDelayMs);
                            }
                        } else {
                            handler.sendEmptyMessageDelayed(403, retryDelayMs);
                        }
                    }
                });
    }

    /**
     * Loads the confirmed device and copies its id, name and a login key into pairInfo before
     * posting 405. The success path therefore sees the cloud's device id, not the one from
     * setDeviceInfo.
     */
    private void queryDeviceInfo(String devId) {
        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device");
        ModuleBusiness.INSTANCE.queryDev(devId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean result) {
                handleDevice(result);

            }

            public void handleDevice(DeviceBean result) {
                if (isConfigFinished()) {
                    return;
                }

                pairInfo.devId = result.devId;
                pairInfo.devName = result.name;
                String localKey = result.localKey;
                // Login key is the first 6 characters of the local key, so a 16-character key
                // yields 6; a shorter or null key is stored as is.
                if (localKey != null && localKey.length() >= 6) {
                    localKey = localKey.substring(0, 6);
                }
                pairInfo.loginKey = localKey;
                // The device id is cached under the current home before success is reported.
                BleHomeDevCache.cacheDevice(TuyaBleManager.INSTANCE.getHomeId(), pairInfo.devId);
                handler.sendEmptyMessage(405);
            }

            @Override
            public void onError(String code, String error) {
                if (isConfigFinished()) {
                    return;
                }
                // A failed device lookup goes back to polling by token, not straight to failure.
                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device_failure");
                handler.sendEmptyMessageDelayed(403, retryDelayMs);
            }

        });
    }

    /**
     * True once the session has succeeded or failed; cloud callbacks use it to ignore replies that
     * arrive too late.
     */
    private boolean isConfigFinished() {
        return configStatus == stateConfigSuccess || configStatus == stateFailed;
    }

    /**
     * Asks the device for its current status right after a direct connect; both outcomes are only
     * logged.
     */
    private void sendStatusQuery() {
        X2Request x2Request = new X2Request.Builder()
                .setAckSn(0)
                .setCode(AnnotationFlag.FUN_SENDER_DEVICE_STATUS)
                .setInput(new byte[0])
                .setInputLength(0)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(logTag, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(logTag, "onCommandSuccess() called");
                    }
                })
                .build();
        sendRequest(x2Request);
    }


    /**
     * Replies to a device packet by echoing its sn; the one-byte payload is 0 for a good parse and
     * 1 for a bad one.
     */
    private void sendAck(int code, int ack_sn, boolean result) {
        byte[] input = new byte[1];
        input[0] = (byte)(result?0:1);
        X2Request x2Request = new X2Request.Builder()
                .setAckSn(ack_sn)
                .setCode(code)
                .setInput(input)
                .setInputLength(input.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(logTag, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(logTag, "onCommandSuccess() called");
                    }
                })
                .build();
        sendRequest(x2Request);
    }

    /**
     * Takes server time from the cloud, in seconds, and answers the device's time request. The
     * original code picks which of the two formats to send, and the reply carries the request's
     * sn. On failure nothing is sent to the device.
     */
    private void syncTime(int ack_sn, int code) {
        authService.getServerTime(new Business.ResultListener<Long>() {

            @Override
            public void onFailure(BusinessResponse response, Long result, String errMsg) {
                handleTimeFailure(response, result, errMsg);
            }

            @Override
            public void onSuccess(BusinessResponse response, Long result, String errMsg) {
                handleTimeSuccess(response, result, errMsg);
            }

            public void handleTimeFailure(BusinessResponse businessResponse, Long aLong, String s) {
                L.e(logTag, "getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
                log("getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }


            public void handleTimeSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                L.d(logTag, "onSuccess() called with: businessResponse = [" + businessResponse + "], aLong = [" + aLong + "], s = [" + s + "]");
                log("update Time = " + aLong);
                // Seconds become milliseconds here, so a server time of 1000 is sent as 1000000
                // ms.
                if(code == AnnotationFlag.FUN_RECEIVE_TIME1_REQ) {
                    sendTimeSync1(aLong * 1000, ack_sn);
                }else if(code == AnnotationFlag.FUN_RECEIVE_TIME2_REQ) {
                    sendTimeSync2(aLong * 1000, ack_sn);
                }
            }
        });


    }

    /**
     * Format 1 is the millisecond timestamp as decimal text, left-padded with zeros to 13 digits,
     * followed by the time-zone bytes.
     */
    private void sendTimeSync1(long timestamp, int ack_sn) {
        StringBuilder millis = new StringBuilder(String.valueOf(timestamp));
        // For example, a value of 123 becomes the text 0000000000123, while a value already 13
        // digits long is left unchanged.
        for (int i = millis.length(); i < 13; i++) {
            millis.insert(0, "0");
        }
        byte[] timeBytes = ByteStringUtil.toUtf8Bytes(millis.toString());
        byte[] zoneBytes = IntBytes.stringToBytes(TimeZoneHelper.getZone());
        log("update Time = " + millis.toString() +",zone=  "+TimeZoneHelper.getZone());
        byte[] input = ByteArrayCrcUtil.concatBytes(timeBytes, zoneBytes);

        X2Request x2Request = new X2Request.Builder()
                .setAckSn(ack_sn)
                .setCode(AnnotationFlag.FUN_RECEIVE_TIME1_REQ)
                .setInput(input)
                .setInputLength(input.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(logTag, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(logTag, "onCommandSuccess() called");
                    }
                })
                .build();
        sendRequest(x2Request);

    }


    /**
     * Format 2 is seven single bytes giving year minus 2000, month from 1, day, hour, minute,
     * second and day of week. They are followed by the time-zone bytes.
     */
    private void sendTimeSync2(long timestamp, int ack_sn) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        TimeZone mTimeZone = TimeZone.getDefault();
        // Subtracting the default zone's offset, for example 3600000 ms in a UTC+1 zone, makes the
        // fields read below equal the UTC date and time.
        calendar.add(Calendar.MILLISECOND, -mTimeZone.getOffset(timestamp)); // shift to UTC

        // Calendar.MONTH is zero-based, so month gets 1 added. For a UTC year of 2024 the year
        // byte is 24.
        int year = calendar.get(Calendar.YEAR) - 2000;

        int month = calendar.get(Calendar.MONTH) + 1;

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // 原值 range 1, 7
        // 处理为 range 0, 6
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        log("update2 Time  year = "+year +",month = "+month+",day = "+day+",hour = "+hour+",min = "+minute+",sec = "+second+",week= "+dayOfWeek+ ", zone = "+ TimeZoneHelper.getZone());
        // Each value is narrowed to one byte. Day of week was shifted down by one, so Sunday,
        // which Calendar reports as 1, is sent as 0.
        byte[] timeBytes = {(byte) year, (byte) month, (byte) day,
                (byte) hour, (byte) minute, (byte) second, (byte) dayOfWeek};
        byte[] zoneBytes = IntBytes.stringToBytes(TimeZoneHelper.getZone());
        byte[] input = ByteArrayCrcUtil.concatBytes(timeBytes, zoneBytes);

        X2Request x2Request = new X2Request.Builder()
                .setAckSn(ack_sn)
                .setCode(AnnotationFlag.FUN_RECEIVE_TIME2_REQ)
                .setInput(input)
                .setInputLength(input.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new CommandCallback() {
                    @Override
                    public void onError(Exception e) {
                        L.e(logTag, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        L.d(logTag, "onCommandSuccess() called");
                    }
                })
                .build();
        sendRequest(x2Request);

    }


    /**
     * Empty report strings are only logged. Otherwise every data-point listener in a snapshot of
     * the list receives the same string.
     */
    private void notifyDpStatusReport(String dpString) {
        if (!TextUtils.isEmpty(dpString)) {
            synchronized (dpListeners) {
                List<BleNotifyListener> currBackList = new ArrayList<>(dpListeners);
                for (BleNotifyListener notifyListener : currBackList) {
                    notifyListener.onNotify(dpString);
                }
            }
        } else {
            L.e("tyble_WifiV2Controller","notifyDpStatusReport parse fault or listener is null."+dpString);
        }
    }

}
