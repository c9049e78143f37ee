/*
 * Application subclass that keeps process-wide state in static fields: server addresses, feature
 * flags, the current user id and the foreground flag. It also owns the FirebaseAnalytics instance.
 * onCreate stores the instance for getInstance, creates the analytics object and registers app and
 * device details as default parameters for events. Logger reads isAppFg, vId and the analytics
 * instance from here. Until onCreate runs, getInstance returns null.
 */
package com.brivania.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MainApplication extends Application {
    /**
     * Shared with Logger through getFirebaseAnalyticsInstance. It is set in onCreate, or lazily if
     * requested before then.
     */
    private static FirebaseAnalytics firebaseAnalytics;
    public static String HTTP_DOMAIN = "";
    public static String XMPP_SERVER = "";
    public static boolean isReadReceiptEnabled = false;
    public static boolean isWebSocketEnabled;
    /**
     * Starts false and is set through setAppState. Logger.trackMixpanel drops Firebase events
     * while it is false.
     */
    public static boolean isAppFg;
    /**
     * Sent as the vid property on every analytics event that Logger builds.
     */
    public static String vId = "newUser@Registration";
    public static String vPass = "newpass";

    public static MainApplication mInstance;

    public static synchronized MainApplication getInstance() {
        return mInstance;
    }

    public static void setAppState(boolean state) {
        isAppFg = state;
    }

    /**
     * Falls back to creating the instance from the given context when it is requested before
     * onCreate has run.
     */
    public static FirebaseAnalytics getFirebaseAnalyticsInstance(Context context) {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }

        return firebaseAnalytics;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before other app code runs. This matters only on
        // devices without native multidex support.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code reached from onCreate can already use getInstance.
        mInstance = this;
        firebaseAnalytics = FirebaseAnalytics.getInstance(getBaseContext());
        updateDefaultValues();
    }

    /**
     * Firebase attaches default event parameters to every event logged afterwards. Each event
     * therefore carries the app version and release, the device maker, brand and model, and the
     * SDK level. If the package lookup fails, no defaults are set.
     */
    private void updateDefaultValues() {
        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String appVersion = pInfo.versionName;
            Integer appRelease = pInfo.versionCode;

            String devicename = Build.MANUFACTURER;
            String devicemodel = Build.MODEL;
            String brandname = Build.BRAND;

            Bundle default_param = new Bundle();
            default_param.putInt("AppRelease", appRelease);
            default_param.putString("AppVersion", appVersion);
            default_param.putString("Manufacturer", devicename);
            default_param.putString("Brand", brandname);
            default_param.putString("Model", devicemodel);
            default_param.putInt("OSVersion", Build.VERSION.SDK_INT);
            firebaseAnalytics.setDefaultEventParameters(default_param);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
