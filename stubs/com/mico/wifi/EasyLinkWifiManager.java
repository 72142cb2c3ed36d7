// Stand-in for the EasyLink Wi-Fi library's manager (com.mico.wifi.EasyLinkWifiManager): it reads
// the current network from Android's WifiManager.
package com.mico.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class EasyLinkWifiManager {

    private final WifiManager wifiManager;

    public EasyLinkWifiManager(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The SSID without the quotes Android puts around it; null when no network is connected. */
    public String getCurrentSSID() {
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
