// Stand-in for com.facebook.soloader.SoLoader: the served library refuses to start outside
// Android's dex class loader, and no native library is loaded here: its init does nothing.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {

    public static void init(Context context, boolean nativeExopackage) {
    }
}
