package com.evtavia.stars.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Whether to warn the user about battery optimisation: only on the device makes listed in remote
 * config "BATTERY_OPT_MODEL" (comma separated, saved by FirebaseUtil), and only while the app is
 * still optimised.
 */
public class BatteryOptimizer {

    public static boolean canShowDialog(Activity activity) {
        String models = AppData.getString("GLOBAL_PREF", activity, "BATTERY_OPT_MODEL");
        boolean listed = false;
        for (String model : models.split(",")) {
            if (!model.trim().isEmpty() && model.trim().equalsIgnoreCase(Build.MANUFACTURER)) {
                listed = true;
                break;
            }
        }
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        return listed && !powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
    }
}
