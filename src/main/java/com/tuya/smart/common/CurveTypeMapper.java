/*
 * Maps a curve type number to a display name and a one-byte code; 0x01 is the only type given a
 * name.
 */
package com.tuya.smart.common;

public class CurveTypeMapper {
    private static final int TYPE_P256 = 0x01;

    public static String getCurveName(int type) {
        String curveName = "NONE";
        switch (type) {
            case TYPE_P256:
                curveName = "FIPS P-256 ELLIPTIC CURVE";
                break;
        }
        return curveName;
    }

    public static byte getCurveCode(int type) {
        int code = 0;
        // Type 0x01 gets code 0x00 and every other type gets 0x01, so getCurveCode(1) is 0 and
        // getCurveCode(5) is 1.
        switch (type) {
            case TYPE_P256:
                code = 0x00;
                break;
            default:
                code = 0x01;
                break;
        }
        return (byte) code;
    }
}
