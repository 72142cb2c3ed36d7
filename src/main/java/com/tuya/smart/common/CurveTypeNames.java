/*
 * Maps a short curve type to a display name: 0x01 gives the P-256 name and any other value gives
 * "Unknown".
 */
package com.tuya.smart.common;

public class CurveTypeNames {
    private static final short TYPE_UNKNOWN = 0x00;
    private static final short TYPE_P256 = 0x01;

    public static String getCurveName(short type) {
        String curveName = "Unknown";
        switch (type) {
            case TYPE_P256:
                curveName = "FIPS P-256 Elliptic Curve";
                break;
        }
        return curveName;
    }
}
