/*
 * Runs a receive protocol over one BLE characteristic. openDataChannel writes a start command,
 * then onDataReceived routes each notification by its first byte to handlers that gather packets
 * into blocks, check each block and then the whole transfer, and answer the device with status
 * commands. Verified data is parsed block by block in mode 1 (set by the start reply), or all at
 * once after the end frame, and the resulting dps are uploaded in chunks of up to 100.
 * isTransforming blocks overlapping transfers, and the main-thread handler holds a 20 s reply
 * timeout and a 10 s batch timeout that both finish methods clear. bindDevice must run before
 * openDataChannel so an address is set.
 */
package com.tuya.smart.common;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.bean.DataParseBean;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleChannelController {
    private static final String TAG = "tyble_ChannelController";
    /**
     * Set by a successful openDataChannel and reused by both finish methods, so it receives the
     * outcome of the current transfer.
     */
    private DataChannelListener listener;

    /**
     * Payloads of the 0x04 packets in the block being received, with the command byte stripped.
     * Cleared by a new block header and after a block passes its check.
     */
    private List<byte[]> packageList = new ArrayList<>();
    /**
     * Every accepted block in arrival order, joined for the end-frame length and CRC check. In
     * mode 1, an empty list marks the next block as the description block.
     */
    private List<byte[]> dataList = new ArrayList<>();
    /**
     * True from openDataChannel until a finish method runs. It refuses a second open and decides
     * whether notifications re-arm the reply timeout.
     */
    private AtomicBoolean isTransforming = new AtomicBoolean(false);
    private static final long ACK_TIMEOUT_MS = 20_000;
    private static final long SEND_TIMEOUT_MS = 10_000;

    private String bleAddress;
    /**
     * Index from the latest block header. checkFrame compares it with the index in the 0x05 frame.
     */
    private int packageIndex;
    /**
     * Byte 1 of the start reply. A value of 1 makes blocks parse as they arrive and makes the end
     * frame report the collected dps.
     */
    private int transformMode = 0;
    /**
     * In mode 1, the description parsed from the first block. Later blocks are decoded with its
     * time dp id and dp list and appended to its batchDps.
     */
    private DataParseBean parseBean;

    /**
     * Bound to the main looper, so the timeouts and the result posted by parseAllData run on the
     * main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 应答超时任务，做兜底处理
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            finishWithError(265, "time out");
        }
    };

    /**
     * Posted again after each accepted block, so it fires 10 s after the last one unless the end
     * frame or a finish method clears it. It then reports the dps collected so far; with no
     * parseBean that ends with 264.
     */
    private Runnable batchTimeoutTask = new Runnable() {
        @Override
        public void run() {
            reportBatchDps();
        }
    };
    private BleDeviceApi deviceApi;
    private BleDeviceStore deviceStore;

    public BleChannelController() {
        deviceApi = new BleDeviceApi();
        deviceStore = new BleDeviceStore();
    }

    /**
     * Sets the address used by every write and log call, and stores devId with it in deviceStore,
     * where the upload paths read it back.
     */
    public void bindDevice(String bleAddress, String devId) {
        this.bleAddress = bleAddress;
        deviceStore.setDeviceAndAddress(devId, bleAddress);
    }


    /**
     * 收到Notification通道上传的信息
     *
     * @param value byte数组
     */
    public void onDataReceived(byte[] value) {
        L.d(TAG, "onNotificationReceived() value = [" + ByteFormatter.toHexString(value) + "]");
        if (value == null || value.length == 0) {
            return;
        }

        // Unsigned command byte: 1 start reply, 4 packet, 5 block check, 7 end frame, 10 stop
        // reply. Other values only reset the timeout.
        int cmd = value[0] & 0xFF;

        // During a transfer every notification, known command or not, restarts the 20 s timeout,
        // so it fires only after 20 s of silence from the device.
        handler.removeCallbacks(timeoutTask);
        if (isTransforming.get()) {
            handler.postDelayed(timeoutTask, ACK_TIMEOUT_MS);
        }

        switch (cmd) {
            case 1:
                //应答开启数据传输命令
                parseStartResponse(value);
                break;
            case 4:
                //上传数据的一部分
                parseDataPackage(value);
                break;
            case 5:
                parseDataFrame(value);
                break;
            case 7:
                // Drops both timeouts before the final checks, so neither can fire during the
                // end-frame handling or the upload that follows.
                handler.removeCallbacksAndMessages(null);
                parseEndFrame(value);
                break;
            case 10:
                finishWithSuccess("stop success");
                break;
            default:
                break;
        }
    }

    /**
     * Ends the transfer: removes all pending tasks, frees isTransforming for the next open, then
     * passes the code to the listener if one is set.
     */
    private void finishWithError(int errorCode, String message) {
        handler.removeCallbacksAndMessages(null);
        isTransforming.set(false);
        if (listener != null) {
            listener.onFail(errorCode, message);
        }
    }

    /**
     * Same teardown as finishWithError, but it reports success with msg.
     */
    private void finishWithSuccess(String msg) {
        handler.removeCallbacksAndMessages(null);
        isTransforming.set(false);
        if (listener != null) {
            listener.onSuccess(msg);
        }
    }

    /**
     * 打开数据通道
     *
     * @param listener 传输结果回调
     */
    public void openDataChannel(DataChannelListener listener) {
        log("openDataChannel  =");
        // With no bound address there is nothing to write to. The caller's listener gets 258 and
        // no state changes.
        if (TextUtils.isEmpty(bleAddress)) {
            if (listener != null) {
                listener.onFail(258, "ERROR_BLE_ERROR");
            }

            log("check uuid error  " + "ERROR_BLE_ERROR");
            return;
        }
        // The running transfer keeps its own listener and state, and only the new caller gets 258.
        if (isTransforming.get()) {
            L.d(TAG, "openDataChannel: already in transform data,please wait");
            if (listener != null) {
                listener.onFail(258, "already in transform data,please wait");
            }
            return;
        }
        // State is set before the write, so replies that arrive at once count toward this
        // transfer. The timeout covers a device that never answers.
        isTransforming.set(true);
        handler.postDelayed(timeoutTask, ACK_TIMEOUT_MS);
        this.listener = listener;
        // Clears what an earlier transfer that ended early left behind, so its blocks do not enter
        // this transfer's checks.
        dataList.clear();
        packageList.clear();
        parseBean = null;
        sendCommand(ChannelCommands.startCommand());
    }


    /**
     * Sends stop without checking or changing local state. A command-10 reply later finishes the
     * transfer with success.
     */
    public void sendStopCommand() {
        sendCommand(ChannelCommands.stopCommand());
    }

    /**
     * Writes to the fixed service and characteristic at bleAddress. Only a nonzero write code is
     * acted on, and it ends the transfer with 258. Device replies arrive through onDataReceived.
     */
    private void sendCommand(byte[] data) {
        L.d(TAG, "sendData... " + ByteFormatter.toHexString(data));
        log("sendData: " + ByteFormatter.toHexString(data));
        BleClientHolder.getInstance().getBluetoothClient()
                .write(bleAddress, BleConstants.SERVICE_UUID, BleConstants.CHARACTERISTIC_UUID, data, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        if (code != 0) {
                            finishWithError(258, "ERROR_BLE_ERROR");
                            log("[ERROR] command send FAIL code =  " + code);
                        }
                    }
                });
    }

    /**
     * 0x01回复响应：normal start transform data
     *
     * @param value 0x01
     */
    private void parseStartResponse(byte[] value) {
        // Only a 5-byte reply is handled. Byte 2 decides the outcome: 0 waits for packets, 1 means
        // nothing to send, 2 means busy. Other lengths or values leave the timeout to end the
        // transfer.
        if (value.length == 5) {
            transformMode = value[1] & 0xff;
            int nextTransform = value[2] & 0xff;
            if (nextTransform == 0) {
                log("[Code01]receive: " + ByteFormatter.toHexString(value) + ", normal start transform data");

                //开始数据传输
            } else if (nextTransform == 1) {
                //no more data
                log("[Code01]receive: " + ByteFormatter.toHexString(value) + ", WARNING!!! no more data");
                finishWithSuccess("no more data");
            } else if (nextTransform == 2) {
                //ERROR_BLE_BUSY
                log("[Code01]receive: " + ByteFormatter.toHexString(value) + ", WARNING!!!ERROR_BLE_BUSY");
                finishWithError(260, "ERROR_BLE_BUSY");
            }
        }
    }

    /**
     * 0x04: 数据分包；以FrameHead开头的表示新一包；
     */
    private void parseDataPackage(byte[] value) {
        // A 20-byte packet whose bytes 1 to 4 are 55 AA 5A A5 is a block header with a big-endian
        // index in bytes 5 and 6; for example, 00 03 gives 3. It starts a fresh block, and any
        // other packet is payload.
        if (value.length == 20
                && toUnsigned(value[1]) == 0x55 && toUnsigned(value[2]) == 0xAA
                && toUnsigned(value[3]) == 0x5A && toUnsigned(value[4]) == 0xA5) {
            //发送数据头0x55, 0xAA, 0x5A, 0xA5
            packageIndex = (value[5] & 0xFF) << 8 | (value[6] & 0xFF);
            L.d(TAG, "parseCode04() called package index = [" + packageIndex + "]");
            log("[Code04] called package index = [" + packageIndex + "]");
            packageList.clear();
        } else {
            //去掉cmd中的cmd byte
            packageList.add(ByteArrayUtil.copyFromOffset(value, 1));
            L.d(TAG, "parseCode04() index = [" + packageIndex + "],dataList size  = [" + packageList.size() + "]");
        }
    }

    private int toUnsigned(byte v) {
        return v & 0xFF;
    }

    /**
     * 0x05: 每个block分包发送结束后，app计算这个block的crc校验，并向设备返回0x06指令，指示数据校验结果；
     * <p>
     * 传输状态=0x00：传输正常
     * 传输状态=0x01：数据包index错误、
     * 传输状态=0x02：数据包长度错误、
     * 传输状态=0x03：数据包校验错误、
     */
    private void parseDataFrame(byte[] value) {
        // Joins this block's packets and checks them against the 0x05 frame. On a failed check the
        // code is sent back and the packets stay in packageList. A passing block is parsed in mode
        // 1, stored and answered, and it re-arms the batch timeout.
        byte[] values = ByteArrayCrcUtil.concatByteList(packageList);
        int result = checkFrame(values, value);
        if (result != 0) {
            sendCommand(ChannelCommands.buildTransformStatus(result));
        } else {
            if (transformMode == 1) {
                // In mode 1 the first accepted block is the description, and a null parse turns
                // the reply into 3.
                if (dataList.size() == 0) {
                    DataParseBean bean = BleDataParser.parseDescribe(bleAddress, values);
                    if (bean == null) {
                        result = 3;
                    } else {
                        parseBean = bean;
                    }
                } else {
                    if (parseBean == null) {
                        result = 3;
                    } else {
                        // Data blocks are decoded with the description's time dp and dp list, and
                        // the results are appended to batchDps. With no description or a null
                        // result, the reply becomes 3.
                        List<DataParseBean.BatchDps> batchDpsList = BleDataParser.parseValues(bleAddress,
                                values, parseBean.timeDpId, parseBean.dpDesList);
                        if (batchDpsList != null) {
                            if (parseBean.batchDps == null) {
                                parseBean.batchDps = new ArrayList<>();
                            }
                            parseBean.batchDps.addAll(batchDpsList);
                        } else {
                            result = 3;
                        }
                    }
                }
            }
            dataList.add(values);
            packageList.clear();
            L.i(TAG, "parseCode05:  check = " + result);
            log("[Code05]  check = " + result + ";(0x00->success；0x01->index error；0x02->length error)");
            // The device gets 0, or 3 when mode-1 parsing failed.
            sendCommand(ChannelCommands.buildTransformStatus(result));
            handler.removeCallbacks(batchTimeoutTask);
            handler.postDelayed(batchTimeoutTask, SEND_TIMEOUT_MS);
        }
    }

    /**
     * 1byte | 2byte | 2byte    |4byte
     * 0x05  | index | length   |crc32
     */
    private int checkFrame(byte[] allValues, byte[] value) {
        // Fields are big-endian. For example, frame 05 00 03 00 28 … passes only if packageIndex
        // is 3 and the joined payload is 0x28 = 40 bytes, and then the CRC32 of the payload is
        // compared. Results: 1 for index, 2 for length, 3 for CRC.
        int checkResult = 0;
        if (value.length == 9) {
            int index = toUnsigned(value[1]) << 8 | toUnsigned(value[2]);
            int length = toUnsigned(value[3]) << 8 | toUnsigned(value[4]);
            if (index != packageIndex) {
                L.e(TAG, "parseCode05 checkData: index error");
                checkResult = 1;
            } else if (length != allValues.length) {
                L.e(TAG, "parseCode05 checkData: lenght error");
                checkResult = 2;
            } else {
                int crc = toUnsigned(value[5]) << 24 | toUnsigned(value[6]) << 16
                        | toUnsigned(value[7]) << 8 | toUnsigned(value[8]);
                L.i(TAG, "parseCode05: crc = " + crc + ",  crc32 = " + Crc32Util.crc32(allValues)
                        + ",length = " + allValues.length + ", crc32 = " + ByteArrayCrcUtil.crc32(allValues));
                if (crc != Crc32Util.crc32(allValues)) {
                    checkResult = 3;
                }
            }
        }
        return checkResult;
    }

    /**
     * 1byte | 4byte | 4byte  |
     * 0x07  | length  | crc32 |
     * 结束帧中的长度和Crc32信息用于校验本次接收数据的完整性；
     */
    private void parseEndFrame(byte[] value) {
        byte[] allValues = ByteArrayCrcUtil.concatByteList(dataList);
        // Starts at 1, so a frame that is not 9 bytes long or a total-length mismatch reports a
        // length error. 2 means the length matched but the CRC did not.
        int checkResult = 1;
        if (value.length == 9) {
            int length = toUnsigned(value[1]) << 24 | toUnsigned(value[2]) << 16
                    | toUnsigned(value[3]) << 8 | toUnsigned(value[4]);
            int crc = toUnsigned(value[5]) << 24 | toUnsigned(value[6]) << 16
                    | toUnsigned(value[7]) << 8 | toUnsigned(value[8]);
            L.i(TAG, "parseCode07:  crc = " + crc + "，calc crc = " + Crc32Util.crc32(allValues) + "， length= " + length);
            if (allValues.length == length) {
                int calcCrc = Crc32Util.crc32(allValues);
                if (crc == calcCrc) {
                    checkResult = 0;
                } else {
                    checkResult = 2;
                }
            }
        }
        L.i(TAG, "parseCode07:  check = " + checkResult);
        log("[Code07] all data  check = " + checkResult + "（0x00->success 0x01->length error 0x02->crc error）");

        // The device gets the overall result first. Mode 1 then reports the dps gathered block by
        // block whatever the result; other modes go on to full parsing only on 0.
        sendCommand(ChannelCommands.buildTransferStatus(checkResult));
        //对接收的数据开始进行解析：value
        if (transformMode == 1) {
            reportBatchDps();
        } else {
            if (checkResult == 0) {
                parseAllData(allValues);
            } else {
                finishWithError(264, "ERROR_DATA_CHECK");
            }
        }
    }


    /**
     * Removes all pending tasks, then uploads parseBean.batchDps. With no collected dps it ends
     * with 264, and with no stored device id it ends with 261.
     */
    private void reportBatchDps() {
        handler.removeCallbacksAndMessages(null);
        if (parseBean != null && parseBean.batchDps != null && parseBean.batchDps.size() > 0) {
            String devId = deviceStore.getDeviceId();
            if (devId == null) {
                finishWithError(261, "ERROR_BLE_NO_DEV_ID");
            } else {
                uploadDps(devId, parseBean.batchDps);
            }
        } else {
            finishWithError(264, "ERROR_DATA_CHECK");
        }
    }

    /**
     * Parses the whole payload on a background thread through AsyncTask.execute, then posts the
     * result to the main handler, so the finish calls and the upload start on the main thread.
     */
    private int parseAllData(final byte[] allValues) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final DataParseBean parseBean = BleDataParser.parseAll(bleAddress, allValues);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (parseBean != null) {
                            String devId = deviceStore.getDeviceId();
                            if (devId == null) {
                                finishWithError(261, "ERROR_BLE_NO_DEV_ID");
                            } else {
                                log("[parse][SUCCESS] parseBean.batchDps = " + parseBean.batchDps.size());
                                uploadDps(devId, parseBean.batchDps);
                            }
                        } else {
                            log("[parse][ERROR] Observer onError something wrong ");
                            finishWithError(262, "ERROR_DATA_PARSE");
                        }
                    }
                });
            }
        });
        return 0;
    }

    /**
     * Sends at most 100 items per request and calls itself after each success, while takeUpTo100
     * removes them from dpsList. For example, 250 items go as 100, 100 and 50, and the empty
     * fourth call reports success "true". On failure the failed chunk and the items not yet sent
     * are cached and the transfer ends with 263.
     */
    private void uploadDps(final String devId, final List<DataParseBean.BatchDps> dpsList) {
        L.d(TAG, "uploadToServer() called with: deviceId = [" + devId + "], dpsList = [" + dpsList.size() + "]");
        //按一百个分次上传
        final List<DataParseBean.BatchDps> subSet = takeUpTo100(dpsList);
        if (subSet.size() == 0) {
            finishWithSuccess("true");
            log("[upload] data upload over");
            return;
        }
        log("[upload] uploadToServer size = " + subSet.size() + ", data = " + JSON.toJSONString(subSet));

        // devId is sent as both gwId and devId, and the chunk goes as a JSON array string.
        deviceApi.batchReportDps(devId, devId, JSON.toJSONString(subSet), new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                deviceStore.saveToCache(subSet);
                deviceStore.saveToCache(dpsList);
                log("[upload][ERROR] size = " + subSet.size() + ",  msg = " + businessResponse.getErrorCode() + "  " + businessResponse.getErrorMsg());
                finishWithError(263, "ERROR_DATA_UPLOAD");
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.d(TAG, "upload bleDeviceDpReport  onSuccess " + aBoolean);
                uploadDps(devId, dpsList);
                log("[upload][SUCCESS] upload size = " + subSet.size() + "： upload result " + aBoolean);
            }
        });
    }

    /**
     * Removes items from the front of the caller's list, so dpsList shrinks with each call. A null
     * or empty list yields an empty chunk, which uploadDps treats as done.
     */
    private List<DataParseBean.BatchDps> takeUpTo100(List<DataParseBean.BatchDps> dpsList) {
        final List subSet;
        if (dpsList == null || dpsList.size() == 0) {
            subSet = new ArrayList();
        } else {
            int take = dpsList.size() > 100 ? 100 : dpsList.size();
            subSet = new ArrayList(take);
            for (int i = 0; i < take; i++) {
                subSet.add(dpsList.remove(0));
            }
        }
        return subSet;
    }


    /**
     * Sends the message to the channel logger, tagged with the bound address.
     */
    private void log(String log) {
        BleLogger.INSTANCE.logChannel(bleAddress, log);
    }

}
