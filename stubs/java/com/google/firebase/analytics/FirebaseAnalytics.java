// Stand-in for Firebase Analytics, which no registry here serves: only the members the app calls.
// Nothing is sent anywhere; each call is written to logcat under the tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final Bundle defaultParameters = new Bundle();
    private String userId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Logs the event with the default parameters merged under its own parameters. */
    public synchronized void logEvent(String name, Bundle params) {
        Bundle event = new Bundle(defaultParameters);
        if (params != null) {
            event.putAll(params);
        }
        Log.i(TAG, "logEvent " + name + " " + describe(event) + " userId=" + userId);
    }

    public synchronized void setDefaultEventParameters(Bundle parameters) {
        // Unlike Firebase, which adds these to the existing defaults and keeps them across app
        // runs, this stub replaces them all and keeps them only in memory.
        defaultParameters.clear();
        if (parameters != null) {
            defaultParameters.putAll(parameters);
        }
        Log.i(TAG, "setDefaultEventParameters " + describe(defaultParameters));
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "setUserId " + id);
    }

    public synchronized void setUserProperty(String name, String value) {
        // Only logged and not kept, unlike Firebase, which stores the property for the user.
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    public synchronized void resetAnalyticsData() {
        userId = null;
        Log.i(TAG, "resetAnalyticsData");
    }

    @SuppressWarnings("deprecation")
    private static String describe(Bundle bundle) {
        List<String> keys = new ArrayList<>(bundle.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder("{");
        for (String key : keys) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(key).append('=').append(bundle.get(key));
        }
        return sb.append('}').toString();
    }
}
