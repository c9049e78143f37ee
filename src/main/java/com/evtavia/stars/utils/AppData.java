/*
 * Wraps Android SharedPreferences in static getters and setters that use the file named pref
 * unless a method takes a preference name. Every write uses apply, so the new value is visible in
 * memory at once and reaches disk in the background. Missing keys read as an empty string, zero or
 * false unless a default is passed. The named accessors near the end pair a fixed key with its own
 * default, such as 80 for the TLS port or 1440 for the minimum fetch interval, so callers get a
 * value before anything is saved.
 */
package com.evtavia.stars.utils;

import android.content.Context;

public class AppData {

    /**
     * Routes to the pref file through the overload that takes a preference name.
     */
    public static void save(Context context, String key, String value) {
        save("pref", context, key, value);
    }
    /**
     * A null value removes the key, as SharedPreferences treats putString with null as a remove.
     */
    public static void save(String prefKey, Context context, String key, String value) {
        context.getSharedPreferences(prefKey, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void save(Context context, String key, int value) {
        context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static void save(Context context, String key, long value) {
        context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    public static void save(String prefKey, Context context, String key, boolean value) {
        context.getSharedPreferences(prefKey, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static void save(Context context, String key, boolean value) {
        save("pref", context, key, value);
    }

    /**
     * An absent key reads as an empty string, not null.
     */
    public static String getString(String pref, Context context, String key) {
        return context.getSharedPreferences(pref, Context.MODE_PRIVATE).getString(key, "");
    }
    /**
     * Unlike the two-argument form, this lets the caller choose the fallback.
     */
    public static String getString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences("pref", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static String getString(Context context, String key) {
        return getString("pref", context, key);
    }

    /**
     * Reading a key that was saved with another type throws ClassCastException from
     * SharedPreferences.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        return context.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt(key, defaultValue);
    }
    /**
     * An absent key reads as 0.
     */
    public static int getInt(String pref, Context context, String key) {
        return context.getSharedPreferences(pref, Context.MODE_PRIVATE).getInt(key, 0);
    }
    public static long getLong(Context context, String key) {
        return context.getSharedPreferences("pref", Context.MODE_PRIVATE).getLong(key, 0L);
    }
    public static long getLong(Context context, String key, long defaultValue) {
        return context.getSharedPreferences("pref", Context.MODE_PRIVATE).getLong(key, defaultValue);
    }
    public static int getInt(Context context, String key) {
        return getInt("pref", context, key);
    }
    public static boolean getBoolean(String pref, Context context, String key) {
        return context.getSharedPreferences(pref, Context.MODE_PRIVATE).getBoolean(key, false);
    }
    public static boolean getBoolean(Context context, String key) {
        return getBoolean("pref", context, key);
    }

    /**
     * Clears only the pref file; files written under other names through the prefKey overloads are
     * left alone.
     */
    public static void clearAll(Context context) {
        context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Returns default when no type has been saved.
     */
    public static String getConnectionType(Context context) {
        return getString(context, "CONNECTION_TYPE", "default");
    }
    public static void setConnectionType(Context context, String type) {
        save(context, "CONNECTION_TYPE", type);
    }

    /**
     * The TLS and clear ports both default to 80, and the SSL port defaults to 443.
     */
    public static int getTlsServerPort(Context context) {
        return getInt(context, "TLS_SERVER_PORT", 80);
    }
    public static void setTlsServerPort(Context context, int port) {
        save(context, "TLS_SERVER_PORT", port);
    }

    public static int getSslServerPort(Context context) {
        return getInt(context, "SSL_SERVER_PORT", 443);
    }
    public static void setSslServerPort(Context context, int port) {
        save (context, "SSL_SERVER_PORT", port);
    }

    public static int getClearServerPort(Context context) {
        return getInt(context, "CLEAR_SERVER_PORT", 80);
    }
    public static void setClearServerPort(Context context, int port) {
        save(context, "CLEAR_SERVER_PORT", port);
    }

    /**
     * The default host is used until a value is saved.
     */
    public static String getXmppServerUrl2(Context context) {
        return getString(context, "XMPP_SERVER_URL_2", "msg3.messenger.example");
    }
    public static void setXmppServerUrl2(Context context, String url) {
        save(context, "XMPP_SERVER_URL_2", url);
    }

    /**
     * The timeout defaults to 8 and the retry count to 5 until values are saved.
     */
    public static int getConnectionTimeout(Context context) {
        return getInt(context, "CONNECTION_TIMEOUT", 8);
    }
    public static void setConnectionTimeout(Context context, int timeout) {
        save(context, "CONNECTION_TIMEOUT", timeout);
    }

    public static int getRetryCount(Context context) {
        return getInt(context, "RETRY_COUNT", 5);
    }
    public static void setRetryCount(Context context, int count) {
        save(context, "RETRY_COUNT", count);
    }

    public static int getMinFetchInterval(Context context) {
        return getInt(context, "MIN_FETCH_INTERVAL", 1440);
    }

    public static void setMinFetchInterval(Context context, int interval) {
        save(context, "MIN_FETCH_INTERVAL", interval);
    }

    public static String getWsUrl(Context context) {
        return getString(context, "WSS_URL", "wss://msg3.messenger.example:443/ws");
    }

    public static void setWsUrl(Context context, String url) {
        save(context, "WSS_URL", url);
    }

    /**
     * Reads 0 until a timestamp has been saved.
     */
    public static long getLastFbFetch(Context context) {
        return getLong(context, "LAST_FB_FETCH", 0L);
    }
    public static void setLastFbFetch(Context context, long timestamp) {
        save(context, "LAST_FB_FETCH", timestamp);
    }

    /**
     * Both this flag and the websocket flag read false until they are saved as true.
     */
    public static boolean isReadReceiptEnabled(Context context) {
        return getBoolean(context, "ENABLE_READ_RECEIPTS");
    }

    public static void setEnableReadReceipts(Context context, boolean enable) {
        save(context, "ENABLE_READ_RECEIPTS", enable);
    }

    public static boolean isWebsocketEnabled(Context context) {
        return getBoolean(context, "ENABLE_WEBSOCKET");
    }

    public static void setUseWebsocket(Context context, boolean use) {
        save(context, "ENABLE_WEBSOCKET", use);
    }

    /**
     * Returns an empty string when no dashboard URL has been saved, since the two-argument
     * getString has no other default.
     */
    public static String getParentDashboardUrl(Context context) {
        return getString(context, "PARENT_DASHBOARD_URL");
    }

    public static void setParentDashboardUrl(Context context, String url) {
        save(context, "PARENT_DASHBOARD_URL", url);
    }
}
