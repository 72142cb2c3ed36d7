/*
 * Assembles a client id as com.tuya.smart_mb_<deviceId>_<Base64 MD5 of sid plus salt> and writes
 * it to standard output and the debug log.
 */
package com.tuya.smart.common;

import android.util.Log;

import com.tuya.smart.android.common.utils.MD5Util;

public class ClientIdPrinter {
    public static void printClientId(String[] args) {
        String deviceId = "b1bf2cf81dc784a8b94f904c0cdf43b52d339a24f9d0";

        String sid = "YOUR_SID";
        String endecode = deviceId + "_" + MD5Util.md5AsBase64(sid + "YOUR_CLIENT_ID_SALT");
        String clientId = String.format("%s_mb_%s", "com.tuya.smart", endecode);
        System.out.println(clientId);
        Log.d("clientId",clientId);
    }
}
