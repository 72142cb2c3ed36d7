/*
 * Checks whether a permission is granted to the package of the application held by TuyaSdk, and
 * logs that package name at debug level; the context is used only for its PackageManager.
 */
package com.tuya.smart.common;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.TuyaSdk;

public class PermissionUtils {
    public static boolean hasPermission(Context context, String permission){
        PackageManager pm = context.getPackageManager();
        L.d("tuya", "package:" + TuyaSdk.getApplication().getPackageName());
        // The package name comes from TuyaSdk.getApplication(), not from the passed context.
        if (pm.checkPermission(permission, TuyaSdk.getApplication().getPackageName()) == PackageManager
                .PERMISSION_GRANTED){
            return true;
        }
        return false;
    }

}
