/*
 * Process-wide application object that localizes its base context, sets up Firebase, Branch and
 * image loading, and loads stored credentials and server settings into static fields during
 * onCreate. It registers itself with ProcessLifecycleOwner, so ON_START marks a session start,
 * broadcasts USER_STATUS true and logs a daily check-in. ON_STOP writes the session length to the
 * database, broadcasts USER_STATUS false and starts a three-minute countdown. The static
 * foreground flags are shared between these lifecycle callbacks and that countdown. The singleton
 * is assigned late in onCreate, so static helpers that use getInstance work only after setup.
 */
package com.evtavia.stars;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.LocaleList;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.bumptech.glide.request.target.ViewTarget;
import com.glidebitmappool.GlideBitmapPool;
import com.google.firebase.FirebaseApp;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.ActivityLogEntity;
import com.evtavia.stars.persistance.DatabaseBackend;
import com.evtavia.stars.services.ActivityLogWorker;
import com.evtavia.stars.services.LogsUploaderService;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.ApplicationLifecycleHandler;
import com.evtavia.stars.utils.BranchIOUtil;
import com.evtavia.stars.utils.FirebaseUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;
import com.brivania.common.Logger;
import com.brivania.common.MainApplication;
import com.brivania.slogger.StarLogger;

import io.branch.referral.Branch;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class StarsApplication extends MainApplication implements LifecycleObserver {
   public static String NETWORK_TYPE = "";
   /**
    * These defaults hold only until init overwrites them with values read through AppData during
    * onCreate.
    */
   public static int XMPP_PORT_CLEAR = 80;
   public static int CONNECTION_TIMEOUT = 8;
   /**
    * Assigned near the end of onCreate, so getInstance returns null to anything that runs before
    * that point.
    */
   private static StarsApplication mInstance;
   /**
    * Set through setXmppInstance; the logout countdown reads it and does nothing when it is null.
    */
   public static StarsConnect xmppConnection;
   public static boolean IS_NEW_REGISTER = false;
   public static String utmParams;
   public static boolean isAppRunning = false;
   /**
    * True between ON_START and ON_STOP; the logout countdown checks it on every tick to stop
    * itself.
    */
   public static boolean isAppFg = false;
   /**
    * While true, going to the background skips writing the session log entry.
    */
   public static boolean isVideoCallRunning = false;
   public static long TLS_PORT = 80L;
   public static long SSL_PORT = 443L;
   public static String WEBSOCKET_URL = "";
   public static int RETRY_COUNT = 5;
   /**
    * Set on the first ON_STOP and never cleared, so every ON_START after the first trip to the
    * background refreshes the protocol type.
    */
   private static boolean isAppComeFromBg = false;
   public SharedPreferences sharedPreferences;
   public String MIXPANEL_UUID = "";
   /**
    * Loaded from PREF_XMPP_LOGIN in onCreate; updateMixpanelUserDistinctId needs it true to treat
    * the user as logged in.
    */
   public boolean successfullyLoggedinXmppOncePostLoginOrRegistration = false;
   public Account account;
   /**
    * Holds at most one pending logout countdown at a time.
    */
   CountDownTimer timer;
   /**
    * Ensures StarLogger.init runs at most once per process.
    */
   boolean isLoggingFlagEnabled = false;
   String TAG = getClass().getSimpleName();
   /**
    * Wall-clock milliseconds at the last ON_START; logEvent measures session length from it.
    */
   long sessionStartTimestamp = 0L;

    public static boolean isDarkModeEnabled() {
        // Masks uiMode down to its night bits, so both "not night" and "undefined" yield false;
        // this needs mInstance, which onCreate sets.
        return (getInstance().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static synchronized StarsApplication getInstance() {
      return mInstance;
   }

   public static String getUtmParams() {
      // Never returns null: an unset value reads as an empty string.
      return utmParams != null ? utmParams : "";
   }

   public static void setUtmParams(String utmParams) {
      StarsApplication.utmParams = utmParams;
   }

   public static void setXmppInstance(StarsConnect connection) {
      xmppConnection = connection;
   }

   public static void updateMixpanelProfile(Context context, String key, Object value) {
      try {
         // A null value makes toString throw; the catch prints it, and no property is set.
         getFirebaseAnalyticsInstance(context).setUserProperty(key, value.toString());
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

    public static Context createLocaleConfiguration(Context context) {
       // Reads the chosen language from the GLOBAL_PREF store; an empty or missing value falls
       // back to the device's default language.
       String language = AppData.getString("GLOBAL_PREF", context, "selected_lang");
       if (TextUtils.isEmpty(language)) {
          language = Locale.getDefault().getLanguage();
       }

       Locale locale = new Locale(language);
       Resources resources = context.getResources();
       // Works on a copy, so only locale and layout direction differ from the current
       // configuration.
       Configuration configuration = new Configuration(resources.getConfiguration());
       // Only API level 24 exactly takes the LocaleList path; every other level sets a single
       // locale and takes its direction from it.
       if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
          LocaleList localeList = new LocaleList(locale);
          LocaleList.setDefault(localeList);
          configuration.setLocales(localeList);
          configuration.setLayoutDirection(locale);
       } else {
          configuration.setLocale(locale);
          configuration.setLayoutDirection(configuration.locale);
          Locale.setDefault(locale);
       }

       // The new context carries the locale, and the original resources are also updated in place
       // so lookups through either agree.
       Context localizedContext = context.createConfigurationContext(configuration);
       resources.updateConfiguration(configuration, resources.getDisplayMetrics());
       return localizedContext;
    }

   public static boolean isReadReceiptEnabled() {
      return isReadReceiptEnabled;
   }

   public void logEvent() {
      try {
         getInstance();
         // Skips logging while no account is stored, that is while vId still holds the placeholder
         // initVid uses when PREF_VID is absent.
         if (!"newUser@Registration".equals(vId)) {
            // Session length in whole seconds since the last ON_START; for example, 95,400 ms
            // elapsed gives 95.
            long sessionSeconds = (System.currentTimeMillis() - this.sessionStartTimestamp) / 1000L;
            DatabaseBackend database = DatabaseBackend.getInstance(this.getApplicationContext());
            // Row type app_session, with its timestamp in epoch seconds and the duration stored as
            // text; it is saved before the worker is enqueued.
            ActivityLogEntity logEntity = new ActivityLogEntity(0, "", "app_session", System.currentTimeMillis() / 1000L, String.valueOf(sessionSeconds), "");
            database.addActivityLogs(logEntity);
            ActivityLogWorker.Companion.enqueue(this);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
   private void onAppBackgrounded() {
      isAppComeFromBg = true;
      if (!isVideoCallRunning) {
         this.logEvent();
      }

      Logger.d(this.TAG, "onAppBackgrounded");
      isAppFg = false;
      setAppState(false);
      // Receivers of USER_STATUS get false here and true from onAppForegrounded.
      Intent intent = new Intent("USER_STATUS");
      intent.putExtra("status", false);
      this.sendBroadcast(intent);
      // Cancelling the previous countdown first keeps repeated stops from stacking several
      // logouts.
      if (this.timer != null) {
         this.timer.cancel();
         this.timer = null;
      }

      // Logs out of XMPP if the app stays in the background for three minutes
      this.timer = new CountDownTimer(180000L, 1000L) {
         @Override
         public void onFinish() {
            Logger.d("starsapplication", "sending broadcast");
            if (StarsApplication.xmppConnection != null) {
               StarsApplication.xmppConnection._logoutAndSave();
            }

         }

         @Override
         public void onTick(long millisUntilFinished) {
            // Cancelling from onTick stops the remaining ticks and onFinish, so returning within
            // three minutes keeps the XMPP session.
            if (StarsApplication.isAppFg) {
               Logger.d("starsapplication", "comes fg");
               StarsApplication.this.timer.cancel();
            }

         }
      };
      this.timer.start();
   }

   @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onDestroy() {
       // Cleared here and set again on every ON_START.
       isAppRunning = false;
    }

   @OnLifecycleEvent(Lifecycle.Event.ON_START)
   private void onAppForegrounded() {
      Logger.d(this.TAG, "onAppForegrounded");
      this.sessionStartTimestamp = System.currentTimeMillis();
      isAppFg = true;
      isAppRunning = true;
      Intent intent = new Intent("USER_STATUS");
      intent.putExtra("status", true);
      this.sendBroadcast(intent);
      setAppState(isAppFg);
      // The very first start skips this; only a return from the background triggers the protocol
      // type lookup.
      if (isAppComeFromBg) {
         FirebaseUtil.getProtocolTypeIfRequired(this.getBaseContext(), null);
      }

      this.logCheckinEvent();
   }

    private void logCheckinEvent() {
        try {
            // Today's local date as an eight-digit year-month-day key; if it differs from the
            // saved key, daily_check_in is tracked once and the new key is stored.
            String todayDate = (new SimpleDateFormat("yyyyMMdd")).format(Calendar.getInstance().getTime());
            String savedDate = AppData.getString(this.getBaseContext(), "daily_checkin_date");
            if (!savedDate.equalsIgnoreCase(todayDate)) {
                Logger.trackMixpanel(this.getBaseContext(), "daily_check_in", null);
                AppData.save(this.getBaseContext(), "daily_checkin_date", todayDate);
            }

            Logger.d("daily_check_in", "todayDate =" + todayDate + ", savedDate" + savedDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
       // Localizing before super makes the application's own resources resolve in the selected
       // language from the start.
       super.attachBaseContext(createLocaleConfiguration(base));
    }

    @Override
    public void onCreate() {
       super.onCreate();
       // Options from the google_app_id, google_api_key and project_id resources.
       FirebaseApp.initializeApp(this);
       // Credentials and server settings are loaded before this object is registered as a
       // lifecycle observer just below.
       this.initVid();
       this.init();
       ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
       ViewTarget.setTagId(R.id.glide_tag);
       GlideBitmapPool.initialize(52428800);
       Branch.enableLogging();
       Branch.enableDebugMode();
       Branch.getAutoInstance(this);
       // Installs a default image loader configuration; initImageLoader later destroys it and
       // installs the tuned one.
       ImageLoaderConfiguration configuration = (new ImageLoaderConfiguration.Builder(this.getApplicationContext())).build();
       L.disableLogging();
       ImageLoader.getInstance().init(configuration);
       DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
       optionsBuilder.showImageForEmptyUri(R.drawable.no_img);
       optionsBuilder.showImageOnFail(R.drawable.no_img);
       optionsBuilder.showImageOnLoading(R.drawable.no_img);
       optionsBuilder.resetViewBeforeLoading(true);
       optionsBuilder.cacheInMemory(true);
       optionsBuilder.cacheOnDisk(true);
       optionsBuilder.considerExifParams(true);
       optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
       optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
       optionsBuilder.build();
       StrictMode.VmPolicy.Builder policyBuilder = new StrictMode.VmPolicy.Builder();
       // A builder with nothing enabled yields a VM policy that checks nothing.
       StrictMode.setVmPolicy(policyBuilder.build());
       // From here on, getInstance returns this object.
       mInstance = this;
       this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
       this.successfullyLoggedinXmppOncePostLoginOrRegistration = this.sharedPreferences.getBoolean("PREF_XMPP_LOGIN", false);
       // One handler receives both activity lifecycle callbacks and component callbacks.
       ApplicationLifecycleHandler lifecycleHandler = new ApplicationLifecycleHandler();
       this.registerActivityLifecycleCallbacks(lifecycleHandler);
       this.registerComponentCallbacks(lifecycleHandler);
       this.initImageLoader();
       // Passing false means logging may be initialized here, but no upload starts at launch.
       this.loggingEnable(false);
    }

   public void loggingEnable(boolean uploadLogs) {
      // Requires the LOG_COLLECTION_ENABLED flag, and the once-only guard keeps a second call from
      // re-initializing StarLogger with LOG_COLLECTION_MAX_DAY.
      if (AppData.getBoolean(this.getBaseContext(), "LOG_COLLECTION_ENABLED") && !this.isLoggingFlagEnabled) {
         this.isLoggingFlagEnabled = true;
         long maxDays = AppData.getLong(this.getBaseContext(), "LOG_COLLECTION_MAX_DAY");
         StarLogger.init(this.getApplicationContext(), maxDays);
      }

      // An upload starts only when collection is enabled and the caller asks for it, whether or
      // not the init above ran in this call.
      if (AppData.getBoolean(this.getBaseContext(), "LOG_COLLECTION_ENABLED") && uploadLogs) {
         this.uploadService();
      }

   }

   private void uploadService() {
      try {
         // A failure to start the service, such as an IllegalStateException thrown for a
         // background start, is printed and ignored.
         this.startService(new Intent(this.getBaseContext(), LogsUploaderService.class));
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void initImageLoader() {
      try {
         ImageLoader imageLoader = ImageLoader.getInstance();
         ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this.getApplicationContext());
         // Disk cache capped at 104,857,600 bytes (100 MiB), with files named by the MD5 of their
         // URI and one size per image kept in memory; LIFO loads the most recently requested
         // images first.
         configBuilder.threadPriority(3);
         configBuilder.denyCacheImageMultipleSizesInMemory();
         configBuilder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
         configBuilder.diskCacheSize(104857600);
         configBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
         // onCreate has already set a default configuration, and init ignores a second one.
         imageLoader.destroy();
         imageLoader.init(configBuilder.build());
         DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
         optionsBuilder.showImageForEmptyUri(R.drawable.no_img);
         optionsBuilder.showImageOnFail(R.drawable.no_img);
         optionsBuilder.showImageOnLoading(R.drawable.no_img);
         optionsBuilder.resetViewBeforeLoading(true);
         optionsBuilder.cacheInMemory(true);
         optionsBuilder.cacheOnDisk(true);
         optionsBuilder.considerExifParams(true);
         optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
         optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
         optionsBuilder.build();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void updateMixpanelUserDistinctId() {
      SharedPreferences preferences = this.sharedPreferences;
      // Returns an empty string when PREF_MIXPANEL_UUID was never stored.
      this.MIXPANEL_UUID = preferences.getString("PREF_MIXPANEL_UUID", "");
      boolean loggedIn = false;
      // Logged in needs all three conditions: an XMPP login succeeded once after login or
      // registration, and vId is neither empty nor the placeholder.
      if (this.successfullyLoggedinXmppOncePostLoginOrRegistration && !TextUtils.isEmpty(vId) && !"newUser@Registration".equals(vId)) {
         loggedIn = true;
      }

      String userId;
      // For a new registration, each Branch referrer parameter is also copied into a user
      // property, whether or not the user counts as logged in.
      if (IS_NEW_REGISTER) {
         userId = this.MIXPANEL_UUID;
         Map<String, Object> referrerParams = BranchIOUtil.getReferrerParams(this.getBaseContext());
         for (String key : referrerParams.keySet()) {
            getFirebaseAnalyticsInstance(this.getBaseContext()).setUserProperty(key, referrerParams.get(key).toString());
         }
      } else {
         // Stays empty when ANALYTICS_ID is missing.
         userId = this.sharedPreferences.getString("ANALYTICS_ID", "");
      }

      // Outcomes: if not logged in, or logged in after a new registration, the ID is
      // MIXPANEL_UUID; otherwise it is ANALYTICS_ID.
      if (!loggedIn) {
         userId = this.MIXPANEL_UUID;
      }

      // Requires sharedPreferences, so the method should only be called after onCreate.
      getFirebaseAnalyticsInstance(this.getBaseContext()).setUserId(userId);
      Logger.d("prelogincheck3", "identify called");
      Logger.d("firebaseUserIdAppl", userId);
   }

    public void initVid() {
       try {
          SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
          // The placeholders newUser@Registration and newpass mark that no account is stored;
          // logEvent and updateMixpanelUserDistinctId test vId against the first.
          vId = preferences.getString("PREF_VID", "newUser@Registration");
          vPass = preferences.getString("PREF_VPASS", "newpass");
       } catch (Exception e) {
          e.printStackTrace();
       }
    }

   public void init() {
      // HTTP_DOMAIN is fixed here; every other setting below comes from values stored through
      // AppData, replacing the static defaults.
      HTTP_DOMAIN = "chat-host.example";
      XMPP_SERVER = AppData.getXmppServerUrl2(this.getBaseContext());
      WEBSOCKET_URL = AppData.getWsUrl(this.getBaseContext());
      CONNECTION_TIMEOUT = AppData.getConnectionTimeout(this.getBaseContext());
      TLS_PORT = AppData.getTlsServerPort(this.getBaseContext());
      SSL_PORT = AppData.getSslServerPort(this.getBaseContext());
      XMPP_PORT_CLEAR = AppData.getClearServerPort(this.getBaseContext());
      RETRY_COUNT = AppData.getRetryCount(this.getBaseContext());
      // Both flags are inherited statics; isReadReceiptEnabled() returns the first one.
      isReadReceiptEnabled = AppData.isReadReceiptEnabled(this.getBaseContext());
      isWebSocketEnabled = AppData.isWebsocketEnabled(this.getBaseContext());
      StringBuilder message = new StringBuilder();
      message.append("XMPP_SERVER = ");
      message.append(XMPP_SERVER);
      message.toString();
      message = new StringBuilder();
      message.append("WEBSOCKET_URL = ");
      message.append(WEBSOCKET_URL);
      message.toString();
      message = new StringBuilder();
      message.append("CONNECTION_TIMEOUT = ");
      message.append(CONNECTION_TIMEOUT);
      message.toString();
      message = new StringBuilder();
      message.append("TLS_PORT = ");
      message.append(TLS_PORT);
      message.toString();
      message = new StringBuilder();
      message.append("SSL_PORT = ");
      message.append(SSL_PORT);
      message.toString();
      message = new StringBuilder();
      message.append("XMPP_PORT_CLEAR = ");
      message.append(XMPP_PORT_CLEAR);
      message.toString();
      message = new StringBuilder();
      message.append("RETRY_COUNT = ");
      message.append(RETRY_COUNT);
      message.toString();
      message = new StringBuilder();
      message.append("XMPP_SERVER = ");
      message.append(XMPP_SERVER);
      message.toString();
   }
}
