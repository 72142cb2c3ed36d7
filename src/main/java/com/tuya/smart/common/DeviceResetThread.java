/*
 * Worker thread that resets queued devices one at a time. enqueueDevice stores a key for a device
 * and queues it. run blocks on the queue, makes the taken device and its key current, and calls
 * ResetDeviceManager.resetDevice, which can read them through the getters. setResetManager must be
 * called before the first device is taken.
 */
package com.tuya.smart.common;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.manager.ResetDeviceManager;
import com.tuya.smart.android.common.utils.L;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DeviceResetThread extends Thread {
    private static final String logTag = "tyble_UnbindThread";

    /**
     * Holds at most 10 devices; ArrayBlockingQueue.add throws IllegalStateException when it is
     * full.
     */
    private BlockingQueue<BLEScanDevBean> pendingQueue = new ArrayBlockingQueue<>(10);
    /** The key enqueued with each pending device. */
    private final Map<BLEScanDevBean, String> pendingKeys = Collections.synchronizedMap(new IdentityHashMap<BLEScanDevBean, String>());
    /**
     * Device being reset; the getters return "" or 0 until the first take.
     */
    private BLEScanDevBean currentBean = null;
    private String currentKey = null;
    private ResetDeviceManager resetManager;

    public void setResetManager(ResetDeviceManager resetManager) {
        this.resetManager = resetManager;
    }

    public String getCurrentAddress() {
        return currentBean == null?"":currentBean.address;
    }

    public int getCurrentDeviceType() {
        return currentBean == null?0:currentBean.deviceType;
    }

    public String getCurrentUuid() {
        return currentBean == null?"":currentBean.devUuId;
    }

    public String getCurrentKey() {
        return currentKey;
    }

    @Override
    public void run() {
        while (true) {
            try {
                L.d(logTag, "run() called");
                // Blocks until a device arrives. An interrupt is only logged, and the loop goes
                // back to waiting.
                currentBean = pendingQueue.take();
                // An identity map, so the key found is the one stored for this exact bean object,
                // even if another bean compares equal.
                currentKey = pendingKeys.remove(currentBean);
                L.d(logTag, "remind size  = " + pendingQueue.size());
                L.d(logTag, "run() called2 bean = " + currentBean);
                resetManager.resetDevice();
                L.d(logTag, "run() called3 reset task OVER");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The key is stored before the bean is queued, so the worker cannot take the bean before its
     * key is present.
     */
    public void enqueueDevice(BLEScanDevBean bean, String key) {
        // Kept with the device, so the worker resets each device with its own key.
        pendingKeys.put(bean, key);
        pendingQueue.add(bean);
        L.d(logTag, "addDevice() called with: queue size  = [" + pendingQueue.size() + "]");
    }
}
