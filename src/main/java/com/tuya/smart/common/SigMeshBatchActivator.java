/*
 * Provisions a batch of Bluetooth SIG mesh devices through a single connected device and registers
 * each one with the cloud. The flow runs as a chain of callbacks and delayed handler posts: fetch
 * node ids from the server, connect to the first device, raise the MTU, enable notifications, then
 * assign addresses one device at a time. After that the network data is broadcast and
 * confirmations are collected. Per-device progress lives in the shared ProvisionItem list and
 * currentItem, and the mesh notifications drive both the address step and the confirm step. Most
 * steps check isStopped() first, so a stopped group quietly drops its late callbacks and delayed
 * tasks.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.ControlMessage;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.sdk.sigmesh.util.ExtendedInvalidCipherTextException;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;
import com.tuya.smart.android.common.utils.HexUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.bluemesh.IAddSubDevCallback;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMesh;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.SigMeshBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs one group as SigBatchActivatorBase asks, and receives connection events from ConnectAction
 * as its ActivatorCallback. It reports each device through onPerSuccess/onPerFail and the whole
 * group through onGroupFinish/onGroupFail.
 */
public class SigMeshBatchActivator extends SigBatchActivatorBase implements ActivatorCallback {
    private static final String LOG_TAG = "SigMeshBatchActivatorIm";
    /**
     * Holds the mesh id, which selects the node id pool and the cloud API. It also holds the
     * network key and app key that are sent to the devices in the provision-data step.
     */
    private SigMeshBean sigMeshBean;
    private MeshTransport messageParser;
    private List<SigMeshSearchDeviceBean> deviceBeans;
    protected final ITuyaBlueMesh blueMeshApi;
    private NodeIdFetcher nodeIdFetcher;
    private ConnectAction connectAction;
    private ConfirmProvisionAction confirmProvisionAction;
    private SendProvisionDataAction provisionDataAction;
    private LightModeGetCommand updateNetParamAction;
    private SigMeshFastParseModel meshMessageFactory;
    private List<ProvisionItem> provisionItems;
    /**
     * These static keys, not the ones in sigMeshBean, set up the connected node and are passed to
     * every send call.
     */
    private static String NETWORK_KEY = "YOUR_NETWORK_KEY";
    private static String APP_KEY = "YOUR_APP_KEY";

    private static final int CONFIRM_TIMEOUT_MS = 6000;  // 确认响应超时时间
    /**
     * Time allowed for one device to answer an address assignment before setNextDeviceAddress
     * retries it or moves on.
     */
    private static final int MAC_TIMEOUT_MS = 10000;

    /**
     * MAC of the connected device; every mesh message in the group is sent over this one
     * connection.
     */
    private String currentMac = null;
    /**
     * Device whose address is being assigned now; null until the first assignment starts, and
     * reset to null by startGroup.
     */
    private ProvisionItem currentItem = null;
    /**
     * Registration results; the sum of both lists is compared with expectedResultCount to decide
     * when the group is done.
     */
    private CopyOnWriteArrayList<DeviceBean> successDevices = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<SigMeshSearchDeviceBean> failedDevices = new CopyOnWriteArrayList<>();

    /**
     * Number of registration callbacks to wait for; finishProvisioning computes it before any
     * registration starts.
     */
    private int expectedResultCount = 0;
    /** Set once the group's provisioning has finished, so a late confirm does not finish it again. */
    private boolean provisionFinished = false;

    /**
     * The connect action reports back to this object, and the cloud API is bound to this mesh's
     * id.
     */
    public SigMeshBatchActivator(SigMeshBean sigMeshBean, List<SigMeshSearchDeviceBean> devices) {
        super(devices);
        this.sigMeshBean = sigMeshBean;
        this.nodeIdFetcher = new NodeIdFetcher();
        this.connectAction = new ConnectAction(this);
        this.meshMessageFactory = new SigMeshFastParseModel();
        this.blueMeshApi = new BlueMeshApi(sigMeshBean.getMeshId());
    }

    /**
     * Entry point for a group: it resets per-group state and starts the chain at fetchNodeIds.
     */
    @Override
    void startGroup(List<SigMeshSearchDeviceBean> devices) {
        // An empty or null batch finishes at once, with no network or Bluetooth work.
        if (devices == null || devices.size() == 0) {
            onGroupFinish();
            return;
        }
        deviceBeans = devices;
        successDevices.clear();
        failedDevices.clear();
        currentItem = null;
        // Clearing the flag lets finishProvisioning run once for this new group.
        provisionFinished = false;
        fetchNodeIds();
    }

    /**
     * Only the connection is dropped; delayed tasks still posted see isStopped() and return early.
     */
    @Override
    void stopGroup() {
        if (connectAction != null) {
            connectAction.disconnect();
        }
    }

    // ================== 阶段1: 准备设备 ==================

    private void fetchNodeIds() {
        // Asks the server for one node id per device; the callbacks below do nothing if the group
        // was stopped meanwhile.
        int size = deviceBeans.size();
        nodeIdFetcher.requestNodeIds(sigMeshBean.getMeshId(), size, new Business.ResultListener<ArrayList<Integer>>() {

            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<Integer> bizResult, String apiName) {
                L.i(LOG_TAG, "----prepare1----getNodeIdFromServer onFailure code = " + bizResponse.getErrorCode() + ",msg = " + bizResponse.getErrorMsg());
                if (!isStopped()) {
                    onGroupFail(deviceBeans, bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<Integer> bizResult, String apiName) {
                if (!isStopped()) {
                    // A short reply fails the whole group; for example, 3 devices with 2 ids
                    // returned gives "nodeId is not enough".
                    if (bizResult.size() != size) {
                        onGroupFail(deviceBeans, "error", "nodeId is not enough");
                    } else {
                        // Ids are assigned by position, so device i gets the i-th id from the
                        // server.
                        for (int i = 0; i < size; i++) {
                            SigMeshSearchDeviceBean deviceBean = deviceBeans.get(i);
                            deviceBean.setMeshAddress(bizResult.get(i));
                            L.i(LOG_TAG, "----prepare1----getNodeIdFromServer mac[" + deviceBean.getMacAdress() + "] nodeId:" + ByteUtils.toHexString(ByteUtils.shortToBytesBigEndian(bizResult.get(i).intValue())));
                        }
                        // Only the first device is connected; it relays the address and
                        // provisioning messages for every device in the batch.
                        connectDevice(deviceBeans.get(0));
                    }
                }
            }
        });
    }

    private void connectDevice(SearchDeviceBean bean) {
        L.i(LOG_TAG, "----prepare2---connectDevice: bean = " + bean.getMacAdress());
        // The callback is set again before each connect so that onConnected/onFail come back to
        // this activator.
        connectAction.setCallback(this);
        connectAction.connect(bean);
    }

    @Override
    public void onConnectStep(SearchDeviceBean deviceBean, String step) {
    }

    @Override
    public void onConnected(SearchDeviceBean bean, boolean isReConnect) {
        L.i(LOG_TAG, "----prepare3----connectDevice: onSuccess = " + bean.getMacAdress() + ", isReConnect = " + isReConnect);
        // Later steps read currentMac rather than the bean, so it must be set before configureMtu
        // runs.
        currentMac = bean.getMacAdress();
        messageParser = MeshSdkHolder.getInstance().getMeshTransport();
        SigMeshBean allSigMeshInfoBean = new SigMeshBean();
        allSigMeshInfoBean.setAppkey(APP_KEY);
        allSigMeshInfoBean.setNetWorkkey(NETWORK_KEY);
        TuyaSigMeshBean tuyaSigMeshBean = TuyaSigMeshBeanBuilder.build(allSigMeshInfoBean, bean, null);
        // Registers the connected device as a provisioned node with the static keys, so that
        // messageParser can encrypt and decrypt traffic; the callbacks given here ignore control
        // messages and return no payload.
        MeshSdkHolder.getInstance().initProvisionedNode(tuyaSigMeshBean.getProvisionedMeshNode(), allSigMeshInfoBean.getAppkey(), allSigMeshInfoBean.getNetWorkkey(), new byte[]{0x62, 0x00}, new MeshMessageCallback() {
            @Override
            public void onControlMessage(ControlMessage controlMessage) {
            }

            @Override
            public byte[] onPayload(byte[] bytes) {
                return null;
            }
        });
        // The MTU step comes next and, on success, leads to enabling notifications.
        configureMtu(currentMac);
    }

    @Override
    public void onServicesDiscovered(List<BleGattService> services) {
    }

    @Override
    public void onFail(SearchDeviceBean deviceBean, String errorCode, String errorMsg) {
        L.d(LOG_TAG, "onFail() called with: searchDeviceBean = [" + deviceBean + "], errorCode = [" + errorCode + "], errorMsg = [" + errorMsg + "]");
        // A failed connection fails every device in the group, because all traffic needs this one
        // link.
        onGroupFail(deviceBeans, errorCode, errorMsg);
    }

    // ================== 阶段1: 准备设备 ==================

    private void configureMtu(String mac) {
        // Asks for an MTU of 517; the value the device grants is stored in MeshSdkHolder before
        // notifications are turned on.
        RequestMtuAction mtuAction = new RequestMtuAction(mac, 517, new RequestMtuAction.ResultCallback() {
            @Override
            public void onSuccess(Integer mtu) {
                L.i(LOG_TAG, "----prepare4----mtuConfig  mtu = " + mtu);
                MeshSdkHolder.getInstance().setMtu(mtu);
                enableNotifications();
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                // The connection is dropped first, and then the whole group is failed.
                activateNextGroup();
                onGroupFail(deviceBeans, errorCode, errorMsg);
            }
        });
        mtuAction.execute();
    }

    private void enableNotifications() {
        // Every PDU that arrives later, both address replies and confirmations, goes through
        // parseNotification from this callback.
        final EnableNotificationAction action = new EnableNotificationAction(currentMac, new EnableNotificationAction.NotificationCallback() {
            @Override
            public void onPduReceived(byte[] pdu) {
                L.d(LOG_TAG, "Notify onUnSecretNotify pdu --> " + ByteUtils2.toHexString(pdu, ":"));
                parseNotification(pdu);
            }

            @Override
            public void onEnableSuccess(String type) {
                L.i(LOG_TAG, "----prepare6----enableNotificationSuccess: type = " + type);
                // Only the fast-provision notification type starts the address step, after a 1 s
                // pause; other types are ignored.
                if (TextUtils.equals(type, EnableNotificationAction.FAST_PROVISION_TYPE)) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startSetDeviceAddress();
                        }
                    }, 1000L);
                }
            }

            @Override
            public void onReady() {
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                onGroupFail(deviceBeans, errorCode, errorMsg);
            }
        });
        // The enable request is sent 1 s after the MTU result, not at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                L.i(LOG_TAG, "----prepare5----enableFastProvisionNotification");
                action.execute();
            }
        }, 1000);
    }

    /**
     * Turns raw notification PDUs into mesh messages. Only PDUs whose first byte is 0x00 are
     * reassembled; all others, including 0x03, are dropped.
     */
    private void parseNotification(byte[] pdu) {
        if (pdu[0] != 0x03) {
            if (pdu[0] == 0x00) {
                try {
                    // Returns null while a segmented message is still missing parts, so one
                    // logical message may take several PDUs.
                    Message message = messageParser.reassemble(pdu);
                    if (message != null) {
                        // Control messages are dropped; only access messages are parsed into model
                        // states.
                        if (!(message instanceof ControlMessage)) {
                            AccessMessage accessMessage = (AccessMessage) message;
                            MeshMessage2 meshMessage = meshMessageFactory.parse(accessMessage);
                            if (meshMessage != null) {
                                dispatchMeshMessage(meshMessage);
                            } else {
                                L.d(LOG_TAG, "parseNotifications parse access message is fail");
                            }
                        }
                    } else {
                        L.v(LOG_TAG, "parseNotifications Message reassembly may not be completed yet!");
                    }
                } catch (ExtendedInvalidCipherTextException e) {
                    // A PDU that fails to decrypt is logged and dropped, and the flow goes on
                    // waiting for other messages or timeouts.
                    L.e(LOG_TAG, "Decryption failed in " + e.getTag() + " : " + e.getMessage());
                }
            }
        }
    }

    /**
     * Sends address replies to the address step and confirmations to the confirm step; any other
     * parsed type is ignored.
     */
    private void dispatchMeshMessage(MeshMessage2 meshMessage) {
        L.i(LOG_TAG, "ReceiveMessage: meshMessage src = 0x" + ByteUtils.toHexString(meshMessage.getSrc()) + ",dst = 0x" + ByteUtils.toHexString(meshMessage.getDst()));
        if (meshMessage instanceof FastSetAddressModelState) {
            FastSetAddressModelState receiveMeshMessage = (FastSetAddressModelState) meshMessage;
            onDeviceAddressReceived(receiveMeshMessage);
        } else if (meshMessage instanceof FastConfirmProvisionState) {
            FastConfirmProvisionState confirmState = (FastConfirmProvisionState) meshMessage;
            onProvisionDataConfirm(confirmState);
        }
    }

    /**
     * Accepts an address reply only if it carries the mesh address given to currentItem, and only
     * the first time. A repeat reply, or one for another device, is logged and does nothing.
     */
    private void onDeviceAddressReceived(FastSetAddressModelState receiveMeshMessage) {
        SigMeshSearchDeviceBean deviceBean = currentItem.device;
        if (deviceBean.getMeshAddress() == receiveMeshMessage.getMeshAddress()
                && !currentItem.addressSet) {
            L.e(LOG_TAG, "----step1----receiveDeviceMacAddress mac = " + deviceBean.getMacAdress() + ",mesh = " + ByteUtils.toHexString(ByteUtils.shortToBytesBigEndian(receiveMeshMessage.getMeshAddress())));
            // Cancels the pending timeout so that it does not later advance the loop a second time
            // for this device.
            handler.removeCallbacks(macTimeoutTask);
            currentItem.addressSet = true;
            // The product identifier is filled from the element count; addSubDevToCloud later
            // reads it to set the isFK flag.
            deviceBean.setProductIdentifier(receiveMeshMessage.getElementCount());
            deviceBean.setVersionIdentifier(receiveMeshMessage.getVersion());
            deviceBean.setProductId(receiveMeshMessage.getProductKeyBytes());
            deviceBean.setCompanyIdentifier(0);
            // Moves straight to the next device instead of waiting for the timeout.
            setNextDeviceAddress();
        } else {
            L.e(LOG_TAG, "----step1---receiveDeviceMacAddress: wrong index mesh address = " + ByteUtils.toHexString(ByteUtils.shortToBytesBigEndian(receiveMeshMessage.getMeshAddress())));
        }
    }

    /**
     * Builds one ProvisionItem per device, in the same order as the node ids, with index equal to
     * the list position; setNextDeviceAddress walks the list by that index.
     */
    private void startSetDeviceAddress() {
        provisionItems = new ArrayList<>(deviceBeans.size());
        int index = 0;
        for (SigMeshSearchDeviceBean bean : deviceBeans) {
            ProvisionItem item = new ProvisionItem();
            item.addressRetryCount = 0;
            item.retryCount = 0;
            item.device = bean;
            item.provisionConfirmed = false;
            item.addressSet = false;
            item.index = index;
            provisionItems.add(item);
            index++;
        }
        L.i(LOG_TAG, "-------------step1----setDeviceMacAddress----start--------------");
        setNextDeviceAddress();
    }

    /**
     * Chooses which device to address next. It is called on start, on a matched reply, and on each
     * timeout.
     */
    private void setNextDeviceAddress() {
        if (isStopped()) {
            return;
        }
        // A null currentItem means the first call, so item 0 is used.
        if (currentItem == null) {
            currentItem = provisionItems.get(0);
        } else if (!currentItem.addressSet && currentItem.canRetryAddress()) {
            // A device that did not answer is resent up to MAX_RETRY more times: counts 0 and 1
            // allow a retry, so it gets 3 sends in all before the loop moves on.
            currentItem.countAddressRetry();
            L.e(LOG_TAG, "doSetNextDeviceMacAddress: try again  tryIndexStep1 = " + currentItem.addressRetryCount);
        } else {
            int nextIndex = currentItem.index + 1;
            // Once past the last item, the loop ends and the provision data is broadcast 1 s
            // later, whether or not every device answered.
            if (nextIndex >= provisionItems.size()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        L.i(LOG_TAG, "-------------step1----setDeviceMacAddress----end--------------");
                        sendProvisionData();
                    }
                }, 1000L);
                return;
            }
            currentItem = provisionItems.get(nextIndex);
        }
        // Each send waits 2 s, and the timeout is armed only when the send happens, so the 10 s
        // window counts from the send.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(macTimeoutTask, MAC_TIMEOUT_MS);
                setDeviceAddress(currentItem.device, currentItem.index);
            }
        }, 2000L);
    }


    /**
     * Registers one device in the cloud and records the outcome; either path ends in
     * checkAllRegistered.
     */
    private void registerSubDevice(SigMeshSearchDeviceBean searchBean) {
        addSubDevToCloud(searchBean, new IAddSubDevCallback() {
            @Override
            public void onSuccess(DeviceBean blueMeshSubDevBean) {
                successDevices.add(blueMeshSubDevBean);
                onPerSuccess(searchBean.getMacAdress(), blueMeshSubDevBean);
                checkAllRegistered();
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                failedDevices.add(searchBean);
                onPerFail(searchBean.getMacAdress(), errorCode, errorMessage);
                checkAllRegistered();
            }
        });
    }

    /**
     * Finishes the group and drops the connection once every expected callback has arrived. With
     * expectedResultCount 0 the check 0 >= 0 passes at once.
     */
    private void checkAllRegistered() {
        int registerSize = successDevices.size() + failedDevices.size();
        if (registerSize >= expectedResultCount) {
            onGroupFinish();
            if (connectAction != null) {
                connectAction.disconnect();
            }
        } else {
            L.w(LOG_TAG, "on Service Register: already register size = " + registerSize);
        }
    }

    /**
     * Sends the device's MAC and its assigned node id to every device at once (destination
     * 0xFFFF); the matching device answers with an address reply.
     */
    private void setDeviceAddress(SigMeshSearchDeviceBean deviceBean, int index) {
        L.i(LOG_TAG, "step1SetDeviceAddress mac = " + deviceBean.getMacAdress() + " index = " + index + ", total = " + provisionItems.size());
        if (isStopped()) {
            return;
        }
        // Turns the MAC text into raw bytes by removing the colons and parsing the hex.
        byte[] b_address = HexUtil.hexStringToBytes(deviceBean.getMacAdress().replace(":", ""));
        byte[] b_nodeId = AddressUtils.toBytes(deviceBean.getMeshAddress());
        // The two node id bytes are passed in the reverse of the order AddressUtils.toBytes
        // returns them.
        LightModeSetCommand fastAddAddressAction = new LightModeSetCommand(b_address, new byte[]{b_nodeId[1], b_nodeId[0]});
        // The send result is only logged; progress depends on the reply notification or on
        // macTimeoutTask.
        fastAddAddressAction.send(currentMac, APP_KEY, messageParser, MeshSdkHolder.getInstance().getMeshConfig(), new byte[]{-1, -1}, new MeshAction.ActionCallback() {
            @Override
            public void onSuccess() {
                L.i(LOG_TAG, "step1fastAddAddressAction onSuccess: deviceBean mac= " + deviceBean.getMacAdress());
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                L.d(LOG_TAG, "step1fastAddAddressAction onFailure() code = [" + errorCode + "], error = [" + errorMsg + "]");
            }
        });
    }

    /**
     * Broadcasts the network key and app key from sigMeshBean to every device in one message.
     */
    private void sendProvisionData() {
        L.i(LOG_TAG, "-------------step2----sendProvisionData---------------");
        if (isStopped()) {
            return;
        }
        // The keys are stored as hex text in sigMeshBean and are turned into bytes here.
        provisionDataAction = new SendProvisionDataAction(ByteUtils.hexToBytes(sigMeshBean.getNetWorkkey()), ByteUtils.hexToBytes(sigMeshBean.getAppkey()));
        provisionDataAction.send(currentMac, APP_KEY, messageParser, MeshSdkHolder.getInstance().getMeshConfig(), new byte[]{-1, -1}, new MeshAction.ActionCallback() {
            @Override
            public void onSuccess() {
                L.i(LOG_TAG, "step2fastProvisionDataAction onSuccess: ");
                // After a good send, waits 3 s and then asks all devices at once to confirm.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        confirmProvisionData(new byte[]{-1, -1});
                    }
                }, 3000);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                L.d(LOG_TAG, "step2fastProvisionDataAction onFailure() called with: code = [" + errorCode + "], error = [" + errorMsg + "]");
                // No device took the data, so provisioning ends and each device fails.
                finishProvisioning();
            }
        });
    }

    /**
     * Asks the device at dst to confirm it has the provision data. The first call uses the
     * broadcast address, and retries use a single device's address.
     */
    private void confirmProvisionData(byte[] dst) {
        L.i(LOG_TAG, "-------------step3----ConfirmProvisionData---------------dst = 0x" + ByteUtils.toHexString(dst));
        // The timeout is armed before sending, so a confirmation that arrives fast can still
        // cancel it.
        handler.postDelayed(confirmTimeoutTask, CONFIRM_TIMEOUT_MS);
        confirmProvisionAction = new ConfirmProvisionAction();
        confirmProvisionAction.send(currentMac, APP_KEY, messageParser, MeshSdkHolder.getInstance().getMeshConfig(), dst, new MeshAction.ActionCallback() {
            @Override
            public void onSuccess() {
                L.i(LOG_TAG, "step3confirmProvisionAction onSuccess: ");
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                L.d(LOG_TAG, "step3confirmProvisionAction onFailure() called with: code = [" + errorCode + "], error = [" + errorMsg + "]");
            }
        });
    }

    /**
     * Marks the device named by the confirmation and decides whether to keep waiting; each
     * confirmation that arrives restarts the 6 s window.
     */
    private synchronized void onProvisionDataConfirm(FastConfirmProvisionState confirmState) {
        handler.removeCallbacks(confirmTimeoutTask);
        boolean isSomeDeviceNotReceive = false;
        for (ProvisionItem item : provisionItems) {
            // Only devices that answered the address step can be confirmed; the others were never
            // expected to take the data.
            if (item.addressSet && confirmState.getUnicastAddress() == item.device.getMeshAddress()) {
                item.provisionConfirmed = true;
            }
        }
        // A single addressed device that has not yet confirmed is enough to keep waiting.
        for (ProvisionItem item : provisionItems) {
            if (item.addressSet && !item.provisionConfirmed) {
                isSomeDeviceNotReceive = true;
                break;
            }
        }
        if (isSomeDeviceNotReceive) {
            handler.postDelayed(confirmTimeoutTask, CONFIRM_TIMEOUT_MS);
        } else {
            finishProvisioning();
        }
    }

    /**
     * When confirmations stop arriving, sends a direct confirm to the first addressed, unconfirmed
     * device that still has retries. When none is left, ends with whatever has been confirmed.
     */
    private void onConfirmTimeout() {
        L.e(LOG_TAG, "-------------step3----onProvisionDataConfirm----timeout-------------");
        ProvisionItem retryItem = null;
        for (ProvisionItem item : provisionItems) {
            // Each device gets at most MAX_RETRY direct confirms, so counts 0 and 1 allow one and
            // count 2 stops.
            if (item.addressSet && !item.provisionConfirmed && item.canRetry()) {
                retryItem = item;
                break;
            }
        }
        if (retryItem != null) {
            retryItem.countRetry();
            byte[] destHex = AddressUtils.toBytes(retryItem.device.getMeshAddress());
            confirmProvisionData(destHex);
        } else {
            finishProvisioning();
        }
    }

    /**
     * Ends the provisioning step once per group and turns each device into a registration or a
     * failure.
     */
    private void finishProvisioning() {
        L.i(LOG_TAG, "-------------step3----ConfirmProvisionData----end--------------");
        if (!isStopped() && !provisionFinished) {
            provisionFinished = true;
            // Clearing every pending handler task stops any remaining address or confirm timeouts
            // from running after this point.
            handler.removeCallbacksAndMessages(null);
            updateNetworkParam();
            // The count is the confirmed items, each of which gets one registration callback. It
            // is set before any registration, which may answer at once. If it is 0, no
            // registration callback will arrive, so the group is finished here.
            expectedResultCount = 0;
            for (ProvisionItem item : provisionItems) {
                if (item.addressSet && item.provisionConfirmed) {
                    expectedResultCount++;
                }
            }
            // Devices not both addressed and confirmed are reported failed right away, without a
            // registration call.
            for (ProvisionItem item : provisionItems) {
                if (item.addressSet && item.provisionConfirmed) {
                    registerSubDevice(item.device);
                } else {
                    onPerFail(item.device.getMacAdress(), "error", "not accept device data or provision data");
                }
            }
            // When no device qualified, no callback will call checkAllRegistered, so it is called
            // here.
            if (expectedResultCount == 0) {
                checkAllRegistered();
            }
        }
    }

    // ==================== 阶段4: 更新网络参数 ====================
    private void updateNetworkParam() {
        // Sent to all devices after provisioning ends; its result is only logged and does not gate
        // registration.
        L.i(LOG_TAG, "-------------step4----UpdateNetworkParam--------------");
        updateNetParamAction = new LightModeGetCommand();
        updateNetParamAction.send(currentMac, APP_KEY, messageParser, MeshSdkHolder.getInstance().getMeshConfig(), new byte[]{-1, -1}, new MeshAction.ActionCallback() {
            @Override
            public void onSuccess() {
                L.i(LOG_TAG, "step4updateNetParamAction onSuccess: ");

            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                L.d(LOG_TAG, "step4updateNetParamAction onFailure() called with: code = [" + errorCode + "], error = [" + errorMsg + "]");

            }
        });
    }

    /**
     * Drops the current connection; it is also used when the MTU step fails.
     */
    public void activateNextGroup() {
        if (connectAction != null) {
            connectAction.disconnect();
        }
    }

    /**
     * Builds the registration fields from the data gathered in the address step and submits them
     * through blueMeshApi.
     */
    private void addSubDevToCloud(SigMeshSearchDeviceBean sigSearchBean, final IAddSubDevCallback callback) {
        // The node id is written as four lowercase hex digits, for example mesh address 5 becomes
        // "0005".
        String nodeId = String.format("%04x", sigSearchBean.getMeshAddress());
        String uuid = MacAddressFormatter.format(sigSearchBean.getMacAdress());
        String key = "";
        String productId = ByteUtils.bytesToString(sigSearchBean.getProductId());
        int productIdentifier = sigSearchBean.getProductIdentifier();
        // A device with no product data fails here, before any cloud call.
        if (TextUtils.isEmpty(productId)) {
            callback.onError("210026", "product is null");
            return;
        }

        String companyIdentifier = "07d0";
        String categoryModel = "07d0";
        int version = sigSearchBean.getVersionIdentifier();
        // The high byte of the version becomes the part before the dot and the low byte the part
        // after it, for example 0x0102 gives bytes 0x01 and 0x02.
        byte[] versionBytes = ByteUtils.shortToBytesBigEndian(version);
        byte[] majorByte = new byte[1];
        majorByte[0] = versionBytes[0];
        byte[] minorByte = new byte[1];
        minorByte[0] = versionBytes[1];
        String versionStr = ByteUtils.bytesToString(majorByte) + "." + ByteUtils.bytesToString(minorByte);
        L.d(LOG_TAG, String.format("registCustomCodeForFinale: nodeId:%s mac:%s devcieKey:%s productKey:%s productIdentifier:%d   version:%s  company:%s  categoryModel:%s",
                nodeId, uuid, key, productId, productIdentifier, versionStr, companyIdentifier, categoryModel));
        Map<String, Object> extInfo = new HashMap<String, Object>();
        // isFK is true only when the stored product identifier, taken from the element count,
        // equals 1.
        extInfo.put("isFK", productIdentifier == 1);
        extInfo.put("companyId", companyIdentifier);
        extInfo.put("vendorId", categoryModel);
        String data = new JSONObject(extInfo).toJSONString();
        // The formatted MAC is passed in two argument positions, along with an empty key and the
        // JSON extra info.
        blueMeshApi.addSubDev(uuid, nodeId, productId, versionStr, key, uuid, data, new IAddSubDevCallback() {
            @Override
            public void onSuccess(DeviceBean devBean) {
                L.d(LOG_TAG, "addNodeIdToCloud onSuccess devBean:name" + devBean.getName() + "  mac:" + sigSearchBean.getMacAdress());
                // After the cloud accepts the device, the addition is reported through a new
                // NodeIdFetcher before the caller is told.
                NodeIdFetcher fetcher = new NodeIdFetcher();
                fetcher.reportDeviceAdded(devBean.getDevId());
                callback.onSuccess(devBean);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                L.d(LOG_TAG, "addNodeIdToCloud onError:" + errorCode + "  " + errorMessage);
                // Both failure paths use code "210026"; for a cloud failure, the cloud's own code
                // is passed as the message.
                callback.onError("210026", errorCode);
            }
        });
    }

    /**
     * 配网数据确认超时检测
     */
    private Runnable confirmTimeoutTask = new Runnable() {
        // Armed for CONFIRM_TIMEOUT_MS by confirmProvisionData and onProvisionDataConfirm, and
        // removed whenever a confirmation arrives.
        @Override
        public void run() {
            onConfirmTimeout();
        }
    };

    /**
     * Fires when the current device does not answer its address within MAC_TIMEOUT_MS, and sends
     * the loop back to setNextDeviceAddress to retry or advance.
     */
    private Runnable macTimeoutTask = new Runnable() {
        @Override
        public void run() {
            L.e(LOG_TAG, "run: setMacAddressTimeoutRunnable item.index = " + currentItem.index + ",mac = " + currentItem.device.getMacAdress());
            setNextDeviceAddress();
        }
    };

    // ---------------- 内部类 ----------------


    /**
     * 跟踪每个设备的配网进度和重试信息
     */
    public static class ProvisionItem {
        /**
         * Limits the extra tries for each device, separately for the address step and the confirm
         * step.
         */
        public static final int MAX_RETRY = 2;
        public SigMeshSearchDeviceBean device;
        public boolean provisionConfirmed = false;
        public boolean addressSet = false;
        public int index = 0;
        private int retryCount = 0;         // 配网确认重试次数
        private int addressRetryCount = 0;  // MAC设置重试次数

        /**
         * Used by onConfirmTimeout; countRetry must be called for each direct confirm, or the
         * retries would never stop.
         */
        public boolean canRetry() {
            return retryCount < MAX_RETRY;
        }

        public void countRetry() {
            retryCount++;
        }

        /**
         * Used by setNextDeviceAddress, which calls countAddressRetry before each resend.
         */
        public boolean canRetryAddress() {
            return addressRetryCount < MAX_RETRY;
        }

        public void countAddressRetry() {
            addressRetryCount++;
        }
    }
}
