/*
 * Integer codes compared against BLEScanDevBean.category; BleSearchManager maps only
 * CATEGORY_SINGLE and CATEGORY_WIFI to config types.
 */
package com.tuya.smart.common;

public class BleCategory {
    public static int CATEGORY_SINGLE = 100;
    public static int CATEGORY_SINGLE_TERTIARY = 101;
    public static int CATEGORY_SINGLE_SECONDARY = 102;
    public static int CATEGORY_WIFI = 200;
    public static int CATEGORY_WIFI_SECONDARY = 300;
    public static int CATEGORY_WIFI_TERTIARY = 301;
    public static int CATEGORY_WIFI_QUATERNARY = 302;
}
