package com.tuya.sdk.res.moduleresource;

public final class R {
    public static final class string {
        public static final int tuya_sdk_common_lang = 0x7f05000b;
    }
}
