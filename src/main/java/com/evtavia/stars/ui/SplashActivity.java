/*
 * Runs the launch screen: it gathers install attribution, push tokens and inbound links, then
 * routes the user onward. onCreate starts the Play install-referrer lookup, requests a Firebase
 * token only when none is stored, and registers with Amazon Device Messaging when flagged. onStart
 * runs a Branch session and a Firebase dynamic-link lookup; either one stores link parameters in
 * ConversationActivity.referring_param and broadcasts BRANCH_IO_RECEIVER. onResume waits for
 * FirebaseUtil.getProtocolType to succeed and then posts initialize 200 ms later. onStop removes
 * that pending runnable, so leaving the screen before it fires cancels navigation until the next
 * resume.
 */
package com.evtavia.stars.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.amazon.device.messaging.ADM;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.amazon.ADMHelper;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.DebugEvents;
import com.evtavia.stars.utils.FirebaseUtil;
import com.evtavia.stars.utils.NetworkUtil;
import com.brivania.common.Logger;
import com.brivania.common.MainApplication;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Empty until initialize loads or creates it; updateMixpanelUserDistinctId reads this field,
     * so it must be assigned first.
     */
    public String MIXPANEL_UUID = "";
    /**
     * Set inside the onResume callback and kept in fields so onStop can cancel the pending
     * initialize.
     */
    Handler handler;
    Runnable runnable;
    AppCompatActivity activity;

    /**
     * Held in a field because the listener's getReferralUser queries and then closes this same
     * client.
     */
    private InstallReferrerClient mReferrerClient;

    /**
     * Wraps the base context with the app's locale configuration before any resources are loaded.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(StarsApplication.createLocaleConfiguration(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        Logger.i("Splash", "OnCreate");
        activity = this;

        initPlayReferral();

        // Branch waits at most 5000 ms for the Play Store referrer before it finishes session
        // init.
        Branch.setPlayStoreReferrerCheckTimeout(5000); // 5s

        Uri data = getIntent().getData();

        if (data != null) {
            Logger.e("DeepLinking", data.getPath());

            String link = "https://messenger-app.example" + data.getPath();
        }


        FirebaseUtil.getLoggerConfig(activity, null);

        // A token is only requested when none is stored under GLOBAL_PREF/FIREBASE_TOKEN; an empty
        // result is not saved.
        String token = AppData.getString("GLOBAL_PREF", activity, "FIREBASE_TOKEN");
        if (token == null || token.isEmpty()) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(activity, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String refreshedToken = instanceIdResult.getToken();
                    if (!TextUtils.isEmpty(refreshedToken)) {
                        Logger.e("Token::onSuccess", "token received");
                        AppData.save("GLOBAL_PREF", getBaseContext(), "FIREBASE_TOKEN", refreshedToken);
                    }
                }
            });
        }

        // The ADM id is written to the same FIREBASE_TOKEN key, so when both paths run, whichever
        // asynchronous write lands last is kept.
        if (ADMHelper.IS_ADM_AVAILABLE || ADMHelper.IS_ADM_V2)
            register();

        Branch.getInstance().disableTracking(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.i("Splash", "onResume");

        try {
            // On failure the static keeps its previous value and startup continues.
            StarsApplication.NETWORK_TYPE = NetworkUtil.getNetworkClass(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Navigation is scheduled only from this onSuccess path, so each resume that succeeds
        // schedules a fresh initialize.
        FirebaseUtil.getProtocolType(SplashActivity.this, new FirebaseUtil.Callback() {
            @Override
            public void onSuccess() {

                // Each success replaces both fields, so onStop can cancel only the most recently
                // posted runnable.
                handler = new Handler(Looper.getMainLooper());
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        initialize();
                        //MIXPANEL
                        Logger.trackMixpanel(SplashActivity.this, "app_launch", null);
                        DebugEvents.trackMixpanel(SplashActivity.this, "app_launch", null);
                    }
                };
                handler.postDelayed(runnable, 200);
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.i("Splash", "onStop");
        // Both may be null if the activity stops before the protocol callback has run.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    private void register() {

        Logger.i("Splash", "register");

        try {
            // Any exception from the ADM calls is printed and ignored, leaving the token
            // unchanged.
            ADM adm = new ADM(this);
            if (adm.isSupported()) {
                if (adm.getRegistrationId() == null) {
                    adm.startRegister(); // Registration completes asynchronously; check again after a delay

                    // The id is checked once after 5000 ms; if registration has not finished by
                    // then, nothing is saved here.
                    final Handler theHandler = new Handler(Looper.getMainLooper());
                    theHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (adm.getRegistrationId() != null)
                                AppData.save("GLOBAL_PREF", SplashActivity.this, "FIREBASE_TOKEN", adm.getRegistrationId());
                        }
                    }, 5000);
                } else {
                    AppData.save("GLOBAL_PREF", SplashActivity.this, "FIREBASE_TOKEN", adm.getRegistrationId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPlayReferral() {

        Logger.i("Splash", "initPlayReferral");

        mReferrerClient = InstallReferrerClient.newBuilder(this).build();
        // The connection is asynchronous and the result arrives in onInstallReferrerSetupFinished.
        mReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    // Only OK reads the referrer; the other codes leave the UTM parameters unset.
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established
                        try {
                            getReferralUser();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }

            // Passes the raw referrer string to StarsApplication.setUtmParams and then ends the
            // connection; a RemoteException is caught by the caller.
            private void getReferralUser() throws RemoteException {
                ReferrerDetails response = mReferrerClient.getInstallReferrer();
                StarsApplication.setUtmParams(response.getInstallReferrer());
                Logger.e("getReferralUser", "Install referrer:" + response.getInstallReferrer());
                mReferrerClient.endConnection();
            }
        });

    }


    @Override
    public void onStart() {
        super.onStart();
        Logger.i("Splash", "onStart");
        // Branch init
        setIntent(getIntent().putExtra("branch_force_new_session", true));
        Branch branch = Branch.getInstance();
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    Logger.i("BRANCH SDK", referringParams.toString());

                    // Only clicked links are passed on: the params go into a static field and a
                    // broadcast tells ConversationActivity to read them.
                    if (referringParams.optBoolean("+clicked_branch_link")) {
                        ConversationActivity.referring_param = referringParams;
                        //Broadcast to conversationActivity
                        sendBroadcast(new Intent("BRANCH_IO_RECEIVER"));
                        trackInviteLinkEvent(referringParams, "branch");
                    }
                } else {
                    // A failed session clears any earlier params so ConversationActivity does not
                    // act on a stale link.
                    ConversationActivity.referring_param = null;
                    Logger.i("BRANCH SDK", error.getMessage());
                }
            }
        }, this.getIntent().getData(), this);


        // Both this lookup and the Branch session write ConversationActivity.referring_param, so
        // the later one to finish wins.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();

                            try {
                                Set<String> linkChannels = deepLink.getQueryParameterNames();
                                JSONObject jsonObject = new JSONObject();
                                // Each query parameter becomes a string entry; for example
                                // ?type=get_group_invite&id=5 gives
                                // {"type":"get_group_invite","id":"5"}, which trackInviteLinkEvent
                                // reports as group_invite_callback.
                                for (String key : linkChannels)
                                    jsonObject.put(key, deepLink.getQueryParameter(key));
                                jsonObject.toString();
                                ConversationActivity.referring_param = jsonObject;
                                sendBroadcast(new Intent("BRANCH_IO_RECEIVER"));
                                trackInviteLinkEvent(jsonObject, "firebase");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });


    }

    @Override
    public void onNewIntent(Intent intent) {
        // The intent is replaced first so that the next onStart hands the new link data to Branch
        // and the dynamic-link lookup.
        this.setIntent(intent);
        super.onNewIntent(intent);
        Logger.i("Splash", "onNewIntent");
    }

    /**
     * Reads the stored credentials, makes sure an analytics id exists, and opens either the intro
     * screen or the conversation list.
     */
    public void initialize() {

        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // When nothing is stored these defaults are used, and the PREF_VID default marks the
            // user as not yet registered.
            MainApplication.vId = defaultSharedPreferences.getString("PREF_VID", "newUser@Registration");
            MainApplication.vPass = defaultSharedPreferences.getString("PREF_VPASS", "newpass");

            final String loginStatus = defaultSharedPreferences.getString("PREF_VID", "newUser@Registration");
            Intent intent = null;

            //mixpanel
            MIXPANEL_UUID = defaultSharedPreferences.getString("PREF_MIXPANEL_UUID", "");
            // The UUID is created once and persisted, so later launches reuse the same analytics
            // identity.
            if (TextUtils.isEmpty(MIXPANEL_UUID)) {
                MIXPANEL_UUID = UUID.randomUUID().toString();
                defaultSharedPreferences.edit().putString("PREF_MIXPANEL_UUID", MIXPANEL_UUID).apply();
            }

            // Must run after MIXPANEL_UUID is set above, because it sends that field rather than
            // its argument.
            updateMixpanelUserDistinctId(loginStatus);

            // An unregistered user goes to AppIntroActivity; anyone else goes to
            // ConversationActivity.
            if ("newUser@Registration".equals(loginStatus)) {
                intent = new Intent(this, AppIntroActivity.class);
            } else {
                intent = new Intent(this, ConversationActivity.class);
                // The deep-link path is handed over through a static field, and only on the
                // registered-user branch.
                if (getIntent().getData() != null)
                    XmppActivity.deep_link = getIntent().getData().getPath();
            }

            startActivity(intent);
            // Finishing removes the splash screen from the back stack.
            finish();
        } catch (Exception e) {

            e.printStackTrace();
            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message", e.getMessage());
            } catch (JSONException e1) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A user counts as registered only when PREF_VID is non-empty and differs from the
     * registration default; a type of get_group_invite switches the event name.
     */
    private void trackInviteLinkEvent(JSONObject jsonObject, String serviceName) {
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String loginStatus = defaultSharedPreferences.getString("PREF_VID", "newUser@Registration");
            boolean user_registered = (!TextUtils.isEmpty(loginStatus)) && (!"newUser@Registration".equals(loginStatus));
            boolean is_group_invite = jsonObject.optString("type").equals("get_group_invite");

            JSONObject prop = new JSONObject();
            prop.put("user_registered", user_registered);
            prop.put("invite_service", serviceName);
            String eventName = "invite_callback";
            if (is_group_invite)
                eventName = "group_invite_callback";
            Logger.trackMixpanel(this, eventName, prop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the Firebase Analytics user id to the stored UUID.
     */
    public void updateMixpanelUserDistinctId(String vId) {
        MainApplication.getFirebaseAnalyticsInstance(getBaseContext()).setUserId(MIXPANEL_UUID);
    }

}
