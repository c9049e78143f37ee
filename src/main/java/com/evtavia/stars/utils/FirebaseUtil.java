/*
 * Loads app settings from Firebase Remote Config, or from an HTTP config endpoint when Play
 * Services is missing or the client type is not android, and stores them through AppData before
 * starting the app with StarsApplication.init(). getProtocolTypeIfRequired skips the load until
 * enough minutes have passed since the last stored fetch time; both load paths update that time
 * and the interval itself. Each Remote Config path applies a zero minimum fetch interval, sets XML
 * defaults, fetches, then activates before reading values. Results arrive through Task listeners
 * or the main thread, so Callback.onSuccess fires asynchronously, and in the protocol paths it
 * fires even when loading failed.
 */
package com.evtavia.stars.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.JsonObject;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.ui.XmppActivity;
import com.brivania.common.Logger;
import com.brivania.common.MainApplication;
import com.brivania.networking.caller.OkHttpSync;
import com.brivania.networking.constant.AppUrl;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Stateless helper: every method is static, and the shared state lives in the FirebaseRemoteConfig
 * singleton and in AppData preferences.
 */
public class FirebaseUtil {


    /**
     * Reads the server-down flag on every call, because the zero fetch interval lets each fetch
     * reach the server. Nothing runs if the fetch fails, and the caller's callBack is never
     * invoked by this method.
     */
    public static void isServerDownorUpdate(XmppActivity activity, UpdateAvailableCallBack callBack) {
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        // Zero lets fetch() go to the server on each call instead of serving a cached result.
        configSettings.setMinimumFetchIntervalInSeconds(0L);

        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings.build());

        // Defaults from the XML resource are what the getters return for keys the server does not
        // supply.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        mFirebaseRemoteConfig.fetch(0).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // The values are read once the fetched ones are activated.
                    mFirebaseRemoteConfig.activate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> activated) {
                            // Values are read whatever the Boolean from activate() reports, so
                            // unchanged values are read too.
                            String BATTERY_OPT_MODEL = mFirebaseRemoteConfig.getString("BATTERY_OPT_MODEL");
                            boolean IS_SERVER_DOWN = mFirebaseRemoteConfig.getBoolean("IS_SERVER_DOWN");
                            String SERVER_DOWN_MSG = mFirebaseRemoteConfig.getString("SERVER_DOWN_MSG");
                            // Stored in the "GLOBAL_PREF" store, unlike the logger keys below,
                            // which use the shorter save overload.
                            AppData.save("GLOBAL_PREF",activity, "BATTERY_OPT_MODEL",BATTERY_OPT_MODEL);

                            // The alert is shown only when the flag is true; dismissing it runs an
                            // empty callback and changes no state.
                            if(IS_SERVER_DOWN){
                                activity.showDefaultAlert(activity, SERVER_DOWN_MSG, false, new DialogCallBack() {
                                    @Override
                                    public void onDismiss() {

                                    }
                                });
                            }
                        }
                    });

                }
            }
        });


    }


    /**
     * Returns true once more whole minutes have passed since the last stored fetch than the stored
     * interval allows. Example: last fetch 90 minutes ago with an interval of 60 gives 90 > 60, so
     * true; exactly 60 minutes gives false, because the test is strict.
     */
    private static boolean isSessionExpired(Context context) {
        long lastFetchTimeStamp = AppData.getLastFbFetch(context);
        int minFetchInterval = AppData.getMinFetchInterval(context);

        // A zero or negative stored interval falls back to 1440 minutes.
        if (minFetchInterval <= 0)
            minFetchInterval = 24 * 60; // 1 day

        // Millisecond difference divided by 60000 gives whole minutes, truncated toward zero
        // before the int cast.
        int timeDiff = (int) ((System.currentTimeMillis() - lastFetchTimeStamp) / (60 * 1000));
        if (timeDiff > minFetchInterval)
            return true;
        else
            return false;

    }

    /**
     * When the session has not expired, nothing is fetched and the callback is not invoked, so
     * callers must not wait on it in that case.
     */
    public static void getProtocolTypeIfRequired(Context context, Callback callback) {

        if (isSessionExpired(context)) {
            Logger.d("FirebaseConfig", "fetching value when app coming fb");
            getProtocolType(context, callback);
        } else {
            Logger.d("FirebaseConfig", "no need to fetch value when app coming fb");
        }

    }

    /**
     * Any result other than SUCCESS, including a service that only needs updating, counts as
     * unavailable here.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int result = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Loads connection settings: Remote Config when Play Services is usable and the client type
     * equals "android" ignoring case, otherwise the HTTP config API. In both branches
     * StarsApplication.init() and then callback.onSuccess() run once the load ends, whether it
     * succeeded or not.
     */
    public static void getProtocolType(Context activity, Callback callback) {

        if (isGooglePlayServicesAvailable(activity) && XmppActivity.getClientType().equalsIgnoreCase("android")) {

            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
            configSettings.setMinimumFetchIntervalInSeconds(0L);

            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings.build());

            mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            mFirebaseRemoteConfig.fetch(0).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {


                    // activate() runs even when the fetch task failed, so a failed fetch can still
                    // activate earlier fetched values or leave the defaults in place.
                    mFirebaseRemoteConfig.activate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            // Values are stored only when activation succeeds; otherwise the
                            // stored settings and last fetch time stay as they were.
                            if (task.isSuccessful()) {

                                // Stamped before the values are stored, so isSessionExpired treats
                                // this as a fresh fetch from now on.
                                AppData.setLastFbFetch(activity, System.currentTimeMillis());


                                // Read Protocol Type
                                String CONNECTION_TYPE = mFirebaseRemoteConfig.getString("CONNECTION_TYPE");

                                // Read WebSocket Port
                                String WEBSOCKET_PORT = mFirebaseRemoteConfig.getString("WEBSOCKET_PORT");

                                // Read WSS Url for WSS secure
                                String WSS_URL = mFirebaseRemoteConfig.getString("WSS_URL");

                                // Read Connection Server Url 2
                                String XMPP_SERVER_URL_2 = mFirebaseRemoteConfig.getString("XMPP_SERVER_URL_2");

                                // Read TLS Port
                                int TLS_SERVER_PORT_NEW = (int) mFirebaseRemoteConfig.getLong("TLS_SERVER_PORT_NEW");

                                // Read SSL Port
                                int SSL_SERVER_PORT_NEW = (int) mFirebaseRemoteConfig.getLong("SSL_SERVER_PORT_NEW");

                                // Read Clear Port
                                int CLEAR_SERVER_PORT_NEW = (int) mFirebaseRemoteConfig.getLong("CLEAR_SERVER_PORT_NEW");

                                // Read Current Connection Time Out
                                int CONNECTION_TIMEOUT = (int) mFirebaseRemoteConfig.getLong("CONNECTION_TIMEOUT");

                                // Read Retry Count
                                int RETRY_COUNT = (int) mFirebaseRemoteConfig.getLong("RETRY_COUNT");


                                // Minutes between fetches, read back by isSessionExpired, where
                                // zero or less means one day.
                                int MIN_FETCH_INTERVAL_MINUTES = (int) mFirebaseRemoteConfig.getLong("MIN_FETCH_INTERVAL_MINUTES");

                                boolean ENABLE_READ_RECEIPTS = mFirebaseRemoteConfig.getBoolean("ENABLE_READ_RECEIPTS");

                                // Remote Config keys carry a _V2 suffix here, while the tracking
                                // event below reports the dashboard URL under the plain key name.
                                boolean ANDROID_USE_WEBSOCKET = mFirebaseRemoteConfig.getBoolean("ANDROID_USE_WEBSOCKET_V2");

                                String PARENT_DASHBOARD_URL = mFirebaseRemoteConfig.getString("PARENT_DASHBOARD_URL_V2");

                                // Remote Config longs are cast to int, so values outside the int
                                // range wrap around.
                                AppData.setClearServerPort(activity, CLEAR_SERVER_PORT_NEW);
                                AppData.setSslServerPort(activity, SSL_SERVER_PORT_NEW);
                                AppData.setTlsServerPort(activity, TLS_SERVER_PORT_NEW);
                                AppData.setWsUrl(activity, WSS_URL);
                                AppData.setConnectionType(activity, CONNECTION_TYPE);
                                AppData.setConnectionTimeout(activity, CONNECTION_TIMEOUT);
                                AppData.setXmppServerUrl2(activity, XMPP_SERVER_URL_2);
                                AppData.setRetryCount(activity, RETRY_COUNT);
                                AppData.setMinFetchInterval(activity, MIN_FETCH_INTERVAL_MINUTES);
                                AppData.setEnableReadReceipts(activity, ENABLE_READ_RECEIPTS);
                                AppData.setUseWebsocket(activity, ANDROID_USE_WEBSOCKET);
                                AppData.setParentDashboardUrl(activity, PARENT_DASHBOARD_URL);

                                Logger.e("FirebaseConfig", "FB:CONNECTION_TYPE::" + CONNECTION_TYPE);
                                Logger.e("FirebaseConfig", "FB:WEBSOCKET_PORT::" + WEBSOCKET_PORT);
                                Logger.e("FirebaseConfig", "TLS_SERVER_PORT_NEW::" + TLS_SERVER_PORT_NEW);
                                Logger.e("FirebaseConfig", "SSL_SERVER_PORT_NEW::" + SSL_SERVER_PORT_NEW);
                                Logger.e("FirebaseConfig", "CLEAR_SERVER_PORT_NEW::" + CLEAR_SERVER_PORT_NEW);
                                Logger.e("FirebaseConfig", "CONNECTION_TIMEOUT::" + CONNECTION_TIMEOUT);
                                Logger.e("FirebaseConfig", "WSS_URL::" + WSS_URL);
                                Logger.e("FirebaseConfig", "RETRY_COUNT::" + RETRY_COUNT);
                                Logger.e("FirebaseConfig", "MIN_FETCH_INTERVAL::" + MIN_FETCH_INTERVAL_MINUTES);
                                Logger.e("FirebaseConfig", "XMPP_SERVER_URL::" + XMPP_SERVER_URL_2);
                                Logger.e("FirebaseConfig", "ENABLE_READ_RECEIPTS::" + ENABLE_READ_RECEIPTS);
                                Logger.e("FirebaseConfig", "ANDROID_USE_WEBSOCKET::" + ANDROID_USE_WEBSOCKET);
                                Logger.e("FirebaseConfig", "PARENT_DASHBOARD_URL::" + PARENT_DASHBOARD_URL);


                                // A tracking failure is caught here so it cannot stop the init and
                                // callback that follow.
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("CONNECTION_TYPE", CONNECTION_TYPE);
                                    jsonObject.put("SSL_PORT", SSL_SERVER_PORT_NEW);
                                    jsonObject.put("TLS_PORT", TLS_SERVER_PORT_NEW);
                                    jsonObject.put("WSS_URL", WSS_URL);
                                    jsonObject.put("XMPP_SERVER_URL", XMPP_SERVER_URL_2);
                                    jsonObject.put("ENABLE_READ_RECEIPTS", ENABLE_READ_RECEIPTS);
                                    jsonObject.put("ANDROID_USE_WEBSOCKET_V2", ANDROID_USE_WEBSOCKET);
                                    jsonObject.put("PARENT_DASHBOARD_URL", PARENT_DASHBOARD_URL);

                                    Logger.trackMixpanel(activity, "firebase_value", jsonObject);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }



                            }
                            // Runs after the success branch or in its place, so the app starts
                            // even when activation failed.
                            StarsApplication.getInstance().init();
                            if (callback != null) callback.onSuccess();
                        }
                    });

                }
            });

        } else {
            // Google Play services not available, fall back to the config API
            Logger.d("FirebaseConfig", "google play service not available");

            getConfigUsingApi(activity, callback);

        }
    }

    /**
     * Resets Remote Config, fetches it, and stores the log collection settings. Only when the
     * fetch succeeds are the values saved, the callback invoked and logging enabled; after a
     * failed fetch the callback never fires.
     */
    public static void getLoggerConfig(AppCompatActivity activity, Callback callback) {



            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
            configSettings.setMinimumFetchIntervalInSeconds(0L);

            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings.build());

            mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            // reset() clears the values already fetched or activated, so earlier settings are not
            // read back from the cache.
            mFirebaseRemoteConfig.reset();

            mFirebaseRemoteConfig.fetch(0).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {

                    mFirebaseRemoteConfig.activate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {


                                // Read after activation completes, without checking whether
                                // activation succeeded.
                                boolean LOG_COLLECTION_ENABLED = mFirebaseRemoteConfig.getBoolean("LOG_COLLECTION_ENABLED");

                                String LOG_COLLECTION_VID = mFirebaseRemoteConfig.getString("LOG_COLLECTION_VID");

                                long LOG_COLLECTION_MAX_DAY = mFirebaseRemoteConfig.getLong("LOG_COLLECTION_MAX_DAY");


                                // Saved with the three-argument save overload, not in the
                                // "GLOBAL_PREF" store used by isServerDownorUpdate.
                                AppData.save(activity, "LOG_COLLECTION_ENABLED", LOG_COLLECTION_ENABLED);
                                AppData.save(activity, "LOG_COLLECTION_VID", LOG_COLLECTION_VID);
                                AppData.save(activity, "LOG_COLLECTION_MAX_DAY", LOG_COLLECTION_MAX_DAY);


                                Logger.d("FirebaseConfig", "LOG_COLLECTION_ENABLED::" + LOG_COLLECTION_ENABLED);
                                Logger.d("FirebaseConfig", "LOG_COLLECTION_VID::" + LOG_COLLECTION_VID);
                                Logger.d("FirebaseConfig", "LOG_COLLECTION_MAX_DAY::" + LOG_COLLECTION_MAX_DAY);

                                // The callback runs before logging is turned on, so code inside
                                // onSuccess executes while logging is still off.
                                if (callback != null) {
                                    callback.onSuccess();
                                }

                                StarsApplication.getInstance().loggingEnable(true);

                        }
                    });

                    }
                }
            });

        }



    /**
     * Single completion signal with no payload or error; getProtocolType and getConfigUsingApi
     * also call it after failures, so it means finished, not succeeded.
     */
    public interface Callback {
        void onSuccess();
    }



    /**
     * The Disposable returned by subscribe is discarded, so the request cannot be cancelled; the
     * annotation silences the lint check for that ignored result.
     */
    @SuppressLint("CheckResult")
    public static void getConfigUsingApi(Context context, Callback callback) {


            // The network call runs inside fromCallable so it executes on the io scheduler chosen
            // below.
            io.reactivex.Observable<JsonObject> observable = io.reactivex.Observable.fromCallable(() -> {
                try {

                    OkHttpSync okHttpSync = new OkHttpSync();
                    HashMap<String, String> queryMap = new HashMap<>();
                    HashMap<String, String> headers = new HashMap<>();




                    // With no vId, or the vId "newUser@Registration" matched ignoring case, the
                    // request uses the authorization header; otherwise it sends the vid and
                    // vpasswd query parameters.
                    if(TextUtils.isEmpty(MainApplication.vId) || MainApplication.vId.equalsIgnoreCase("newUser@Registration")){
                        headers.put("X-STARS-AUTHORIZATION", "YOUR_STARS_AUTHORIZATION_KEY");
                    }else{
                        queryMap.put("vid", MainApplication.vId);
                        queryMap.put("vpasswd", MainApplication.vPass);
                    }





                    // Any exception here is swallowed and null is returned.
                    return okHttpSync.call(AppUrl.APP_CONFIG, headers, null, queryMap);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // In RxJava 2 a null returned from fromCallable reaches the error consumer as a
                // NullPointerException, so a failed call ends in the throwable handler, which
                // still runs init and the callback.
                return null;
            });
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        // This branch covers only non-null responses; the emitted value is handed
                        // over on the main thread.
                        if (response != null) {

                            try {
                                // Converts the Gson JsonObject to org.json through its string
                                // form.
                                JSONObject jsonObject = new JSONObject(response.toString());


                                // Without a "data" key nothing is stored and the fetch time is not
                                // updated, but the finally block still runs init and the callback.
                                if (jsonObject.has("data")) {

                                    // Stamped first; if a later getString or getInt throws, the
                                    // time stays updated and the settings already saved remain,
                                    // leaving a partial update.
                                    AppData.setLastFbFetch(context, System.currentTimeMillis());

                                    // The API uses different key names from Remote Config, such as
                                    // XMPP_SERVER_URL2 and TLS_SERVER_PORT without the _NEW
                                    // suffix.
                                    JSONObject data = jsonObject.getJSONObject("data");

                                    // Read Protocol Type

                                    String CONNECTION_TYPE = data.getString("CONNECTION_TYPE");
                                    // Each value is saved as soon as it is read, so a missing key
                                    // only stops the settings after it.
                                    AppData.setConnectionType(context, CONNECTION_TYPE);
                                    Logger.e("FirebaseConfig", "API:CONNECTION_TYPE::" + CONNECTION_TYPE);

                                    // Read WSS Url for WSS secure
                                    String WSS_URL = data.getString("WSS_URL");
                                    AppData.setWsUrl(context, WSS_URL);
                                    Logger.e("FirebaseConfig", "API:WSS_URL::" + WSS_URL);

                                    // Read Connection Server Url 2
                                    String XMPP_SERVER_URL_2 = data.getString("XMPP_SERVER_URL2");
                                    AppData.setXmppServerUrl2(context, XMPP_SERVER_URL_2);
                                    Logger.e("FirebaseConfig", "API:XMPP_SERVER_URL_2::" + XMPP_SERVER_URL_2);


                                    // Read TLS Port
                                    int TLS_SERVER_PORT_NEW = data.getInt("TLS_SERVER_PORT");
                                    AppData.setTlsServerPort(context, TLS_SERVER_PORT_NEW);
                                    Logger.e("FirebaseConfig", "API:TLS_SERVER_PORT_NEW::" + TLS_SERVER_PORT_NEW);

                                    // Read SSL Port
                                    int SSL_SERVER_PORT_NEW = data.getInt("SSL_SERVER_PORT");
                                    AppData.setSslServerPort(context, SSL_SERVER_PORT_NEW);
                                    Logger.e("FirebaseConfig", "API:SSL_SERVER_PORT_NEW::" + SSL_SERVER_PORT_NEW);

                                    // Read Clear Port
                                    int CLEAR_SERVER_PORT_NEW = data.getInt("CLEAR_SERVER_PORT");
                                    AppData.setClearServerPort(context, CLEAR_SERVER_PORT_NEW);
                                    Logger.e("FirebaseConfig", "API:CLEAR_SERVER_PORT_NEW::" + CLEAR_SERVER_PORT_NEW);

                                    // Read Current Connection Time Out
                                    int CONNECTION_TIMEOUT = data.getInt("CONNECTION_TIMEOUT");

                                    // getInt also accepts numeric strings, such as "30", and
                                    // throws JSONException for a missing key or a non-numeric
                                    // value.
                                    AppData.setConnectionTimeout(context, CONNECTION_TIMEOUT);
                                    Logger.e("FirebaseConfig", "API:CONNECTION_TIMEOUT::" + CONNECTION_TIMEOUT);

                                    // Read Retry Count
                                    int RETRY_COUNT = data.getInt("RETRY_COUNT");
                                    AppData.setRetryCount(context, RETRY_COUNT);
                                    Logger.e("FirebaseConfig", "API:RETRY_COUNT::" + RETRY_COUNT);


                                    // Read Min Fetch Interval
                                    int MIN_FETCH_INTERVAL_MINUTES = data.getInt("MIN_FETCH_INTERVAL_MINUTES");

                                    // A missing or zero interval makes isSessionExpired fall back
                                    // to one day.
                                    AppData.setMinFetchInterval(context, MIN_FETCH_INTERVAL_MINUTES);
                                    Logger.e("FirebaseConfig", "API:MIN_FETCH_INTERVAL::" + MIN_FETCH_INTERVAL_MINUTES);

                                    // Read ENABLE_READ_RECEIPTS

                                    boolean ENABLE_READ_RECEIPTS = data.optBoolean("ENABLE_READ_RECEIPTS");
                                    // optBoolean returns false when the key is absent or not a
                                    // boolean, so a missing flag turns read receipts off rather
                                    // than failing.
                                    AppData.setEnableReadReceipts(context, ENABLE_READ_RECEIPTS);
                                    Logger.e("FirebaseConfig", "API:ENABLE_READ_RECEIPTS::" + ENABLE_READ_RECEIPTS);

                                    // Read ANDROID_USE_WEBSOCKET

                                    boolean ANDROID_USE_WEBSOCKET = data.optBoolean("ANDROID_USE_WEBSOCKET_V2");
                                    // optBoolean also returns false here, so without the key the
                                    // websocket flag is saved as false.
                                    AppData.setUseWebsocket(context, ANDROID_USE_WEBSOCKET);
                                    Logger.e("FirebaseConfig", "API:ANDROID_USE_WEBSOCKET::" + ANDROID_USE_WEBSOCKET);

                                    // Read PARENT_DASHBOARD_URL

                                    String PARENT_DASHBOARD_URL = data.optString("PARENT_DASHBOARD_URL_V2");
                                    Logger.e("FirebaseConfig", "API:PARENT_DASHBOARD_URL::" + PARENT_DASHBOARD_URL);
                                    AppData.setParentDashboardUrl(context, PARENT_DASHBOARD_URL);


                                    // A failed tracking event is caught here so it does not reach
                                    // the outer catch.
                                    try {
                                        JSONObject trackObj = new JSONObject();
                                        trackObj.put("CONNECTION_TYPE", CONNECTION_TYPE);
                                        trackObj.put("SSL_PORT", SSL_SERVER_PORT_NEW);
                                        trackObj.put("TLS_PORT", TLS_SERVER_PORT_NEW);
                                        trackObj.put("WSS_URL", WSS_URL);
                                        trackObj.put("XMPP_SERVER_URL", XMPP_SERVER_URL_2);
                                        trackObj.put("ENABLE_READ_RECEIPTS", ENABLE_READ_RECEIPTS);
                                        trackObj.put("ANDROID_USE_WEBSOCKET_V2", ANDROID_USE_WEBSOCKET);
                                        trackObj.put("PARENT_DASHBOARD_URL", PARENT_DASHBOARD_URL);
                                        Logger.trackMixpanel(context, "firebase_value", trackObj);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }


                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // The finally block makes init and the callback run once for any
                                // non-null response, parsed or not.
                                StarsApplication.getInstance().init();
                                if (callback != null) callback.onSuccess();
                            }

                        } else {
                            Logger.d("response", "response is null");
                        }

                    }, throwable -> {
                        // Error path, including the null response case; it mirrors the finally
                        // block so callers are notified the same way.
                        Logger.d("throwable", throwable.getMessage());
                        StarsApplication.getInstance().init();
                        if (callback != null) callback.onSuccess();
                    }, () -> Logger.d("response", "response is completed"));


    }

}
