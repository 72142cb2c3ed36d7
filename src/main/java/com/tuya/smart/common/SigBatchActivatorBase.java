/*
 * Splits a list of discovered devices into groups of at most five and activates them one group
 * after another, while subclasses do the per-group work in startGroup and stopGroup. start stores
 * the listener and launches the first group. Subclasses report each device through onPerSuccess or
 * onPerFail, and each group through onGroupFinish or onGroupFail; both group calls move on to the
 * next group. Per-device results are posted to the event reporter with timing fields gathered in
 * the shared eventParams map, then forwarded to the listener. The listener's onFinish fires when
 * no group is left or when stop is called.
 */
package com.tuya.smart.common;

import android.os.Handler;
import android.os.Looper;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshActivatorListener;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SigBatchActivatorBase {
    private static final String TAG = "SigBatchActivatorBase";
    /**
     * Remaining groups; activateNextGroup removes them from the front, so the list shrinks as
     * groups start.
     */
    private List<List<SigMeshSearchDeviceBean>> deviceGroups;
    Handler handler = new Handler(Looper.getMainLooper());
    private ITuyaBlueMeshActivatorListener listener;
    /**
     * Event fields for the current group: reset to type and beginTime when each group starts, then
     * extended with result, endTime and errorMsg for each device report.
     */
    HashMap<String, Object> eventParams = new HashMap<>();
    private AtomicBoolean stopped = new AtomicBoolean(false);

    public SigBatchActivatorBase(List<SigMeshSearchDeviceBean> searchDeviceBeans) {
        // Example: 12 devices give groups of 5, 5 and 2.
        deviceGroups = partition(searchDeviceBeans, 5);
    }

    /**
     * 开始激活
     */
    public void start(ITuyaBlueMeshActivatorListener listener) {
        // Cleared so an activator that was stopped can run again with whatever groups are still
        // left.
        stopped.set(false);
        this.listener = listener;
        activateNextGroup();
    }

    /**
     * 把list分成多个子list
     *
     * @param list  要分割的list
     * @param group 每个子list的元素个数
     * @return 子list
     */
    private <T> List<List<T>> partition(List<T> list, int group) {
        int length = list.size();
        // Ceiling division: length 12 with group 5 gives (12 + 4) / 5 = 3 groups, and an empty
        // list gives 0, so no groups are created.
        int num = (length + group - 1) / group;
        List<List<T>> newList = new ArrayList<List<T>>(num);
        for (int i = 0; i < num; i++) {
            int fromIndex = i * group;
            // The last group is capped at length, so for 12 items the third group covers indexes
            // 10 and 11.
            int toIndex = (i + 1) * group < length ? (i + 1) * group : length;
            newList.add(list.subList(fromIndex, toIndex));
        }
        return newList;
    }

    /**
     * 进行下一组的激活配网
     */
    private void activateNextGroup() {
        L.d(TAG, "doNextGroupActivator() called searchDeviceBeans = " + deviceGroups.size());
        // Either a stop request or an empty group list ends the run and notifies the listener's
        // onFinish.
        if (stopped.get() || deviceGroups.size() <= 0) {
            if (listener != null) {
                listener.onFinish();
            }
            return;
        }
        List<SigMeshSearchDeviceBean> groupDeviceBeans = deviceGroups.remove(0);
        eventParams.clear();
        eventParams.put("type", "ble_config_sigmesh_quick");
        // Start time is in whole seconds since the epoch, the same unit as the endTime set for
        // each device.
        eventParams.put("beginTime", String.valueOf(System.currentTimeMillis() / 1000));

        startGroup(groupDeviceBeans);
    }

    abstract void startGroup(List<SigMeshSearchDeviceBean> beans);

    public void stop() {
        stopped.set(true);
        // Drops every pending main-thread callback before stopping the current group, so none of
        // them run after stop.
        handler.removeCallbacksAndMessages(null);
        stopGroup();
        if (listener != null) {
            listener.onFinish();
        }
    }

    abstract  void stopGroup();

    boolean isStopped() {
        return stopped.get();
    }

    protected void onGroupFail(List<SigMeshSearchDeviceBean> beanList, String code, String msg) {
        L.d(TAG, "onGroupFail() called with: beanList = [" + beanList + "], code = [" + code + "], msg = [" + msg + "]");
        // Pending callbacks for the failed group are cleared before moving on; this path does not
        // pass errors to the listener.
        handler.removeCallbacksAndMessages(null);
        activateNextGroup();
    }

    protected void onGroupFinish() {
        L.e(TAG, "onGroupFinish: ");
        handler.removeCallbacksAndMessages(null);
        activateNextGroup();
    }

    protected void onPerSuccess(String mac, DeviceBean bean) {
        L.d(TAG, "onPerSuccess() called with: mac = [" + mac + "], bean = [" + bean + "]");
        eventParams.put("result", "success");
        // An errorMsg left by an earlier failure in the same group is removed so it is not posted
        // with a success.
        eventParams.remove("errorMsg");
        eventParams.put("endTime", String.valueOf(System.currentTimeMillis() / 1000));
        BatchedMeshLogReporter.postEventMap("e6b5236772babeeddbe2f95e5b760eae", eventParams);

        if (listener != null) {
            listener.onSuccess(mac, bean);
        }
    }

    protected void onPerFail(String mac, String code, String msg) {
        L.d(TAG, "onPerFail() called with: mac = [" + mac + "], code = [" + code + "], msg = [" + msg + "]");

        eventParams.put("endTime", String.valueOf(System.currentTimeMillis() / 1000));
        eventParams.put("result", "failure");
        eventParams.put("errorMsg", "[" + code + "]" + msg);
        BatchedMeshLogReporter.postEventMap("e6b5236772babeeddbe2f95e5b760eae", eventParams);


        if (listener != null) {
            listener.onError(mac, code, msg);
        }
    }
}
