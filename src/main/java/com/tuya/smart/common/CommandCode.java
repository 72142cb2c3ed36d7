package com.tuya.smart.common;

/**
 * Command codes used in BLE frames. RECEIVE_ codes come from the device and SENDER_ codes are sent
 * by the app.
 */
public class CommandCode {

    /**
     * 0x00 send device info
     */
    public static final int SENDER_DEVICE_INFO = 0x00;
    /**
     * 0x01 pair
     */
    public static final int SENDER_PAIR = 0x01;
    /**
     * 0x02 send dp data
     */
    public static final int SENDER_DPS = 0x02;
    /**
     * 0x03
     * get device status
     */
    public static final int SENDER_DEVICE_STATUS = 0x03;
    /**
     * 0x05
     * unbind device
     */
    public static final int SENDER_UNBIND = 0x05;
    /**
     * 0x06
     * reset device
     */
    public static final int SENDER_DEVICE_RESET = 0x06;

    /**
     * 0x21 send wifi info
     */
    public static final int SENDER_WIFI_INFO = 0x21;

    /**
     * 0x22 configuration result reported by the device
     */
    public static final int RECEIVE_CONFIG_RESULT = 0x22;

    /**
     * 0x23
     */
    public static final int RESERVED_CODE_35 = 0x23;

    /**
     * 0x25
     */
    public static final int RESERVED_CODE_37 = 0x25;

    /**
     * 0x0c Start OTA Command
     */
    public static final int SENDER_OTA_START = 0x0c;

    /**
     * 0x0d OTA file
     */
    public static final int SENDER_OTA_FILE = 0x0d;
    /**
     * 0x0e Offset
     */
    public static final int SENDER_OTA_OFFSET = 0x0e;
    /**
     * 0x0f Upgrade
     */
    public static final int SENDER_OTA_UPGRADE = 0x0f;
    /**
     * 0x10 OTA packet ends
     */
    public static final int SENDER_OTA_OVER = 0x10;


    /**
     * 0x14 force unbind device
     */
    public static final int SENDER_FORCE_UNBIND = 0x14;


    /**
     * 0x8001
     * device reports dp data
     */
    public static final int RECEIVE_DP = 32769;


    /**
     * 0x8011 and 0x8012
     * time requests from the device
     */
    public static final int RECEIVE_TIME1_REQ = 0x8011; // 32785
    public static final int RECEIVE_TIME2_REQ = 0x8012; // 32786

    /**
     * 0x8003
     * device reports time dp
     */
    public static final int RECEIVE_TIME_DP = 0x8003; // 32771

    /**
     * Returns a readable name for logging. Codes not listed here, such as RESERVED_CODE_35, return
     * "unknown code = " plus the decimal value; for example, 0x23 gives "unknown code = 35".
     */
    public static String getCommandName(int code) {
        switch (code) {
            case SENDER_DEVICE_INFO:
                return "FUN_SENDER_DEVICE_INFO";
            case SENDER_PAIR:
                return "FUN_SENDER_PAIR";
            case SENDER_WIFI_INFO:
                return "FUN_SENDER_WIFI_INFO";
            case RECEIVE_CONFIG_RESULT:
                return "FUN_RECEIVE_CONFIG_RESULT";
            case SENDER_DPS:
                return "FUN_SENDER_DPS";
            case SENDER_DEVICE_STATUS:
                return "FUN_SENDER_DEVICE_STATUS";
            case SENDER_UNBIND:
                return "FUN_SENDER_UNBIND";
            case SENDER_FORCE_UNBIND:
                return "FUN_SENDER_FORCE_UNBIND";
            case RECEIVE_DP:
                return "FUN_RECEIVE_DP";
            case RECEIVE_TIME1_REQ:
                return "FUN_RECEIVE_TIME1_REQ";
            case RECEIVE_TIME2_REQ:
                return "FUN_RECEIVE_TIME2_REQ";
            case RECEIVE_TIME_DP:
                return "FUN_RECEIVE_TIME_DP";
            case SENDER_DEVICE_RESET:
                return "FUN_SENDER_DEVICE_RESET";
            case SENDER_OTA_START:
                return "FUN_SENDER_OTA_START";
            case SENDER_OTA_FILE:
                return "FUN_SENDER_OTA_FILE";
            case SENDER_OTA_OFFSET:
                return "FUN_SENDER_OTA_OFFSET";
            case SENDER_OTA_UPGRADE:
                return "FUN_SENDER_OTA_UPGRADE";
            case SENDER_OTA_OVER:
                return "FUN_SENDER_OTA_OVER";
            default:
                return "unknown code = " + code;
        }
    }


    /**
     * Equal to SENDER_DPS and SENDER_DEVICE_INFO, so getCommandName returns those names for them.
     * They cannot be separate switch cases because duplicate case labels do not compile.
     */
    public static final int SENDER_DPS_ALT = 0x02;   // 2
    public static final int DEVICE_INFO_ALT = 0x00;   // 0

}
