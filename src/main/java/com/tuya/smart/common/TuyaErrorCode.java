/*
 * Holds the integer codes used to report BLE and Wi-Fi configuration, connection and OTA events,
 * plus three lookups over them. getErrorName turns a code into its constant's name,
 * getErrorMessage adds a hint to that name for two codes, and getSubCode maps a code to a short
 * numeric string. Success and progress events share one number space with errors, grouped by
 * hundreds: 1xx configuration, 2xx connection, 3xx BLE data and OTA, and 4xx Wi-Fi configuration.
 */
package com.tuya.smart.common;

public class TuyaErrorCode {
    /**
     * The only code outside the hundreds groups; getSubCode files it with
     * CONFIG_SERVER_REGISTER_ERROR under "111".
     */
    public final static int DESTROY_CALLED = 0x01;
    // 获取设备信息错误
    public final static int CONFIG_DEVICE_INFO_GET_ERROR = 101;
    // 获取设备信息成功
    public final static int CONFIG_DEVICE_INFO_GET_SUCCESS = 102;
    // 注册错误
    public final static int CONFIG_SERVER_REGISTER_ERROR = 103;
    // 注册成功
    public final static int CONFIG_SERVER_REGISTER_SUCCESS = 104;
    // 设备激活错误
    public final static int CONFIG_SERVER_ACTIVE_ERROR = 105;
    // 设备激活成功
    public final static int CONFIG_SERVER_ACTIVE_SUCCESS = 106;
    // 配网错误
    public final static int CONFIG_DEVICE_PAIR_ERROR = 107;
    // 授权码错误
    public final static int CONFIG_ERROR_AUTH_KEY = 110;
    // 配网成功
    public final static int CONFIG_DEVICE_PAIR_SUCCESS = 108;
    // 配网超时
    public final static int CONFIG_TIME_OUT = 111;
    // 解配对成功
    public final static int CONFIG_UNBIND_SUCCESS = 112;
    // 取消配网
    public final static int CONFIG_CANCEL = 113;
    // 服务器已绑定
    public final static int CONFIG_SERVER_ALREADY_BIND = 114;
    // 密码重置错误
    public final static int CONFIG_DEVICE_RESET_PWD_ERROR = 115;
    // 获取设备详情错误
    public final static int CONFIG_SERVER_DEVICE_DETAIL_ERROR = 116;
    // 可以配网
    public final static int CONFIG_READY_FOR_PAIR = 117;
    // 设备未发现
    public final static int CONFIG_DEVICE_NOT_FOUND = 120;
    // 获取设备信息超时
    public final static int CONFIG_DEVICE_INFO_TIMEOUT = 121;

    // 连接错误
    public final static int CONNECT_ERROR_STAT = 200;
    // 发现服务错误
    public final static int CONNECT_ERROR_DISCOVER_SERVICE = 201;
    // 发现服务
    public final static int CONNECT_DISCOVER_SERVICE = 202;
    // 通知错误
    public final static int CONNECT_ERROR_NOTIFY = 203;
    // 通知1
    public final static int CONNECT_NOTIFY_ONE = 204;
    // 通知2
    public final static int CONNECT_NOTIFY_TWO = 205;
    // 直连失败
    public final static int CONNECT_DIRECTLY_ERROR = 206;
    // 配网失败，已断开，未连接
    public final static int CONNECT_PAIR_NO_CONNECT_ERROR = 209;
    // 断开连接
    public final static int CONNECT_TAKE_DISCONNECT = 207;
    // 自动断开连接
    public final static int CONNECT_AUTO_DISCONNECT = 208;

    // 蓝牙数据点更新
    public final static int BZS_DPS_UPDATE = 300;
    // 蓝牙OTA升级启动
    public final static int BZS_OTA_START = 301;
    // 文件已经准备就绪
    public final static int BZS_OTA_FILE_READY = 302;
    // 文件错误
    public final static int BZS_OTA_FILE_FAIL = 303;
    // 升级失败的情况
    public final static int BZS_OTA_UPGRADE_FAIL = 304;
    // 升级成功
    public final static int BZS_OTA_UPGRADE_SUCCESS = 305;
    // 升级进度更新
    public final static int BZS_OTA_UPGRADE_PERCENT = 306;
    // 升级超时
    public final static int BZS_OTA_TIMEOUT = 307;

    // 错误的配网参数
    public final static int WIFI_PARAM_ERROR = 400;
    // wifi配网信息下发成功
    public final static int WIFI_CONFIG_INFO_SENDER_SUCCESS = 401;
    // wifi配网信息下发失败
    public final static int WIFI_CONFIG_INFO_SENDER_FAIL = 402;
    // wifi配网结果检测
    public final static int WIFI_CONFIG_CHECK_RESULT = 403;
    // wifi配网结果检测成功
    public final static int WIFI_CONFIG_CHECK_RESULT_SUCCESS = 405;
    // wifi配网checkToken 过期
    public final static int WIFI_CONFIG_CHECK_TOKEN_EXPIRE = 406;
    // wifi配网连接成功
    public final static int WIFI_CONFIG_CONNECT_SUCCESS = 407;

    /**
     * These six have no case in getErrorName, so their name comes out as "unknown 409" and so on;
     * getSubCode maps them in order to "1" through "6".
     */
    public static final int ERROR_CODE_409 = 409;
    public static final int ERROR_CODE_410 = 410;
    public static final int ERROR_CODE_411 = 411;
    public static final int ERROR_CODE_412 = 412;
    public static final int ERROR_CODE_413 = 413;
    public static final int ERROR_CODE_414 = 414;

    /**
     * Sub-code strings whose numbers do not follow the event codes: for example,
     * CONFIG_DEVICE_NOT_FOUND (120) maps to "110" and CONFIG_DEVICE_INFO_TIMEOUT (121) maps to
     * "120".
     */
    private final static String SUB_CODE_100 = "100";
    private final static String SUB_CODE_101 = "101";
    private final static String SUB_CODE_102 = "102";
    private final static String SUB_CODE_103 = "103";
    private final static String SUB_CODE_104 = "104";
    private final static String SUB_CODE_105 = "105";
    private final static String SUB_CODE_106 = "106";
    private final static String SUB_CODE_107 = "107";
    private final static String SUB_CODE_108 = "108";
    private final static String SUB_CODE_109 = "109";
    private final static String SUB_CODE_110 = "110";
    private final static String SUB_CODE_111 = "111";
    private final static String SUB_CODE_112 = "112";
    private final static String SUB_CODE_113 = "113";
    private final static String SUB_CODE_114 = "114";
    private final static String SUB_CODE_115 = "115";
    private final static String SUB_CODE_116 = "116";
    private final static String SUB_CODE_117 = "117";
    private final static String SUB_CODE_118 = "118";
    private final static String SUB_CODE_119 = "119";
    private final static String SUB_CODE_120 = "120";

    /**
     * Single-digit sub-codes, returned only for ERROR_CODE_409 through ERROR_CODE_414.
     */
    private final static String SUB_CODE_1 = "1";
    private final static String SUB_CODE_2 = "2";
    private final static String SUB_CODE_3 = "3";
    private final static String SUB_CODE_4 = "4";
    private final static String SUB_CODE_5 = "5";
    private final static String SUB_CODE_6 = "6";

    /**
     * Each case returns its constant's name as text. Case labels must be distinct constants, so a
     * new code whose value collides with an existing one will not compile here.
     */
    public static String getErrorName(int code) {
        switch (code) {
            case DESTROY_CALLED:
                return "DESTROY_CALLED";
            case CONFIG_DEVICE_INFO_GET_ERROR:
                return "CONFIG_DEVICE_INFO_GET_ERROR";
            case CONFIG_DEVICE_INFO_GET_SUCCESS:
                return "CONFIG_DEVICE_INFO_GET_SUCCESS";
            case CONFIG_SERVER_REGISTER_ERROR:
                return "CONFIG_SERVER_REGISTER_ERROR";
            case CONFIG_SERVER_REGISTER_SUCCESS:
                return "CONFIG_SERVER_REGISTER_SUCCESS";
            case CONFIG_SERVER_ACTIVE_ERROR:
                return "CONFIG_SERVER_ACTIVE_ERROR";
            case CONFIG_SERVER_ACTIVE_SUCCESS:
                return "CONFIG_SERVER_ACTIVE_SUCCESS";
            case CONFIG_DEVICE_PAIR_ERROR:
                return "CONFIG_DEVICE_PAIR_ERROR";
            case CONFIG_DEVICE_PAIR_SUCCESS:
                return "CONFIG_DEVICE_PAIR_SUCCESS";
            case CONFIG_ERROR_AUTH_KEY:
                return "CONFIG_ERROR_AUTH_KEY";
            case CONFIG_TIME_OUT:
                return "CONFIG_TIME_OUT";
            case CONFIG_UNBIND_SUCCESS:
                return "CONFIG_UNBIND_SUCCESS";
            case CONFIG_CANCEL:
                return "CONFIG_CANCEL";
            case CONFIG_SERVER_ALREADY_BIND:
                return "CONFIG_SERVER_ALREADY_BIND";
            case CONFIG_DEVICE_RESET_PWD_ERROR:
                return "CONFIG_DEVICE_RESET_PWD_ERROR";
            case CONFIG_SERVER_DEVICE_DETAIL_ERROR:
                return "CONFIG_SERVER_DEVICE_DETAIL_ERROR";
            case CONFIG_READY_FOR_PAIR:
                return "CONFIG_READY_FOR_PAIR";
            case CONFIG_DEVICE_INFO_TIMEOUT:
                return "CONFIG_DEVICE_INFO_TIMEOUT";
            case CONFIG_DEVICE_NOT_FOUND:
                return "CONFIG_DEVICE_NOT_FOUND";

            case CONNECT_ERROR_STAT:
                return "CONNECT_ERROR_STAT";
            case CONNECT_ERROR_DISCOVER_SERVICE:
                return "CONNECT_ERROR_DISCOVER_SERVICE";
            case CONNECT_DISCOVER_SERVICE:
                return "CONNECT_DISCOVER_SERVICE";
            case CONNECT_ERROR_NOTIFY:
                return "CONNECT_ERROR_NOTIFY";
            case CONNECT_NOTIFY_ONE:
                return "CONNECT_NOTIFY_ONE";
            case CONNECT_NOTIFY_TWO:
                return "CONNECT_NOTIFY_TWO";
            case CONNECT_DIRECTLY_ERROR:
                return "CONNECT_DIRECTLY_ERROR";
            case CONNECT_TAKE_DISCONNECT:
                return "CONNECT_TAKE_DISCONNECT";
            case CONNECT_AUTO_DISCONNECT:
                return "CONNECT_AUTO_DISCONNECT";
            // 209 has a name here even though getSubCode has no sub-code for it.
            case CONNECT_PAIR_NO_CONNECT_ERROR:
                return "CONNECT_PAIR_NO_CONNECT_ERROR";

            case BZS_DPS_UPDATE:
                return "BZS_DPS_UPDATE";
            case BZS_OTA_START:
                return "BZS_OTA_START";
            case BZS_OTA_FILE_READY:
                return "BZS_OTA_FILE_READY";
            case BZS_OTA_FILE_FAIL:
                return "BZS_OTA_FILE_FAIL";
            case BZS_OTA_UPGRADE_FAIL:
                return "BZS_OTA_UPGRADE_FAIL";
            case BZS_OTA_UPGRADE_SUCCESS:
                return "BZS_OTA_UPGRADE_SUCCESS";
            case BZS_OTA_UPGRADE_PERCENT:
                return "BZS_OTA_UPGRADE_PERCENT";
            case BZS_OTA_TIMEOUT:
                return "BZS_OTA_TIMEOUT";
            case WIFI_PARAM_ERROR:
                return "WIFI_PARAM_ERROR";
            case WIFI_CONFIG_INFO_SENDER_SUCCESS:
                return "WIFI_CONFIG_INFO_SENDER_SUCCESS";
            case WIFI_CONFIG_INFO_SENDER_FAIL:
                return "WIFI_CONFIG_INFO_SENDER_FAIL";
            case WIFI_CONFIG_CHECK_RESULT:
                return "WIFI_CONFIG_CHECK_RESULT";
            case WIFI_CONFIG_CHECK_RESULT_SUCCESS:
                return "WIFI_CONFIG_CHECK_RESULT_SUCCESS";
            case WIFI_CONFIG_CHECK_TOKEN_EXPIRE:
                return "WIFI_CONFIG_CHECK_TOKEN_EXPIRE";
            case WIFI_CONFIG_CONNECT_SUCCESS:
                return "WIFI_CONFIG_CONNECT_SUCCESS";
        }
        // Codes not listed, such as 404, 409 to 414 or any negative value, fall through to
        // "unknown " plus the number, for example "unknown 404".
        return "unknown " + code;
    }

    /**
     * Always starts from getErrorName's text, so an unknown code gives "unknown " plus the code
     * with no extra hint.
     */
    public static String getErrorMessage(int errorCode) {
        String errorName = getErrorName(errorCode);
        // Only these two codes get extra wording; for example, 208 gives "CONNECT_AUTO_DISCONNECT
        // auto disconnect".
        switch (errorCode) {
            case CONFIG_DEVICE_NOT_FOUND:
                return errorName + " you need request scan before config,or uuid is wrong";
            case CONNECT_AUTO_DISCONNECT:
                return errorName + " auto disconnect";
        }
        return errorName;
    }

    /**
     * Success and progress events such as 102, 104, 108, 117 and 300 have no sub-code and reach
     * the final return. Several errors share one sub-code, so a sub-code cannot be traced back to
     * a single event code.
     */
    public static String getSubCode(int code) {
        switch (code) {
            // Grouped labels share one result: both 0x01 and 103 yield "111".
            case DESTROY_CALLED:
            case CONFIG_SERVER_REGISTER_ERROR:
                return SUB_CODE_111;

            case CONFIG_DEVICE_INFO_GET_ERROR:
                return SUB_CODE_104;

            case CONFIG_DEVICE_INFO_TIMEOUT:
                return SUB_CODE_120;

            case CONFIG_SERVER_ACTIVE_ERROR:
                return SUB_CODE_112;
            case CONFIG_DEVICE_PAIR_ERROR:
            // Pairing failure and password-reset failure are not told apart here; both give "105".
            case CONFIG_DEVICE_RESET_PWD_ERROR:
                return SUB_CODE_105;
            case CONFIG_CANCEL:
                return SUB_CODE_100;
            case CONFIG_ERROR_AUTH_KEY:
                return SUB_CODE_109;
            case CONFIG_TIME_OUT:
                return SUB_CODE_106;
            case CONFIG_SERVER_ALREADY_BIND:
                return SUB_CODE_113;
            case CONFIG_SERVER_DEVICE_DETAIL_ERROR:
                return SUB_CODE_115;
            case CONFIG_DEVICE_NOT_FOUND:
                return SUB_CODE_110;

            // Disconnects split: a taken disconnect gives "114", while an automatic disconnect
            // shares "101" with the connection error 200.
            case CONNECT_TAKE_DISCONNECT:
                return SUB_CODE_114;
            case CONNECT_AUTO_DISCONNECT:
            case CONNECT_ERROR_STAT:
                return SUB_CODE_101;

            case CONNECT_ERROR_DISCOVER_SERVICE:
                return SUB_CODE_102;

            case CONNECT_ERROR_NOTIFY:
                return SUB_CODE_103;

            // Among the OTA events, only timeout and upgrade failure have sub-codes; 301 to 303,
            // 305 and 306 do not.
            case BZS_OTA_TIMEOUT:
                return SUB_CODE_118;
            case BZS_OTA_UPGRADE_FAIL:
                return SUB_CODE_117;

            // Of the Wi-Fi codes, 400, 402 and 406 are mapped; 401, 403, 405 and 407 are not.
            case WIFI_PARAM_ERROR:
                return SUB_CODE_119;

            case WIFI_CONFIG_INFO_SENDER_FAIL:
                return SUB_CODE_107;

            case WIFI_CONFIG_CHECK_TOKEN_EXPIRE:
                return SUB_CODE_108;

            case ERROR_CODE_409:
                return SUB_CODE_1;
            case ERROR_CODE_410:
                return SUB_CODE_2;
            case ERROR_CODE_411:
                return SUB_CODE_3;
            case ERROR_CODE_412:
                return SUB_CODE_4;
            case ERROR_CODE_413:
                return SUB_CODE_5;
            case ERROR_CODE_414:
                return SUB_CODE_6;


        }
        // Unmapped codes give a bracketed text, for example "unknown[209]" for
        // CONNECT_PAIR_NO_CONNECT_ERROR, unlike the space-separated form getErrorName uses.
        return "unknown[" + code + "]";
    }

}
