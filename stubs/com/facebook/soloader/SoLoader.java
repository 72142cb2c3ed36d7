// Stand-in for com.facebook.soloader.SoLoader: the served library refuses to start outside
// Android's dex class loader, and no native library is loaded here. It only records the init.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {

    private static boolean initialized;

    public static void init(Context context, boolean nativeExopackage) {
        initialized = true;
    }
}
