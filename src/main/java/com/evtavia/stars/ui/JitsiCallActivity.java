/*
 * Hosts a Jitsi Meet conference for a one-to-one or group call and reports call events to
 * analytics and the activity log. onCreate reads the call details from the launching intent and
 * the stored credentials, then checks permissions. Once every permission is granted, initVideo
 * fetches a JWT, builds conference options in getOptions, joins the room and only then subscribes
 * to the SDK's local broadcasts. onBroadcastReceived routes those events to the join, terminate
 * and participant handlers; CONFERENCE_JOINED also carries custom payloads such as ringing,
 * YouTube, auto-leave and log messages. Lifecycle, permission and back-press callbacks are
 * forwarded to JitsiMeetActivityDelegate, and onDestroy undoes the foreground service, receiver,
 * view and telecom connection.
 */
package com.evtavia.stars.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.modules.core.PermissionListener;
import com.google.gson.JsonObject;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.call.CallConnection;
import com.evtavia.stars.call.MyConnectionService;
import com.evtavia.stars.entities.ActivityLogEntity;
import com.evtavia.stars.services.ActivityLogWorker;
import com.evtavia.stars.services.TempNotificationService;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.ForegroundService;
import com.evtavia.stars.utils.JitsiUtil;
import com.evtavia.stars.utils.PermissionUtil;
import com.evtavia.stars.xmpp.jid.Jid;
import com.brivania.common.Logger;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;
import com.brivania.slogger.StarLogger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.jitsi.meet.sdk.BroadcastEvent;
import org.jitsi.meet.sdk.BroadcastIntentHelper;
import org.jitsi.meet.sdk.JitsiMeetActivityDelegate;
import org.jitsi.meet.sdk.JitsiMeetActivityInterface;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;
import org.jitsi.meet.sdk.JitsiMeetView;
import org.jitsi.meet.sdk.log.JitsiMeetLoggerImp;
import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class JitsiCallActivity extends FragmentActivity implements JitsiMeetActivityInterface, JitsiMeetLoggerImp {

    /**
     * Both activity and context point at this instance; they are set in onCreate before the
     * permission check and the network callbacks use them.
     */
    FragmentActivity activity;
    /**
     * channel_id is the room name and is URL-encoded for the server calls; vid and password come
     * from shared preferences, not the intent.
     */
    String channel_id, jid, target_jid, vid, password;
    boolean is_group;
    String contactImage;
    String contactName;
    Context context;
    /**
     * Every entry must be granted before a token is requested; the request uses code 1001 and is
     * answered in onRequestPermissionsResult.
     */
    final String[] PERMISSIONS = PermissionUtil.PermissionList.getPermission();
    private JitsiMeetView view;
    final String TAG = getClass().getSimpleName();
    /**
     * onStopCalled is true only between onStop and the next onStart, which lets a
     * picture-in-picture exit while stopped be treated as a hang-up. isVideoCall defaults to true
     * when the extra is absent.
     */
    boolean onStopCalled = false, isVideoCall = true;
    /**
     * Static, so the connecting toast appears only on the first onCreate in the process; nothing
     * in this class sets it back to true.
     */
    static boolean isFirstInstance=true;
    String youtube_link;
    /**
     * Lets the body of onConferenceTerminated run once per activity instance, even if the
     * terminate event arrives more than once.
     */
    boolean isTerminated = false;
    /**
     * Both are wall-clock milliseconds; their difference gives the call duration in seconds in
     * onConferenceTerminated.
     */
    long startTimestamp,endTimestamp;

    @Override
    public void attachBaseContext(Context context) {
        // Wraps the base context with the app's locale configuration, so strings resolve in the
        // user's selected language.
        super.attachBaseContext(StarsApplication.createLocaleConfiguration(context));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK also sees activity results, for flows it launches itself.
        JitsiMeetActivityDelegate.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key goes only to the SDK and does not close the
        // activity directly.
        JitsiMeetActivityDelegate.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no fragment state is restored; a
        // recreated activity starts a fresh session.
        super.onCreate(null);
        // These flags let an incoming or ongoing call show over the lock screen and wake the
        // display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity = this;
        // Cleared so that a new instance records its own termination.
        isTerminated=false;
        // The view exists from here until onDestroy, but it is attached to the window only after a
        // token arrives.
        view = new JitsiMeetView(this);

        /**
         * Route SDK log output to this activity
         */
        JitsiMeetActivityDelegate.onLoggerSet(this);

        context = this;
        // Must run before initVideo, which URL-encodes channel_id; the channel_id extra is
        // expected to be present.
        getFromIntent(getIntent());
        if(isFirstInstance){
            Toast.makeText(this, R.string.please_wait_connecting, Toast.LENGTH_LONG).show();
            isFirstInstance=false;
        }
        // Missing preferences give empty strings, which are still sent to the token endpoint.
        vid = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "");
        password = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "");
        // Either asks for permissions, with the result arriving in onRequestPermissionsResult, or
        // goes straight to initVideo.
        methodRequiresTwoPermission();

        // Keeps the process in the foreground for the call; onDestroy stops the same service.
        ContextCompat.startForegroundService(JitsiCallActivity.this,new Intent(context, ForegroundService.class));
    }

    /**
     * Absent string extras become null; is_group defaults to false and is_video_call to true.
     */
    private void getFromIntent(Intent intent) {
        channel_id = intent.getStringExtra("channel_id");
        jid = intent.getStringExtra("jid");
        target_jid = intent.getStringExtra("target_jid");
        is_group = intent.getBooleanExtra("is_group", false);
        contactImage = intent.getStringExtra("contactImage");
        contactName = intent.getStringExtra("contactName");
        isVideoCall = intent.getBooleanExtra("is_video_call",true);
        youtube_link = intent.getStringExtra("youtube_link");
    }

    private void initVideo() {
        try {
            // URL form encoding, so a channel id such as "a b@x" is sent as "a+b%40x".
            String encodedChannelId = URLEncoder.encode(channel_id,"UTF-8");
            String tokenUrl = AppUrl.GET_STARS_ACCESS_TOKEN;
            HashMap<String,String> myHashMap = new HashMap<>();
            myHashMap.put("vid",vid);
            myHashMap.put("vpasswd",password);
            myHashMap.put("channel_id",String.valueOf(encodedChannelId));
            Logger.d("URL",tokenUrl);
            // Paired with video_session_key_fail below, these bracket the token request in
            // analytics.
            sendEvent("video_session_key_requested");
            new OkHttpAsync().callAsJsonReq(tokenUrl, null, null, myHashMap, new ResponseCallback() {
                @Override
                public void onSuccess(JsonObject response) {
                    if (response != null) {
                        // Only retCode 0 opens the call view. Another retCode closes the screen; a
                        // null response is reported as a key failure.
                        if (response.get("retCode").getAsInt() == 0) {
                            String jwt_token = response.get("token").getAsString();
                            // The call UI is attached only once a token exists; before this point
                            // the conference view is not on screen.
                            setContentView(view);

                            // getOptions returns null when no display name is stored; that case
                            // closes the activity instead of joining.
                            JitsiMeetConferenceOptions options = getOptions(channel_id,jid,password,jwt_token);
                            if(options!=null){
                                // Set here as a fallback; CONFERENCE_JOINED overwrites it with the
                                // actual join time.
                                startTimestamp = System.currentTimeMillis();
                                view.join(options);
                                // App-wide flag read elsewhere; onDestroy clears it.
                                StarsApplication.isVideoCallRunning=true;
                                // Registered only after join is requested, so SDK events are
                                // observed only for a call that actually started.
                                registerForBroadcastMessages();
                            } else {
                                finish();
                            }
                        } else {
                            Toast.makeText(JitsiCallActivity.this, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
                            sendEvent("video_session_key_fail");
                            finish();
                        }
                    } else {
                        sendEvent("video_session_key_fail");
                    }
                }

                @Override
                public void onFailed(Exception e) {
                    Toast.makeText(JitsiCallActivity.this, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
                    sendEvent("video_session_key_fail");
                    finish();
                }
            });
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch only logs.
            e.printStackTrace();
        }

    }

    /**
     * Request code 1001 is answered by onRequestPermissionsResult, which either starts the call or
     * asks again.
     */
    private void methodRequiresTwoPermission() {
        // The request is skipped only when every permission in PERMISSIONS is already granted.
        if (!EasyPermissions.hasPermissions(activity, PERMISSIONS)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, 1001);
        } else {
            initVideo();
        }
    }

    /**
     * Final field, so the same receiver instance is registered in registerForBroadcastMessages and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceived(intent);
        }
    };

    private void registerForBroadcastMessages() {
        IntentFilter intentFilter = new IntentFilter();
        // Subscribes to every SDK event action; onBroadcastReceived acts on four of them and
        // ignores the rest.
        for (BroadcastEvent.Type type : BroadcastEvent.Type.values()) {
            intentFilter.addAction(type.getAction());
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no SDK event is handled while the rest of the teardown runs.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        StarsApplication.isVideoCallRunning=false;
        JitsiUtil.isCallConnected = false;
        // Stops the foreground service started in onCreate.
        stopService(new Intent(context, ForegroundService.class));

        if (view != null) {
            // Releases the SDK view; nulling it keeps any later use from touching a disposed view.
            view.dispose();
            view = null;
        }

        try {
            // The telecom Connection API needs Android 6.0 or later; any exception is swallowed so
            // the delegate and super calls below still run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CallConnection callConnection = MyConnectionService.callConnection;
                if (callConnection != null) {
                    // Ends the system-side call tied to this conference, so the telecom state does
                    // not outlive the activity.
                    callConnection.onDisconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JitsiMeetActivityDelegate.onHostDestroy(this);
        Logger.d("JitsiMeetCycle", "onDestroy()...");

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the app, for example with the Home key, shrinks the call into picture-in-picture
        // instead of hiding it.
        view.enterPictureInPicture();
    }

    @Override
    public void onNewIntent(Intent intent) {
        try {
            // Only the room name of the new intent is read, and only for logging; the fields of
            // the current call are not replaced by its extras.
            String roomName = intent.getStringExtra("channel_id");
            if (roomName != null) {
                Logger.d("JitsiMeetCycle", "onNewIntent()..." + roomName);
                channel_id.equals(roomName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onNewIntent(intent);
        // The SDK also receives the new intent after the platform has handled it.
        JitsiMeetActivityDelegate.onNewIntent(intent);
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        JitsiMeetActivityDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The call starts only if no result is denied.
        if (hasAllPermissionsGranted(grantResults))
            initVideo();
        else {
            Toast.makeText(context, "Permission denied.", Toast.LENGTH_SHORT).show();
            // The CAMERA rationale flag is true after a plain denial, so the request is repeated;
            // false typically means "don't ask again", so the user is sent toward system settings.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                methodRequiresTwoPermission();
            } else {
                // The dialog is cancelable; "Dismiss" closes the activity, while "Open Settings"
                // leaves it open behind the settings screen.
                showDefaultAlert(activity, "Permission denied.", true);
            }
        }
    }

    private void onBroadcastReceived(Intent intent) {
        if (intent != null) {
            // BroadcastEvent turns the intent's action into a type and its extras into a data map.
            BroadcastEvent event = new BroadcastEvent(intent);

            switch (event.getType()) {
                // The join time replaces the one set when join was requested; custom payloads on
                // this event are also handled by onConferenceJoined.
                case CONFERENCE_JOINED:
                    startTimestamp = System.currentTimeMillis();
                    onConferenceJoined(event.getData());
                    break;
                case PARTICIPANT_JOINED:
                    // Both helpers filter on the participant's name: logEvent only tracks nameless
                    // participants, logGhostSession only two fixed names.
                    logEvent("participant_joined",event.getData());
                    logGhostSession("jitsi_ghost_session",event.getData());
                    break;
                case CONFERENCE_TERMINATED:
                    // Recorded before the handler so that the duration is computed from it.
                    endTimestamp = System.currentTimeMillis();
                    onConferenceTerminated(event.getData());
                    break;
                case PARTICIPANT_LEFT:
                    logEvent("participant_left",event.getData());
                    break;
            }
        }
    }

    private void logEvent(String event_name,HashMap<String,Object> data){
        boolean isData=false;
        try{
            JSONObject jsonObject = new JSONObject();
            // Proceeds only when the "name" key exists and its value is null or empty. For
            // example, {name:"", id:"p1"} is tracked with id, while {name:"Ann"} is not. A
            // non-String value makes the cast below throw, and the catch then drops the whole
            // event.
            if(data!=null && data.containsKey("name") && (data.get("name")==null || TextUtils.isEmpty(data.get("name").toString()))){
                for (String key : data.keySet()) {
                    String value = (String) data.get(key);
                    if (value != null) {
                        isData = true;
                        jsonObject.put(key, value);
                    }
                }
            }
            // An event whose values are all null is not sent.
            if(isData)
                Logger.trackMixpanel(this,event_name,jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void logGhostSession(String event_name,HashMap<String,Object> data){
        boolean isData=false;
        try{
            JSONObject jsonObject = new JSONObject();
            // Only the exact names "Error session" or "Fellow Jitster" continue; a missing or
            // empty name returns without tracking. A "name" key mapped to null throws here and is
            // caught below.
            if(data!=null && data.containsKey("name") && !TextUtils.isEmpty(data.get("name").toString())){
                String name =data.get("name").toString();
                if(!name.equals("Error session") && !name.equals("Fellow Jitster")){
                    return;
                }
            }else {
                return;
            }

            for (String key : data.keySet()) {
                String value = (String) data.get(key);
                if (value != null) {
                    isData = true;
                    jsonObject.put(key, value);
                }
            }

            // With the one caller passing "jitsi_ghost_session", both track calls send the same
            // event name.
            if(isData) {
                Logger.trackMixpanel(this, event_name, jsonObject);
                //track as part of our video call
                Logger.trackMixpanel(this,"jitsi_ghost_session",jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openSetting() {
        try {
            // Opens this app's system details page, where permissions can be granted by hand.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The builder uses the passed context, so that context must be an activity that is still
     * showing.
     */
    public void showDefaultAlert(Context context, String message, boolean cancelable) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getString(R.string.app_name));
        alertDialog.setCancelable(cancelable);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openSetting();
            }
        });
        alertDialog.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * An empty array returns true; any single denial returns false, so [GRANTED, DENIED] gives
     * false.
     */
    public boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared here so the flag marks only the stopped state.
        onStopCalled = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("JitsiMeetCycle", "onResume : " + channel_id);
        // Resumes the SDK host together with the activity.
        JitsiMeetActivityDelegate.onHostResume(this);
    }

    /**
     * Shared analytics payload of is_group, channel_id and jid; with org.json, putting a null
     * value removes that key instead of storing null.
     */
    private void sendEvent(String label){
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("is_group",is_group);
            jsonObject.put("channel_id",channel_id);
            jsonObject.put("jid",jid);
            Logger.trackMixpanel(this,label,jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d("JitsiMeetCycle", "onStop");
        // Reset in onStart, so only an exit from picture-in-picture while stopped hangs up.
        onStopCalled = true;
        try {
            // Pausing the SDK host in onStop rather than onPause keeps the conference running
            // while the activity is only paused, as in picture-in-picture.
            JitsiMeetActivityDelegate.onHostPause(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For a one-to-one call, returns a one-element JSON array such as
     * [{"jid":"b@x","name":"Ann","image":""}]; null name and image become "". For a group call, or
     * if building the JSON fails, the result is "".
     */
    public String getMemberList(){
        String memberList = "";
        try {
            if(!is_group) {

                JSONArray jsonArray = new JSONArray();
                JSONObject member = new JSONObject();
                member.put("jid", target_jid);
                member.put("name", contactName != null ? contactName : "");
                member.put("image", contactImage != null ? contactImage : "");
                jsonArray.put(member);
                memberList = jsonArray.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return memberList;
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        Logger.d("isInPictureInPictureMode", String.valueOf(isInPictureInPictureMode));
        // Leaving picture-in-picture while stopped means the floating window was closed rather
        // than expanded; a hang-up broadcast then asks the SDK to end the conference.
        if (!isInPictureInPictureMode && onStopCalled) {
            Intent hangupBroadcastIntent = BroadcastIntentHelper.buildHangUpIntent();
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(hangupBroadcastIntent);
        }
    }

    @Override
    public boolean enterPictureInPictureMode(PictureInPictureParams params) {
        Logger.d("enterPictureInPictureMode", "enterPictureInPictureMode");
        return super.enterPictureInPictureMode(params);
    }

    protected JitsiMeetConferenceOptions getOptions(String channel_id,String jid,String password,String jwt_token) {
        URL serverURL;
        try {
            // A fixed literal, so the exception can only come from editing it; it is rethrown
            // unchecked because the call cannot proceed without a server.
            serverURL = new URL("https://meet.video.example/");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new RuntimeException("Invalid server URL!");
        }

        // A display name is required to join. Without one, the method shows a toast, sends a
        // FETCH_NAME app broadcast to have the name loaded, and returns null so the caller
        // finishes.
        String displayName = AppData.getString(JitsiCallActivity.this, "full_name");
        if(displayName==null){
            displayName="";
        }
        if(TextUtils.isEmpty(displayName)){
            Toast.makeText(JitsiCallActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
            logEvent("video_call_no_name",null);
            sendBroadcast(new Intent("FETCH_NAME"));
            return null;
        }
        String profile_url = AppData.getString(JitsiCallActivity.this, "PROFILE_LIVE");

        JitsiMeetUserInfo userInfo = new JitsiMeetUserInfo();
        userInfo.setDisplayName(displayName);
        // The JID fills the email field of the SDK user info.
        userInfo.setEmail(jid);
        try{
            // An avatar is set only for a non-empty value; a malformed URL just leaves the avatar
            // unset.
            if(profile_url!=null && !profile_url.isEmpty())
                userInfo.setAvatar(new URL(profile_url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        String group_jid = "";
        try {
            if (is_group && !target_jid.isEmpty()) group_jid = Jid.fromString(target_jid).getLocalpart();
        } catch (Exception e){
            e.printStackTrace();
        }

        Logger.d("JitsiCall","group_jid="+isVideoCall);
        // The SDK's own call integration is disabled because this app handles the telecom
        // connection itself. The custom flags carry the room, token, credentials and call metadata
        // into the conference, audio_only is "1" for audio calls and "0" for video, and
        // auto_call_drop receives 300000.
        return new JitsiMeetConferenceOptions.Builder()
                .setServerURL(serverURL)
                .setFeatureFlag("call-integration.enabled", false)
                .setFeatureFlag("meeting-name.enabled", false)
                .setFeatureFlag("room-name", channel_id)
                .setFeatureFlag("room-jwt", jwt_token)
                .setToken(jwt_token)
                .setFeatureFlag("vid", jid)
                .setFeatureFlag("vpasswd", password)

                .setFeatureFlag("group_jid",group_jid)
                .setFeatureFlag("call_type",isVideoCall?"video_call":"audio_call")
                .setFeatureFlag("join_target",is_group?"group":"one")
                .setFeatureFlag("member-list",getMemberList())
                .setFeatureFlag("caller_name",contactName)
                .setFeatureFlag("audio_only",isVideoCall?"0":"1")
                .setFeatureFlag("youtube_link",youtube_link)

                .setFeatureFlag("welcomepage.enabled",true)
                .setFeatureFlag("auto_call_drop",300 * 1000)
                .setFeatureFlag("prejoinpage.enabled",false)
                .setFeatureFlag("app_lang",AppData.getString("GLOBAL_PREF",context,"selected_lang"))
                .setUserInfo(userInfo)
                .build();
    }

    /**
     * Dispatches on the payload's "type" value. Null marks a real join and sends video_connected;
     * "ring" pushes the call to the callee through buzzUser; "youtubeEvent" and "logs" are
     * forwarded to analytics; "sendAutoLeaveTrigger" schedules a notification and hangs up. Any
     * other type is ignored, and exceptions are only logged.
     */
    public void onConferenceJoined(Map<String, Object> data) {
        try {
            Logger.d("JitsiMeetCycle", "onConferenceTerminated");
            Logger.d("JitsiMeetCycle", data.toString());
            String type = (String) data.get("type");
            if(type==null){
                sendEvent("video_connected");
            }
            if (type != null && type.equals("ring")) {
                //this if for ringing case
                String target_vid = (String) data.get("jid");
                String group_jid = (String) data.get("group_jid");
                String join_target = (String) data.get("join_target");
                String call_type = (String) data.get("call_type");

                // The contact name is sent as group_name and the user's stored full_name as the
                // caller name.
                String group_name = this.contactName;
                String caller_name = AppData.getString(context, "full_name");
                buzzUser(join_target,group_name,target_vid,call_type,target_jid,caller_name);
            }
            else if (type != null && type.equals("youtubeEvent")) {
                try {
                    String event_url = (String) data.get("url");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("is_group",is_group);
                    jsonObject.put("channel_id",channel_id);
                    jsonObject.put("jid",jid);
                    jsonObject.put("url",event_url);
                    Logger.trackMixpanel(this,"watching_youtube",jsonObject);
                    Logger.d("eventlogging",jsonObject.toString());
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            else if (type != null && type.equals("sendAutoLeaveTrigger")) {
                //this if for autoHangup case
                try{
                    // The delayed alert tells the user the call ended, and the hang-up broadcast
                    // then drives the SDK toward CONFERENCE_TERMINATED.
                    new TempNotificationService(this).createAlertWithDelay(getApplicationContext(),this.getString(R.string.call_ended),this.getString(R.string.call_end_msg,this.contactName));
                    Intent hangupBroadcastIntent = BroadcastIntentHelper.buildHangUpIntent();
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(hangupBroadcastIntent);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            else if (type != null && type.equals("logs")) {
                //this if for jitsi logs case
                try{
                    String msg = (String) data.get("msg");
                    Logger.d("JitsiCallActivity","jitsi logs == "+msg);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("msg",msg);
                    Logger.trackMixpanel(this,"jitsi_logs",jsonObject);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logging runs at most once per instance. Duration is whole seconds, so start 1,000,000 ms and
     * end 1,045,500 ms give 45, which is saved as a video_call activity-log entry. Calls shorter
     * than one second give 0 and add no entry.
     */
    public void onConferenceTerminated(Map<String, Object> data) {
        try {
            if (!isTerminated) {
                isTerminated = true;
                Logger.d("JitsiMeetCycle", "onConferenceTerminated");
                Logger.d("JitsiMeetCycle", data.toString());

                sendEvent("video_ended");

                long duration = (endTimestamp - startTimestamp)/1000;

                if(duration > 0){
                    // The entry records the peer or group JID, the type, the current time in epoch
                    // seconds and the duration as a string.
                    ActivityLogEntity activityLogEntity = new ActivityLogEntity(0,target_jid,"video_call"
                            ,System.currentTimeMillis()/1000,String.valueOf(duration),"");
                    ActivityLogWorker.Companion.sendLogsV2(context,activityLogEntity);
                }

                // Runs the application's extra event logging only when the app is not in the
                // foreground.
                if(!StarsApplication.isAppFg)
                {
                    StarsApplication.getInstance().logEvent();
                }
                // Hands the activity logs to the worker whether or not an entry was added above.
                ActivityLogWorker.Companion.sendLogsV2(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs outside the try, so it also runs on a repeated event; a payload containing an
        // "error" key leaves the activity open.
        if(!data.containsKey("error")) {
            finish();
        }
    }

    //api call to send push notification to user for incoming call
    private void buzzUser(String join_target, String group_name, String target_vid, String call_type, String group_jid, String caller_name) {
        // Credentials are reread from preferences rather than taken from the fields, and the
        // channel is encoded as in initVideo. The sixth argument fills group_jid in the push
        // request.
        try {
            String my_vid = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "");
            String my_password = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "");
            String encodedChannelId = URLEncoder.encode(channel_id,"UTF-8");
            HashMap<String, String> map = new HashMap<>();
            map.put("vid", my_vid);
            map.put("vpasswd", my_password);
            map.put("channel_id", String.valueOf(encodedChannelId));
            map.put("join_target", join_target);
            map.put("group_name", group_name);
            map.put("target_vid", target_vid);
            map.put("call_type", call_type);
            map.put("group_jid", group_jid);
            map.put("caller_name", caller_name);
            new OkHttpAsync().callAsJsonReq(AppUrl.SEND_VOIP_PUSH, null, null, map, new ResponseCallback() {
                @Override
                public void onSuccess(JsonObject response) {
                    if (response != null) {
                        // Only a non-zero retCode is treated as an error, and the server's
                        // status_msg is shown; the call continues either way.
                        if (response.get("retCode").getAsInt() != 0) {
                            //error case
                            String status_msg = response.get("status_msg").getAsString();
                            if(status_msg!=null){
                                Toast.makeText(JitsiCallActivity.this, status_msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        sendEvent("video_session_key_fail");
                    }
                }

                @Override
                public void onFailed(Exception e) {
                    // A failed push leaves the conference running, unlike a failed token request,
                    // which closes the screen.
                    Toast.makeText(JitsiCallActivity.this, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
                    sendEvent("video_session_key_fail");
                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void v(String message, Object... extras) {
        // Verbose SDK log lines are forwarded to StarLogger under this class's tag; empty messages
        // are dropped.
        if(!TextUtils.isEmpty(message))
            StarLogger.traceJitsi(TAG,message,extras);
    }
}
