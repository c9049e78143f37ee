/*
 * Routes app logging and analytics calls. Every level method and trace pass their arguments to
 * StarLogger. The tracking methods also turn a JSONObject of properties into a Bundle and log it
 * as a Firebase Analytics event through the application's shared instance. trackMixpanel sends to
 * Firebase only while MainApplication.isAppFg is true, and it adds vid and a stored analytics id.
 * trackMixpanelIgnoreState skips that check and adds only vid. The event methods rely on
 * MainApplication.getInstance() having been set, which happens in its onCreate.
 */
package com.brivania.common;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.brivania.slogger.StarLogger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class Logger {
    private static boolean DEBUG_MODE = false;

    /**
     * Every level method sends the tag and message to StarLogger.trace in the same way, so the
     * level chosen does not change what is recorded.
     */
    public static void e(String TAG, String log) {
        StarLogger.trace(TAG, log);
        if (Logger.DEBUG_MODE && log != null) {
            String tag = "Logger-----" + TAG;
        }
    }

    public static void d(String TAG, String log) {
        StarLogger.trace(TAG, log);
        if (Logger.DEBUG_MODE && log != null) {
            String tag = "Logger-----" + TAG;
        }
    }

    public static void i(String TAG, String log) {
        StarLogger.trace(TAG, log);
        if (Logger.DEBUG_MODE && log != null) {
            String tag = "Logger-----" + TAG;
        }
    }

    public static void w(String TAG, String log) {
        StarLogger.trace(TAG, log);
        if (Logger.DEBUG_MODE && log != null) {
            String tag = "Logger-----" + TAG;
        }
    }

    /**
     * The whole varargs array goes to StarLogger as it is, so callers can pass any mix of values,
     * such as a URL and an exception message.
     */
    public static void trace(Object... log) {
        StarLogger.trace(log);
    }

    /**
     * Masks vpasswd, vpass and vid by overwriting them in the caller's own map before tracing, so
     * the caller's map keeps the masked values afterwards. Only keys already present are replaced,
     * and a null map is ignored.
     */
    public static void param(String TAG, HashMap<String, String> param) {
        if (param == null) {
            return;
        }

        if (param.containsKey("vpasswd")) {
            param.put("vpasswd", "XXXX");
        }
        if (param.containsKey("vpass")) {
            param.put("vpass", "XXXX");
        }
        if (param.containsKey("vid")) {
            param.put("vid", "XXXX@XXXX.XXX");
        }
        StarLogger.trace(TAG, param);
        if (Logger.DEBUG_MODE) {
            param.toString();
        }
    }

    /**
     * The event goes through trackMixpanel, so nothing reaches Firebase while the app is in the
     * background. A JSONException from put is only printed, and the event is still sent with
     * whatever properties were set.
     */
    public static void logLoginCallError(String vId, String errMsg) {
        JSONObject prop = new JSONObject();
        try {
            prop.put("username", vId);
            prop.put("err_msg", errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.trackMixpanel(MainApplication.getInstance().getApplicationContext(), "login_error", prop);
    }

    /**
     * Same as logLoginCallError, but under the create_account_error event.
     */
    public static void logRegistrationCallError(String vId, String errMsg) {
        JSONObject prop = new JSONObject();
        try {
            prop.put("username", vId);
            prop.put("err_msg", errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.trackMixpanel(MainApplication.getInstance().getApplicationContext(), "create_account_error", prop);
    }

    /**
     * Traces every event to StarLogger, but forwards to Firebase only while isAppFg is true. A
     * null prop becomes an empty object. Otherwise vid and analytics_id are written into the
     * caller's object itself, replacing any keys with the same names. analytics_id is the
     * PREF_MIXPANEL_UUID preference, or empty when unset. Any exception, including the
     * RuntimeException from trackFirebaseEvent, is caught and printed.
     */
    public static void trackMixpanel(Context context, String event, JSONObject prop) {
        try {
            StarLogger.trace(event, prop);
            if (MainApplication.isAppFg) {
                d("trackMixpanel", event + " == " + MainApplication.isAppFg);
                if (prop == null) {
                    prop = new JSONObject();
                }

                try {
                    String uuid = PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_MIXPANEL_UUID", "");
                    prop.put("vid", MainApplication.getInstance().vId);
                    prop.put("analytics_id", uuid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                trackFirebaseEvent(context, event, prop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A JSONException from the conversion is rethrown unchecked, and both public callers catch it.
     */
    private static void trackFirebaseEvent(Context context, String event, JSONObject prop) {
        try {
            Bundle bundles = Logger.jsonToBundle(prop);
            MainApplication.getFirebaseAnalyticsInstance(context).logEvent(event, bundles);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies each top-level key as a string, because getString turns other values into their text.
     * For example, a status_code of 500 becomes "500" in the Bundle.
     */
    public static Bundle jsonToBundle(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> iter = jsonObject.keys();

        while (iter.hasNext()) {
            String key = iter.next();
            String value = jsonObject.getString(key);
            bundle.putString(key, value);
        }

        return bundle;
    }

    /**
     * Clears the analytics data that Firebase holds for this app instance. Failures are only
     * printed.
     */
    public static void resetMixpanel(Context context) {
        try {
            MainApplication.getFirebaseAnalyticsInstance(context).resetAnalyticsData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the event whatever isAppFg is, and adds only vid, not analytics_id. Null properties
     * become an empty object.
     */
    public static void trackMixpanelIgnoreState(Context context, String event, JSONObject prop) {
        try {
            d("trackMixpanel", event + " == " + MainApplication.isAppFg);
            StarLogger.trace(event, prop);
            if (prop == null) {
                prop = new JSONObject();
            }

            try {
                prop.put("vid", MainApplication.getInstance().vId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            trackFirebaseEvent(context, event, prop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logMediaUploadError(String localFilePath, long length, String requestUrl, String errMsg) {
    }

    public static void logMediaDownloadError(String mediaId, String thumb, String typeOfFile, String errMsg) {
    }
}
