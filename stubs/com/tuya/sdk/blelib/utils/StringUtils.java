// Stand-in for the home SDK (com.tuya.sdk.blelib.utils.StringUtils): string checks.
package com.tuya.sdk.blelib.utils;

public class StringUtils {

    /** True for null, empty or white space only. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
