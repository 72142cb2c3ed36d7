/*
 * Writes queued BLE requests one at a time on a dedicated thread. addRequest queues a request, and
 * run takes it, assigns a fresh sequence number (which X1Request and X2Request use to build their
 * frames), and writes the frames in order through FrameWriter. For each frame, sendFrame sleeps
 * for up to 8 s until notifyWriteResult interrupts it with the outcome. A failed frame fails only
 * its own request, while any other exception also fails every queued request. stopWorker ends the
 * loop and setLevel(BLOCK) restricts new requests to BLOCK-level ones.
 */
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.exception.BleConnectionException;
import com.tuya.sdk.ble.core.exception.BleLevelException;
import com.tuya.sdk.ble.core.exception.BleWriteException;
import com.tuya.sdk.ble.core.sender.XRequest;
import com.tuya.smart.android.common.utils.L;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class WriteWorkerThread extends Thread {
    private static final String TAG = "tyble_WorkerThread";

    /**
     * The longest a frame waits for notifyWriteResult; if no result arrives within 8 s, the frame
     * counts as failed.
     */
    private static final long WRITE_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(8);

    private FrameWriter writer;

    /**
     * Holds at most 40 requests; addRequest uses add, which throws IllegalStateException to the
     * caller when the queue is full.
     */
    private final BlockingQueue<XRequest> requestQueue = new ArrayBlockingQueue<>(40);

    private XRequest currentRequest;

    private boolean running = true;

    private boolean lastWriteSuccess = false;

    private boolean writing = false;

    private SnGenerator snGenerator = new SnGenerator();

    private XRequest.Level level = XRequest.Level.NORMAL;


    public WriteWorkerThread(FrameWriter writer) {
        super("write_worker");
        this.writer = writer;
    }

    @Override
    public void run() {
        while (running) {
            try {
                // Cleared before the blocking take so that getCurrentRequest reports null while
                // idle and the catch blocks never fail a request that already finished.
                currentRequest = null;
                currentRequest = requestQueue.take();

                L.d(TAG, "run: request = " + currentRequest);

                // Must come before getFrames, because the request subclasses build their frames
                // inside setSn.
                currentRequest.setSn(snGenerator.nextSn());

                writer.beginWrite();

                byte[][] frames = currentRequest.getFrames();

                boolean isFailure = false;
                for (int i = 0; i < frames.length; i++) {

                    // A stop before the last frame fails the request.
                    if (!running || !sendFrame(frames[i])) {
                        isFailure = true;
                        break;
                    }

                }
                if (isFailure) {
                    // Handled by the first catch, which fails this request only and leaves the
                    // queue untouched.
                    throw new BleWriteException("ble write failure assume ble connection break");
                }

                currentRequest.onSendSuccess();
                currentRequest = null;
            } catch (BleWriteException e) {
                L.e(TAG, "run: " + e.getMessage());

                // post exception
                if (currentRequest != null) {
                    currentRequest.onFailure(e);
                }

            } catch (Exception e) {
                L.e(TAG, "run2: " + e.getMessage());

                if (currentRequest != null) {
                    currentRequest.onFailure(e);
                }

                // write must be lost
                BleConnectionException bleConnectionException = new BleConnectionException(
                        "ble connection break");

                // remove request from queue
                while ((currentRequest = requestQueue.poll()) != null) {
                    currentRequest.onFailure(bleConnectionException);
                }
            }
        }
    }

    /**
     * @return success or failure
     */
    private boolean sendFrame(byte[] frame) {

        // Stays false unless the sleep is interrupted; a writer call that returns false skips the
        // wait and fails the frame at once.
        boolean result = false;

        // A stray interrupt must not return the result of an earlier frame.
        lastWriteSuccess = false;
        // Lets notifyWriteResult interrupt only while a frame write is in progress, so a result
        // arriving at any other time is ignored.
        writing = true;
        try {
            if (currentRequest.isWithAck()) {

                if (writer.writeFrameWithAck(
                        currentRequest.getServiceUuid(),
                        currentRequest.getCharacteristicUuid(),
                        frame)) {
                    sleep(WRITE_TIMEOUT_MS);
                }

            } else {

                if (writer.writeFrame(
                        currentRequest.getServiceUuid(),
                        currentRequest.getCharacteristicUuid(),
                        frame)) {
                    sleep(WRITE_TIMEOUT_MS);
                }
            }
        } catch (InterruptedException e) {

            // For example, writeFrame returns true, the sleep starts, and notifyWriteResult(true)
            // sets the flag and interrupts, so the result is true; if 8 s pass with no result, it
            // is false.
            result = lastWriteSuccess;
        }
        writing = false;

        return result;
    }

    public void notifyWriteResult(boolean isSuccess) {
        if (writing) {
            lastWriteSuccess = isSuccess;
            interrupt();
        }
    }

    /**
     * Restarts sequence numbering and lifts any BLOCK level.
     */
    public void reset() {
        snGenerator.reset();
        setLevel(XRequest.Level.NORMAL);
    }

    public void setLevel(XRequest.Level level) {
        this.level = level;
    }

    /**
     * While the level is BLOCK, only BLOCK-level requests are queued; others get onFailure with
     * BleLevelException on the caller's thread and false is returned.
     */
    public boolean addRequest(XRequest request) {
        L.i(TAG, "addRequest: request=  " + request);

        boolean accessible = true;
        if (level == XRequest.Level.BLOCK && request.getLevel() != XRequest.Level.BLOCK) {
            accessible = false;
        }

        if (accessible) {
            return requestQueue.add(request);
        }

        request.onFailure(new BleLevelException("request are not allowed to execute"));
        L.e(TAG, "addRequest: request are not allowed " + request);
        return false;
    }

    /**
     * The interrupt wakes either the blocking take or a frame wait; an interrupted frame wait
     * returns false unless a result was just posted.
     */
    public void stopWorker() {
        running = false;
        interrupt();
    }

    public XRequest getCurrentRequest() {
        return currentRequest;
    }
}
