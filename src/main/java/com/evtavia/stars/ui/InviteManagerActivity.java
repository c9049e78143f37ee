/*
 * Shows the signed-in user's profile screen. On creation, the name, username and pin are filled
 * from values cached in AppData. Once the XMPP backend connects, getSelfProfilePicture posts the
 * first account's id and password to the self-profile endpoint. A successful reply rewrites the
 * cache and the text views. When the PIC_CHANGED flag is empty or "true", it also stores a picture
 * URL under PROFILE_LIVE, which downloadAndSetProfilePic then fetches into the avatar file. A
 * "GET_PROFILE" broadcast and EventBus events re-run the fetch, the download or the tab redraw.
 * Many click handlers read accounts.get(0) or myJid, so they assume onBackendConnected has already
 * run.
 */
package com.evtavia.stars.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;

import com.google.gson.JsonObject;
import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.ui.fragment.ContactBottomSheet;
import com.evtavia.stars.ui.fragment.ShareOneTouchAlertNewBottom;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.BatteryOptimizer;
import com.evtavia.stars.utils.BranchIOUtil;
import com.evtavia.stars.utils.DownloadFile;
import com.evtavia.stars.utils.MessageEvent;
import com.evtavia.stars.utils.ProfileDownloadCallback;
import com.evtavia.stars.utils.Util;
import com.evtavia.stars.xmpp.jid.Jid;
import com.brivania.common.Logger;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class InviteManagerActivity extends XmppActivity implements
        StarsConnect.OnRosterUpdate {


    /**
     * Opens PublishProfilePictureActivity for the first account, with a shared-element transition
     * on the avatar view named "profile". accounts is only assigned in onBackendConnected, so a
     * tap before that shows the error toast instead.
     */
    private final View.OnClickListener mAvatarClickListener = view -> {
        if (this.accounts != null && this.accounts.get(0) != null) {
            Intent launchProfileActivity = new Intent(context, PublishProfilePictureActivity.class);
            launchProfileActivity.putExtra("account", this.accounts.get(0).getJid().toBareJid().toString());
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, this.img_avatar, "profile");
            startActivity(launchProfileActivity, options.toBundle());
        } else {
            Toast.makeText(activity, getString(R.string.some_error_occured), Toast.LENGTH_SHORT).show();
        }
    };

    TextView txt_name, txt_username, txt_pin, txt_version, txtEditProfile;
    ImageView img_avatar;
    ImageView img_reset_pin;
    TextView img_copy_pin;
    View bottomNavigationView;
    TextView txt_privaycy;
    private Jid myJid;
    private List<Account> accounts;
    /**
     * Makes onBackendConnected start the server profile fetch only on its first call in this
     * activity instance; later calls only redraw the screen from the cache.
     */
    boolean isFirstInstance = true;
    LinearLayout chat_layout,security_layout,help_layout,contact_layout;

    /**
     * Latest values taken from server replies, kept so onSaveInstanceState can store them; they
     * stay null until a profile or pin reply arrives.
     */
    private String mUserNameString = null;
    private String mStarPinString = null;
    private String mNameString = null;
    /**
     * Any broadcast with action GET_PROFILE re-runs the server profile fetch. That fetch reads
     * accounts, so it relies on onBackendConnected having set it.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getSelfProfilePicture();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("InviteManager", "onCreate");
        setContentView(R.layout.activity_invite_manger_new);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.profile);
        }

        Util.loadLayout(findViewById(R.id.main_layout));
        getIntent().getBooleanExtra("from_login", false);

        txt_privaycy = findViewById(R.id.txt_privaycy);
        img_avatar = findViewById(R.id.img_avatar);
        txt_name = findViewById(R.id.txt_name);
        txt_username = findViewById(R.id.txt_username);
        txt_pin = findViewById(R.id.txt_pin);
        img_reset_pin = findViewById(R.id.img_reset_pin);
        img_copy_pin = findViewById(R.id.img_copy_pin);
        txtEditProfile = findViewById(R.id.txt_edit_profile);
        // ConnectListener is declared further down, but field initialisers run during
        // construction, before onCreate, so it is already non-null here.
        txtEditProfile.setOnClickListener(ConnectListener);
        img_reset_pin.setOnClickListener(ConnectListener);
        img_copy_pin.setOnClickListener(ConnectListener);
        img_avatar.setOnClickListener(mAvatarClickListener);
        txt_privaycy.setOnClickListener(ConnectListener);
        chat_layout = findViewById(R.id.chat_layout);
        security_layout = findViewById(R.id.security_layout);
        help_layout = findViewById(R.id.help_layout);
        contact_layout = findViewById(R.id.contact_layout);
        // Reads the first account's local part and password straight from xmppConnectionService,
        // so a tap needs the service to be bound.
        chat_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddStyleActivity.class);
                intent.putExtra("username", xmppConnectionService.getAccounts().get(0).getJid().getLocalpart());
                intent.putExtra("password",xmppConnectionService.getAccounts().get(0).getPassword());
                startActivity(intent);
            }
        });
        help_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HelpActivity.class);
                startActivity(intent);
            }
        });
        contact_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactBottomSheet frag = new ContactBottomSheet();
                frag.show(getSupportFragmentManager(), "");
            }
        });
        security_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AccountSettingActivity.class);
                startActivity(intent);
            }
        });


        txt_version = findViewById(R.id.txt_version);

        // A failure looking up the package info is only printed and leaves the version text unset.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionString = info.versionName;
            txt_version.setText(getString(R.string.version) + " " + versionString);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Shows cached values at once; onBackendConnected and the profile reply overwrite them
        // later with fresher ones.
        txt_username.setText(AppData.getString(context, "user_name"));
        txt_name.setText(AppData.getString(context, "full_name"));
        txt_pin.setText(AppData.getString(context, "star_pin"));
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        handleTabClick(bottomNavigationView, Tabs.SETTINGS);
        findViewById(R.id.parentViewLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.parentViewLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is the show_parent value that getSelfProfilePicture saved. The parent
                // dashboard opens only when the flag is true and the client type is not "kindle";
                // otherwise a blocker alert is shown. The tap is logged with view_allowed in
                // either case.
                boolean isDashAllowed = AppData.getBoolean(context, "view_parent_dash");
                if (isDashAllowed && !getClientType().equals("kindle")) {
                    Intent redirectIntent = new Intent(InviteManagerActivity.this, WebAppActivity.class);
                    redirectIntent.putExtra("vid", myJid.toBareJid().toString());
                    redirectIntent.putExtra("vpass", accounts.get(0).getPassword());
                    redirectIntent.putExtra("redirect", "parent");
                    startActivity(redirectIntent);
                } else {
                    showDefaultAlertV2(context, "", getString(R.string.view_dash_blocker_popup), true, null);
                }
                try {
                    JSONObject j = new JSONObject();
                    j.put("view_allowed", isDashAllowed);
                    Logger.trackMixpanel(context, "tap_parent_view", j);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.activityDashboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the web activity dashboard for the user's own id, passing the same bare
                // JID as both vid and targetVid, with the first account's password.
                Intent redirectIntent = new Intent(InviteManagerActivity.this, WebAppActivity.class);
                redirectIntent.putExtra("vid", myJid.toBareJid().toString());
                redirectIntent.putExtra("vpass", accounts.get(0).getPassword());
                redirectIntent.putExtra("redirect", "activity");
                redirectIntent.putExtra("targetVid", myJid.toBareJid().toString());
                startActivity(redirectIntent);
                Logger.trackMixpanel(context, "tap_activity_dashboard", null);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered on every start.
        registerReceiver(receiver, new IntentFilter("GET_PROFILE"));
        // EventBus rejects a second registration of the same subscriber, so the isRegistered check
        // lets onStart run again without throwing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both unregistrations share one try. If unregisterReceiver throws, the EventBus
        // unregister is skipped and the exception is only printed.
        try {
            unregisterReceiver(receiver);
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when a ProfilePicEvent is posted. Passing true makes a completed download also log the
     * profile_pic_local_updated event.
     */
    @Subscribe
    public void onProfilePicUpdated(MessageEvent.ProfilePicEvent profilePicEvent) {
        Logger.d("EventBus", "onProfilePicUpdated");
        downloadAndSetProfilePic(true);
    }

    /**
     * One handler serves several views and branches on the clicked view's id.
     */
    private final View.OnClickListener ConnectListener = view -> {
        Intent intent;
        switch (view.getId()) {

            case R.id.btn_help:
                Logger.d("Stars Log", "Help");
                intent = new Intent(view.getContext(), HelpActivity.class);
                startActivity(intent);
                break;
            case R.id.invite_via_message:
                Logger.d("Stars Log", "Invite via sms");
                break;
            case R.id.invite_via_email:
                Logger.d("Stars Log", "Invite via email");
                break;

            case R.id.txt_privaycy:
                try {
                    // First aims the view intent at a fixed browser package. If that app is
                    // missing, the package is cleared and the system picks any handler. A failure
                    // of the second attempt is caught by the outer try and only printed.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/legal.html"));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setPackage("com.android.chrome");
                    try {
                        context.startActivity(i);
                    } catch (ActivityNotFoundException ex) {
                        // Chrome not available, let the system pick a browser
                        i.setPackage(null);
                        context.startActivity(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.txt_edit_profile:
                intent = new Intent(view.getContext(), EditProfileActivity.class);
                startActivity(intent);
                break;

            case R.id.img_reset_pin:
                Logger.d("Stars Log", "Reset user pin");
                // false selects the plain reset-code title and message for the confirm dialog.
                resetPinDialog(false);
                break;

            // This view opens the share sheet, not a copy action, and the sheet gets the first
            // account and myJid, so onBackendConnected must have run first.
            case R.id.img_copy_pin:
                Logger.trackMixpanel(context, "invite_button_click", null);
                ShareOneTouchAlertNewBottom shareOneTouchAlertNewBottom = new ShareOneTouchAlertNewBottom();
                Bundle bundle = new Bundle();
                bundle.putBoolean("from_group", false);
                shareOneTouchAlertNewBottom.setArguments(bundle);
                shareOneTouchAlertNewBottom.setAccount(accounts.get(0),myJid);
                shareOneTouchAlertNewBottom.show(getSupportFragmentManager(),"");
                break;

        }
    };

    /**
     * Only the strings from the latest server replies are saved; super is called after putting
     * them.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        savedInstanceState.putString("state_name", mNameString);
        savedInstanceState.putString("state_user_name", mUserNameString);
        savedInstanceState.putString("state_star_pin", mStarPinString);
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored values go back into the fields only; the views are refilled from AppData in
        // onCreate and by later refreshes.
        mNameString = savedInstanceState.getString("state_name");
        mUserNameString = savedInstanceState.getString("state_user_name");
        mStarPinString = savedInstanceState.getString("state_star_pin");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The warning icon shows when recovery is not set up or the battery-optimisation dialog
        // can still be shown. It is re-checked on every resume, so a change made on another screen
        // shows on return.
        ImageView warningImgView = findViewById(R.id.img_warning_sign);
        if (!isRecoverySetup() || BatteryOptimizer.canShowDialog(activity))
            warningImgView.setVisibility(View.VISIBLE);
        else
            warningImgView.setVisibility(View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Turns off the transition animation when the activity is brought back with a new intent.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Turns off the exit animation.
        overridePendingTransition(0, 0);
        super.onBackPressed();
    }

    @Override
    void onBackendConnected() {

        // This is the first point where the service is available. Setting accounts here is what
        // the avatar, share, pin and dashboard handlers and both network calls depend on.
        accounts = xmppConnectionService.getAccounts();

        if (isFirstInstance) {
            getSelfProfilePicture();
            isFirstInstance = false;
        }
        // After five seconds, a pending referral parameter held statically on ConversationActivity
        // is passed to BranchIOUtil.init. It is then set to null so later connections do not pass
        // it again.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ConversationActivity.referring_param != null) {
                    BranchIOUtil.init(getApplicationContext(), ConversationActivity.referring_param);
                    ConversationActivity.referring_param = null;
                }
            }
        }, 5000);

        txt_username.setText(AppData.getString(context, "user_name"));
        txt_name.setText(AppData.getString(context, "full_name"));
        img_avatar.setImageBitmap(avatarService().get(accounts.get(0), getPixel(194)));
        // myJid is set after the profile fetch starts, but that fetch reads accounts, not myJid.
        myJid = xmppConnectionService.getAccounts().get(0).getJid();
    }

    /**
     * GetSelfProfilePicture
     * fetches the own profile from the server, caches name, pin and
     * email, and downloads the profile picture when needed
     */
    private void getSelfProfilePicture() {
        try {
            String url = AppUrl.GET_SELF_PROFILE;
            Logger.e("get_profile_url", url);

            // The request is identified by the first account's bare JID and its password.
            HashMap<String, String> params = new HashMap<>();
            params.put("vid", accounts.get(0).getJid().toBareJid().toString());
            params.put("vpasswd", accounts.get(0).getPassword());

            OkHttpAsync call = new OkHttpAsync();
            // View updates below go through runOnUiThread, so they reach the main thread whichever
            // thread runs this callback.
            call.callAsJsonReq(url, null, null, params, new ResponseCallback() {
                @Override
                public void onSuccess(JsonObject jsonObject) {
                    String imageLive = "";

                    try {
                        JSONObject responseObject = new JSONObject(jsonObject.toString());
                        String retCode = responseObject.getString("retCode");
                        // Any retCode other than "0" returns here without touching the cache or
                        // the picture.
                        if (!retCode.equals("0")) {
                            return;
                        }

                        // A missing required field stops the caching at that field, but the
                        // picture check below still runs. For example, a reply without image_id
                        // leaves imageLive as "", so no download starts.
                        try {
                            imageLive = responseObject.getString("image_id");
                            String email_address = responseObject.optString("email_address");

                            // For a JSON null, optString gives the text "null", and that case is
                            // saved as an empty email.
                            if (email_address.equals("null")) {
                                AppData.save(context, "EMAIL", "");
                            } else {
                                AppData.save(context, "EMAIL", email_address);

                            }

                            mUserNameString = responseObject.getString("stars_user_name");
                            mStarPinString = responseObject.getString("star_pin");
                            String firstName = responseObject.getString("first_name");
                            String lastName = responseObject.getString("last_name");

                            // For example, first_name "Ada" with an empty last_name gives "Ada "
                            // with a trailing space.
                            mNameString = firstName + " " + lastName;

                            AppData.save(context, "user_name", mUserNameString);
                            AppData.save(context, "star_pin", mStarPinString);
                            AppData.save(context, "full_name", mNameString);

                            runOnUiThread(() -> {
                                txt_username.setText(mUserNameString);
                                txt_pin.setText(mStarPinString);
                                txt_name.setText(mNameString);
                            });

                            // optBoolean gives false when show_parent is missing, and a false
                            // value makes the parent dashboard tap show the blocker alert.
                            AppData.save(context, "view_parent_dash", responseObject.optBoolean("show_parent"));


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // downloadAndSetProfilePic writes "false" here after a successful
                        // download. A missing, empty or "true" value, together with a non-empty
                        // image id, lets a new download start. A saved "false" skips the download
                        // even when image_id is present.
                        String savedUrl = AppData.getString(context, "PIC_CHANGED");
                        if (savedUrl == null) {
                            savedUrl = "";
                        }
                        if ((savedUrl.isEmpty() || savedUrl.equals("true")) && !imageLive.isEmpty()) {
                            String live = "http://media.example/s/" + imageLive;
                            // The image id, bare JID and password are each passed through
                            // Uri.encode, so special characters in the password cannot break the
                            // query string.
                            live = AppUrl.VCLIK_PROFILE_IMAGE + "?id=" + Uri.encode(imageLive) + "&vid=" + Uri.encode(accounts.get(0).getJid().toBareJid().toString()) + "&vpass=" + Uri.encode(accounts.get(0).getPassword());

                            // Saved under PROFILE_LIVE because downloadAndSetProfilePic takes no
                            // URL argument and reads it from there.
                            AppData.save(context, "PROFILE_LIVE", live);
                            downloadAndSetProfilePic(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Network failures are ignored, and the cached text stays on screen.
                @Override
                public void onFailed(Exception e) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * downloadAndSetProfilePic
     * downloads the saved profile picture URL into the avatar file,
     * stores it on the account and shows it
     */

    private void downloadAndSetProfilePic(boolean localOverwrite) {
        Logger.d(TAG, "downloadAndSetProfilePic");
        // Reads the URL last saved by getSelfProfilePicture. An event-triggered call therefore
        // uses whatever URL was stored most recently.
        String url = AppData.getString(context, "PROFILE_LIVE");

        // The target file is named after the first account's local part plus ".png", under the
        // file backend's avatar path.
        File avatar = new File(xmppConnectionService.getFileBackend()
                .getAvatarPath(accounts.get(0).getJid().getLocalpart() + ".png"));
        DownloadFile.execute(url, avatar, new ProfileDownloadCallback() {
            @Override
            public void onDownloadCompleted(String filePath) {
                // The file path is stored on the account and written to the database before the
                // avatar view is redrawn from it.
                if (accounts.size() > 0) {
                    Account acc = accounts.get(0);
                    acc.setAvatar(filePath);
                    xmppConnectionService.databaseBackend.updateAccount(acc);

                    try {
                        img_avatar.setImageBitmap(avatarService().get(accounts.get(0), getPixel(194)));
                        // Once "false" is saved here, getSelfProfilePicture skips further
                        // downloads until the flag is empty or "true" again.
                        AppData.save(context, "PIC_CHANGED", "false");
                        if (localOverwrite) {
                            Logger.trackMixpanel(getBaseContext(), "profile_pic_local_updated", null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed() {
            }

            @Override
            public void onProgressUpdate(int progressPercent) {
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both handled ids still go on to super, and its return value is what this method returns.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_edit:
                startActivity(new Intent(context, EditProfileActivity.class));
                break;
        }


        return super.onOptionsItemSelected(item);
    }


    /**
     * isResetFriend only chooses the title and message. In both cases, the OK button calls
     * resetPinValue and Cancel just closes the dialog.
     */
    public void resetPinDialog(boolean isResetFriend) {
        String title;
        String message;
        if (!isResetFriend) {
            title = getString(R.string.reset_friend_code);
            message = getString(R.string.new_add_request_will_require);
        } else {
            title = getString(R.string.reset_friend_code_also);
            message = getString(R.string.declined_request);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.cancel,
                null);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                resetPinValue();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks the server for a new pin for myJid using the first account's password; both are set
     * only after onBackendConnected.
     */
    private void resetPinValue() {
        String url = AppUrl.CREATE_STAR_PIN;
        String password = accounts.get(0).getPassword();

        HashMap<String, String> params = new HashMap<>();
        params.put("vid", myJid.toBareJid().toString());
        params.put("vpasswd", password);

        OkHttpAsync call = new OkHttpAsync();
        call.callAsJsonReq(url, null, null, params, new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                try {
                    JSONObject responseObject = new JSONObject(jsonObject.toString());

                    // A reply without star_pin leaves the shown and cached pin unchanged.
                    if (responseObject.has("star_pin")) {
                        mStarPinString = responseObject.getString("star_pin");
                        // Posting to txt_pin runs the text change on the main thread.
                        txt_pin.post(new Runnable() {
                            @Override
                            public void run() {
                                txt_pin.setText(mStarPinString);
                            }
                        });

                        // Saving to AppData lets onCreate show the new pin on the next launch
                        // before any server reply.
                        AppData.save(context, "star_pin", mStarPinString);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(Exception e) {

            }
        });
    }

    @Subscribe
    public void onRecoveryUpdated(MessageEvent.RecoveryUpdateEvent recoveryUpdateEvent) {
        Logger.d("EventBus", "onRecoveryUpdated");
        // Recovery state changed elsewhere, so the settings tab background is redrawn with the
        // bottom navigation.
        setTabBg(bottomNavigationView, Tabs.SETTINGS);
    }

    @Override
    public void onRosterUpdate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }
}
