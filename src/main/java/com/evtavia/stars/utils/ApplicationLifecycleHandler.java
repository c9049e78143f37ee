/*
 * Tracks whether the app is in the foreground, using static flags that other code can read. Every
 * resumed activity is remembered. When the system trims memory at the UI-hidden level after an
 * activity has been seen, the app is marked as in the background and a background event is logged.
 * The next resume clears both flags and logs a foreground event; the other callbacks do nothing or
 * only write debug logs.
 */
package com.evtavia.stars.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import com.evtavia.stars.ui.ConversationActivity;
import com.brivania.common.Logger;

public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {


    /**
     * Holds the last resumed activity; it stays null until the first resume, which suppresses the
     * background event before then.
     */
    private static Activity activity;
    public static boolean isInBackground = false;
    public static boolean appGoesBg = false;
    public static boolean appReconnecting = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {
        Logger.d("AppLifecycleStatus", "onTrimMemory");
        // TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI has left the screen; other trim
        // levels are ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            if(activity!= null){
                Logger.trackMixpanel(activity, "app_goes_bg", null);
                Logger.d("AppLifecycleStatus", "app went to background");
                isInBackground = true;
                appGoesBg = true;
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity resumedActivity) {
        activity = resumedActivity;
        // The foreground event fires only after a recorded background, not on every resume.
        if (isInBackground) {
            Logger.d("AppLifecycleStatus", "app went to foreground");
            Logger.trackMixpanel(resumedActivity, "app_comes_fg", null);
            isInBackground = false;
            appGoesBg = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.d("AppLifecycleStatus", "onActivityStopped");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof ConversationActivity) {
            Logger.d("AppLifecycleStatus", "onActivityDestroyed");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
