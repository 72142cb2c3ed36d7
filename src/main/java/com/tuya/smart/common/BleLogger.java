/*
 * Process-wide singleton that formats BLE, channel and upgrade log lines and hands each one, with
 * a file name per day and per address, to a single registered callback; with no callback the line
 * is dropped.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.ble.api.BleLogCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BleLogger {
    private static final String FILE_SUFFIX = ".txt";
    public static final BleLogger INSTANCE = new BleLogger();

    /**
     * SimpleDateFormat instances are not thread-safe, which is why every method that formats with
     * these shared fields is synchronized.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
    private BleLogCallback callback;

    private BleLogger() {
    }

    /**
     * Not synchronized. It replaces any earlier callback, and passing null turns logging off.
     */
    public void setCallback(BleLogCallback callback) {
        this.callback = callback;
    }

    /**
     * Example: for address AA, the line "[" + MM-dd HH:mm:ss + "]" + log + a newline goes to the
     * file name "ble_" + today's yyyy-MM-dd + "_AA.txt".
     */
    public synchronized void logBle(String address, String log) {
        String nLog = "[" + timeFormat.format(new Date()) + "]" + log + "\n";
        String fileName = "ble_" + dateFormat.format(new Date()) + "_" + address + FILE_SUFFIX;
        if (callback != null) {
            callback.onLogPrint(fileName, nLog);
        }
    }

    public synchronized void logChannel(String address, String log) {
        String nLog = "[" + timeFormat.format(new Date()) + "]" + log + "\n";
        String fileName = "channel_" + dateFormat.format(new Date()) + "_" + address + FILE_SUFFIX;
        if (callback != null) {
            callback.onLogPrint(fileName, nLog);
        }
    }

    public synchronized void logUpgrade(String address, String log) {
        String nLog = "[" + timeFormat.format(new Date()) + "]" + log + "\n";
        String fileName = "upgrade_" + dateFormat.format(new Date()) + "_" + address + FILE_SUFFIX;
        if (callback != null) {
            callback.onLogPrint(fileName, nLog);
        }
    }
}
