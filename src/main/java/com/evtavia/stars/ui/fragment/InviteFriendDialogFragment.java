/*
 * Runs a dialog that sends an invite to one address, either an email or a phone number with a
 * country code. The first time the view is built, it reads the arguments, shows only the email
 * field or the phone fields, and starts a background thread that calls getInviteDetails. That
 * call's "invite_url" fills the read-only message from a group or app template. Tapping invite
 * checks the chosen field and the message, logs a tracking event, and posts the invite
 * asynchronously with action "send_invite", and parseResponse turns the reply into an alert or a
 * snackbar. from_group, the group strings, jid and isEmailSelected are set from the arguments
 * before the thread starts, and both requests read them.
 */
package com.evtavia.stars.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.ui.XmppActivity;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.DialogCallBack;
import com.rilixtech.CountryCodePicker;
import com.brivania.common.Logger;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.caller.OkHttpSync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;
import com.brivania.networking.util.ConnectionDetector;
import com.brivania.networking.view.CustomProgress;

import java.util.HashMap;

import org.json.JSONObject;

public class InviteFriendDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Cached root view: onCreateView inflates, reads arguments and starts the invite-details fetch
     * only while this is null, so a later call returns the same view without fetching again.
     */
    View view;
    AppCompatButton btn_cancel, btn_invite;
    EditText ed_email, ed_msg, ed_phone_number;

    XmppActivity activity;
    Context context;

    TextInputLayout email_layout, msg_layout;
    /**
     * Replaced in onCreateView by the "isEmailSelected" argument, whose default there is false, so
     * without that key the phone fields are shown.
     */
    boolean isEmailSelected = true;

    CountryCodePicker ed_country_code;
    LinearLayout number_layout;
    /**
     * Stay empty unless from_group is true; they are trimmed when put into the template and the
     * group request.
     */
    String group_number = "", group_name = "", group_pin = "";
    boolean from_group = false;
    /**
     * Sent as "vid" in both the invite-details request and the send request.
     */
    String jid;
    CustomProgress progress;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an XmppActivity, or this cast throws ClassCastException.
        activity = (XmppActivity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_invite_dialog, container, false);

            if(getArguments()!=null){
                from_group = getArguments().getBoolean("from_group",false);
            }

            // from_group can only be true when arguments exist, so these reads cannot hit null
            // arguments.
            if(from_group){
                group_number = getArguments().getString("group_number", "");
                group_name = getArguments().getString("group_name","");
                group_pin = getArguments().getString("group_pin","");
            }

            progress = new CustomProgress(context);
            ed_email = view.findViewById(R.id.ed_email);
            ed_msg = view.findViewById(R.id.ed_msg);
            btn_cancel = view.findViewById(R.id.btn_cancel);
            btn_invite = view.findViewById(R.id.btn_invite);
            ed_phone_number = view.findViewById(R.id.ed_phone_number);

            email_layout = view.findViewById(R.id.email_layout);
            msg_layout = view.findViewById(R.id.msg_layout);

            ed_country_code = view.findViewById(R.id.ed_country_code);
            number_layout = view.findViewById(R.id.number_layout);


            // Arguments are required from here on, since this read has no null check; without a
            // "jid" key, vid is sent as null.
            jid = getArguments().getString("jid");
            // The message is filled in from the invite details and is read-only
            ed_msg.setFocusable(false);
            ed_msg.setClickable(false);
            ed_msg.setCursorVisible(false);

            // Set before the thread below starts, because getInviteDetails uses it to pick the
            // "MAIL" or "SMS" channel.
            isEmailSelected = getArguments().getBoolean("isEmailSelected", false);

            if (isEmailSelected) {
                number_layout.setVisibility(View.GONE);
                email_layout.setVisibility(View.VISIBLE);
            } else {
                number_layout.setVisibility(View.VISIBLE);
                email_layout.setVisibility(View.GONE);
            }

            btn_cancel.setOnClickListener(this);
            btn_invite.setOnClickListener(this);


            // The invite details are fetched off the main thread and filled in on it. Any failure,
            // a null response or a missing "invite_url" leaves the message empty. The invite button
            // then stops at "Message field can't be empty."
            new Thread(() -> {
                JsonObject object = getInviteDetails();
                // The fetch ran off the main thread, so the EditText is filled on the UI thread.
                activity.runOnUiThread(() -> {
                    try {
                        if(object!=null){
                            Logger.e("Response",object.toString());
                            if(!object.get("invite_url").isJsonNull()){
                                String invite_url = object.get("invite_url").getAsString();
                                String shareMsg = "";
                                if(from_group){
                                    // Group template arguments in order: group name, invite URL,
                                    // group number, group pin.
                                    shareMsg = getString(R.string.group_share_msg, group_name.trim(), invite_url, group_number.trim(),group_pin.trim());
                                }else {
                                    String star_pin = AppData.getString(context, "star_pin");
                                    // App template arguments in order: invite URL, stored
                                    // "user_name", stored "star_pin".
                                    shareMsg = getString(R.string.app_share_msg, invite_url, AppData.getString(context, "user_name"), star_pin);
                                }

                                ed_msg.setText(shareMsg);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }).start();
        }

        return view;
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes the dialog span the screen width and wrap its content height; this runs once the
        // dialog and its window exist.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_invite) {
            JsonObject body = new JsonObject();
            String vid = jid;
            // Stored password, or "" if none; it goes out with jid on every invite.
            String vpass = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "");
            try {
                if (isEmailSelected) {
                    // Old errors are cleared first; the email is checked before the message, so
                    // only the first failing field shows an error.
                    email_layout.setError("");
                    msg_layout.setError("");
                    String email_address = ed_email.getText().toString().trim();
                    String ed_msg_str = ed_msg.getText().toString().trim();
                    if (email_address.isEmpty()) {
                        email_layout.setError("Email field can't be empty.");
                        return;
                    }
                    if (ed_msg_str.isEmpty()) {
                        msg_layout.setError("Message field can't be empty.");
                        return;
                    }
                    body.addProperty("vid", vid);
                    body.addProperty("vpass", vpass);
                    body.addProperty("type", "email");
                    // "oneToOneChat" is sent even when the dialog was opened from a group.
                    body.addProperty("invite_type", "oneToOneChat");
                    body.addProperty("email_address", email_address);

                    try {
                        JSONObject obj = new JSONObject();
                        // The group event name and group_number mark group invites. Any error
                        // while building the event is caught here, so the invite is still sent.
                        if(from_group){
                            obj.put("group_number",group_number);
                            obj.put("email_address",email_address);


                            Logger.trackMixpanel(context, "groupinvite_panel_sendemail_sent", obj);
                        } else {
                            obj.put("email_address",email_address);

                            Logger.trackMixpanel(context, "invite_panel_sendemail_sent", obj);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }


                } else {
                    // Only the message error is cleared, because an empty number is reported by a
                    // toast rather than a field error.
                    msg_layout.setError(null);

                    String ccp = ed_country_code.getSelectedCountryCodeWithPlus();
                    String ph = ed_phone_number.getText().toString().trim();
                    String ed_msg_str = ed_msg.getText().toString().trim();
                    if (ph.isEmpty()) {
                        Toast.makeText(activity, "Empty number field.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (ed_msg_str.isEmpty()) {
                        msg_layout.setError("Message field can't be empty.");
                        return;
                    }

                    body.addProperty("vid", vid);
                    body.addProperty("vpass", vpass);
                    body.addProperty("type", "sms");
                    body.addProperty("invite_type", "oneToOneChat");
                    // Country code with plus joined to the trimmed digits, for example "+1" and
                    // "5551234" give "+15551234".
                    body.addProperty("phone_number", ccp + ph);

                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("phone_number",ccp + ph);

                        if(from_group) {
                            obj.put("group_number", group_number);
                            Logger.trackMixpanel(context, "groupinvite_panel_sendtext_sent", obj);
                        }
                        else {
                            Logger.trackMixpanel(context, "invite_panel_sendtext_sent", obj);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Sends the message as shown, untrimmed, though the empty check used the trimmed
                // text.
                body.addProperty("invite_text", ed_msg.getText().toString());

                HashMap<String, String> header = new HashMap<>();
                header.put("action", "send_invite");
                header.put("Content-Type","application/json");
                // When offline, only a snackbar appears and no request is made.
                if (ConnectionDetector.isConnected(context)) {
                    // An open progress dialog is closed before show() so a second tap doesn't
                    // stack it.
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    progress.show();
                    // Both callbacks close the progress dialog; a failure gives the user no other
                    // feedback.
                    new OkHttpAsync().callAsJsonReq(AppUrl.API_URL, header, body, null, new ResponseCallback() {
                        @Override
                        public void onSuccess(JsonObject jsonObject) {
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }

                            parseResponse(jsonObject.toString());
                        }

                        @Override
                        public void onFailed(Exception e) {
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                        }
                    });
                } else {
                    activity.showSnackBar(getString(R.string.no_internet_access));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.btn_cancel) {
            dismiss();
        }
    }

    /**
     * Runs on the background thread and blocks on OkHttpSync. A "togroup" body carries the group
     * fields and a "toapp" body the sender name and pin, and both carry the feature, campaign,
     * channel and stage fields. The action header tells the server which kind of invite it is. Any
     * exception, including a null response reaching toString, returns null.
     */
    private JsonObject getInviteDetails() {
        String pin = AppData.getString(context, "star_pin");
        String name = AppData.getString(context, "full_name");
        String sender_username = AppData.getString(context, "user_name");
        String url = AppUrl.GET_STARS_APP;
        JsonObject body = new JsonObject();
        String vpass = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "");
        if(from_group){
            body.addProperty("vid", jid);
            body.addProperty("vpass", vpass);
            body.addProperty("type", "togroup");
            body.addProperty("group_number", group_number.trim());
            body.addProperty("group_pin", group_pin.trim());
            body.addProperty("group_name",group_name.trim());
            body.addProperty("feature","invite");
            body.addProperty("campaign","new user");
            body.addProperty("channel",isEmailSelected?"MAIL":"SMS");
            body.addProperty("stage","new user");
            body.addProperty("sender_user_name",sender_username);

        }else{
            body.addProperty("vid", jid);
            body.addProperty("vpass", vpass);
            body.addProperty("type", "toapp");
            body.addProperty("sender_user_name", sender_username);
            body.addProperty("sender_name", name);
            body.addProperty("sender_pin", pin);
            body.addProperty("feature","invite");
            body.addProperty("campaign","new user");
            body.addProperty("channel",isEmailSelected?"MAIL":"SMS");
            body.addProperty("stage","new user");
        }

        // Added to both kinds of request body.
        body.addProperty("link_vendor", "firebase");
        // Log the request without the password
        JsonObject loggedBody = body.deepCopy();
        loggedBody.remove("vpass");
        Logger.e("getInviteDetails", loggedBody.toString());
        JsonObject responseObject = null;
        try {
            HashMap<String, String> header = new HashMap<>();
            // The action header must match the body's "type": get_group_invite with togroup,
            // get_app_invite with toapp.
            header.put("action", from_group?"get_group_invite":"get_app_invite");
            responseObject = new OkHttpSync().call(url, header, body);
            Logger.e("getInviteDetails", responseObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            responseObject = null;
        }
        return responseObject;
    }


    /**
     * "retCode" "0" means success, and the dialog closes only when the success alert is dismissed.
     * An absent "status" reads as "", so the "retCode" "1" branch is reached whenever "status" is
     * not "error".
     */
    private void parseResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            // retCode "0" is tested before status, so a success reply shows the alert even if it
            // also has an error status.
            if (object.optString("retCode").equals("0")) {
                activity.showDefaultAlert(activity, "You have invited successfully.", false, new DialogCallBack() {
                    @Override
                    public void onDismiss() {
                        InviteFriendDialogFragment.this.dismiss();
                    }
                });
            } else if (object.optString("status").equals("error")) {
                // getString throws if "status_msg" is absent; the catch below then swallows it,
                // and nothing is shown.
                String msg = object.getString("status_msg");
                activity.showSnackBar(msg);
            } else if (object.optString("retCode").equals("1")) {
                String msg = object.getString("error_text");
                activity.showSnackBar(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
