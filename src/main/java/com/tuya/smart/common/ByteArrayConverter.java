/*
 * Flattens lists into arrays: request packages into an array of their raw payloads, and boxed
 * integers into an int array.
 */
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.bean.RequestPackage;

import java.util.List;

public class ByteArrayConverter {

    public static byte[][] toDataArray(List<RequestPackage> data) {
        if (data == null || data.size() == 0) {
            return new byte[0][];
        }
        byte[][] dataArray = new byte[data.size()][];
        for (int i = 0; i < data.size(); i++) {
            dataArray[i] = data.get(i).getData();
        }
        return dataArray;
    }

    /**
     * Unlike toDataArray there is no null check, so a null list or a null element throws
     * NullPointerException.
     */
    public static int[] toIntArray(List<Integer> data) {
        int[] ret = new int[data.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = data.get(i);
        }
        return ret;
    }
}
