// Stand-in for the home SDK (com.tuya.smart.sdk.enums.ActivatorModelEnum): the Wi-Fi pairing modes.
package com.tuya.smart.sdk.enums;

public enum ActivatorModelEnum {
    /**
     * Only EZ mode exists in this stub; the home SDK also has AP mode, TY_AP.
     */
    TY_EZ
}
