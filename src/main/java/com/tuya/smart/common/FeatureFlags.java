/*
 * Tests single bits of a feature mask, flag1 at 0x01 through flag8 at 0x08; for example 0x05 sets
 * flag1 and flag4 only.
 */
package com.tuya.smart.common;

public class FeatureFlags {
    public static boolean isFlag1Set(int features) {
        return (features & 0x01) > 0;
    }

    public static boolean isFlag2Set(int features) {
        return (features & 0x02) > 0;
    }

    public static boolean isFlag4Set(int features) {
        return (features & 0x04) > 0;
    }

    public static boolean isFlag8Set(int features) {
        return (features & 0x08) > 0;
    }
}
