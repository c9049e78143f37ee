/*
 * Reads the app's version name from the package manager, and returns "unknown" when there is no
 * context or no package info. getSefliUri always returns null.
 */
package com.evtavia.stars.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class PhoneHelper {

    public static String getVersionName(Context context) {
        PackageManager manager = null;
        if (context == null) {
            manager = null;
        } else {
            manager = context.getPackageManager();
        }
        String packageName = null;
        // manager and packageName are null together only when context is null, so the return below
        // also keeps a null manager from being used.
        if (context == null) {
            packageName = null;
        } else {
            packageName = context.getPackageName();
        }
        if (packageName == null) {
            return "unknown";
        }
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
        if (info == null) {
            return "unknown";
        } else {
            return info.versionName;
        }
    }

    public static Uri getSefliUri(Context context){
        Uri fileUri= null;
        return fileUri;
    }


}
