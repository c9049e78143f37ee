/*
 * Shows a bottom sheet offering three ways to invite people: to the app, or to a group when the
 * arguments carry from_group. setupDialog reads the group fields, fills the labels for the chosen
 * mode and starts getInviteDetails at once. That request's asynchronous reply fills json and body.
 * The email and text rows pass body, the group number and pin and the user's bare JID to
 * InviteFriendDialogFragment. The share row dismisses the sheet and calls tellFriends, which
 * builds a message from json. setAccount must run before the dialog is set up, because myJid is
 * dereferenced when the request is built.
 */
package com.evtavia.stars.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.JsonObject;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.ui.XmppActivity;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.xmpp.jid.Jid;
import com.brivania.common.Logger;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;

import java.util.HashMap;

import org.json.JSONObject;

public class ShareOneTouchAlertNewBottom extends BottomSheetDialogFragment {

    /**
     * Set in onAttach by casting the host context, so a host that is not an XmppActivity makes
     * attaching throw ClassCastException.
     */
    XmppActivity activity;
    Context context;
    /**
     * Its bare form goes out as vid in the request and as jid to the invite dialog; it is assigned
     * only through setAccount.
     */
    Jid myJid;

    /**
     * Filled from the reply's invite_text field; it stays null until the request succeeds, and a
     * row tapped before then passes that null on.
     */
    String body;
    /**
     * Holds the whole server reply; it is null until onSuccess, and is reset to null if sending
     * the request throws.
     */
    JsonObject json = null;
    /**
     * The three group fields are read from the arguments only in group mode; otherwise they stay
     * empty strings and are still passed on as number and pin.
     */
    String group_number = "";
    String group_name = "";
    String group_pin = "";
    boolean from_group = false;
    String subject;
    /**
     * Set when the share row is tapped before json exists; the reply callbacks clear it and then
     * either share or show an error toast.
     */
    boolean shareWhenReady = false;

    public ShareOneTouchAlertNewBottom() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = (XmppActivity) context;
    }

    public void setAccount(Account account, Jid jid) {
        myJid = jid;
    }

    /**
     * Builds the sheet when the framework creates the dialog; from_group is settled first because
     * both the labels and the request type depend on it.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        View view = View.inflate(getContext(), R.layout.invite_option_bottomsheet, null);
        dialog.setContentView(view);

        // Without arguments from_group stays false, so the sheet falls back to the app invite.
        if (getArguments() != null) {
            from_group = getArguments().getBoolean("from_group", false);
        }
        // Missing group keys default to empty strings rather than null, so the later trim calls in
        // getInviteDetails and tellFriends do not fail.
        if (from_group) {
            group_number = getArguments().getString("group_number", "");
            group_name = getArguments().getString("group_name", "");
            group_pin = getArguments().getString("group_pin", "");
        }

        TextView header = view.findViewById(R.id.txt_header);
        TextView shareDesc = view.findViewById(R.id.txt_share_pin_desc);
        TextView mailDesc = view.findViewById(R.id.txt_share_email_desc);
        TextView textDesc = view.findViewById(R.id.txt_share_mobile_desc);
        TextView share = view.findViewById(R.id.txt_share_pin);
        TextView sendMail = view.findViewById(R.id.txt_share_email);
        TextView sendText = view.findViewById(R.id.txt_share_mobile);
        if (from_group) {
            share.setText(R.string.share);
            sendMail.setText(R.string.send_group_invite_email_for_me);
            sendText.setText(R.string.send_group_invite_text_for_me);
            header.setText(R.string.invite_friends_to_your_group);
            shareDesc.setText(R.string.share_group_number);
            mailDesc.setText(R.string.stars_will_mail);
            textDesc.setText(R.string.stars_will_email_group);
        } else {
            share.setText(R.string.share);
            sendMail.setText(R.string.send_invite_email_for_me);
            sendText.setText(R.string.send_invite_text_for_me);
            header.setText(R.string.invite_friends_to_stars);
            shareDesc.setText(R.string.share_your_stars_username);
            mailDesc.setText(R.string.stars_will_email_username);
            textDesc.setText(R.string.stars_will_text_username);
        }

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // The request starts as soon as the sheet is built so json and body are likely ready
        // before a row is tapped; the row handlers do not wait for it.
        getInviteDetails("android");

        LinearLayout mail = view.findViewById(R.id.star_mail_layout);
        LinearLayout text = view.findViewById(R.id.star_mobile_layout);

        // Logs an analytics event, tagged with the group number in group mode, then opens the
        // invite dialog in email mode.
        mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (from_group) {
                    try {
                        // JSONObject.put declares a checked JSONException, hence the try; a
                        // failure only skips the event.
                        JSONObject eventProps = new JSONObject();
                        eventProps.put("group_number", group_number);
                        Logger.trackMixpanel(context, "groupinvite_panel_sendemail_click", eventProps);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.trackMixpanel(context, "invite_panel_sendemail_click", null);
                }
                Bundle bundle;
                // When arguments exist the same Bundle is reused, so the keys below are added on
                // top of from_group and the group fields it already holds.
                if (getArguments() == null) {
                    bundle = new Bundle();
                } else {
                    bundle = getArguments();
                }
                bundle.putBoolean("isEmailSelected", true);
                bundle.putString("body", body);
                bundle.putString("number", group_number);
                bundle.putString("pin", group_pin);
                bundle.putString("jid", myJid.toBareJid().toString());
                InviteFriendDialogFragment fragment = new InviteFriendDialogFragment();
                fragment.setArguments(bundle);
                fragment.show(activity.getSupportFragmentManager(), "");
                // Dismissed after showing, so the invite dialog takes the sheet's place.
                dismiss();
            }
        });
        // Works like the email row, except that isEmailSelected is false and a different event
        // name is logged.
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (from_group) {
                    try {
                        JSONObject eventProps = new JSONObject();
                        eventProps.put("group_number", group_number);
                        Logger.trackMixpanel(context, "groupinvite_panel_sendtext_click", eventProps);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.trackMixpanel(context, "invite_panel_sendtext_click", null);
                }
                Bundle bundle;
                if (getArguments() == null) {
                    bundle = new Bundle();
                } else {
                    bundle = getArguments();
                }
                bundle.putBoolean("isEmailSelected", false);
                bundle.putString("body", body);
                bundle.putString("number", group_number);
                bundle.putString("pin", group_pin);
                bundle.putString("jid", myJid.toBareJid().toString());
                InviteFriendDialogFragment fragment = new InviteFriendDialogFragment();
                fragment.setArguments(bundle);
                fragment.show(activity.getSupportFragmentManager(), "");
                dismiss();
            }
        });
        LinearLayout shareAction = view.findViewById(R.id.share_layout);
        // The sheet is dismissed before sharing; tellFriends works through the activity and
        // context fields, not the sheet's view, so it still runs afterwards.
        shareAction.setOnClickListener(v -> {
            if (from_group) {
                try {
                    JSONObject eventProps = new JSONObject();
                    eventProps.put("group_number", group_number);
                    Logger.trackMixpanel(context, "groupinvite_panel_share_click", eventProps);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Logger.trackMixpanel(context, "invite_panel_share_click", null);
            }
            dismiss();
            tellFriends();
        });
    }

    /**
     * Builds the share text from json: the title comes from invite_subject, and the invite URL is
     * formatted into a message. That message carries either the trimmed group name, number and
     * pin, or the stored user_name and star_pin. For example, a group_name of " Team " goes into
     * the message as "Team".
     */
    public void tellFriends() {
        try {
            if (json==null){
                // The sheet is already dismissed; the share goes out when the invite details arrive.
                shareWhenReady = true;
                getInviteDetails("android");
            }
            // The request is asynchronous, so json is normally still null here and this call ends;
            // onSuccess calls back in after clearing shareWhenReady.
            if (json == null) {
                return;
            }
            String title="";
            String url = "";
            // A key that is present but JSON null keeps the empty default; an absent key makes get
            // return null, and the catch below then shows the error toast.
            if (!json.get("invite_subject").isJsonNull()) {
                title = json.get("invite_subject").getAsString();
            }
            // When invite_url is null, url stays empty and the shared text is just the title.
            if (!json.get("invite_url").isJsonNull()) {
                url = json.get("invite_url").getAsString();
                if (from_group) {
                    url = context.getString(R.string.group_share_msg, group_name.trim(), url, group_number.trim(), group_pin.trim());
                } else {
                    String sender_pin = AppData.getString(context, "star_pin");
                    url = context.getString(R.string.app_share_msg, url, AppData.getString(context, "user_name"), sender_pin);
                }
            }
            // The clipboard receives the title and the message joined by one space, while the
            // intent carries them as separate subject and text extras.
            String textToShare = title + " " + url;
            copyToClipBoard(textToShare);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);

            // createChooser shows the system picker even when a default app for text/plain exists.
            activity.startActivity(Intent.createChooser(sendIntent, "Share Stars!"));
        } catch (Exception ex) {
            // Any failure while building or sending shows a generic error toast.
            ex.printStackTrace();
            Toast.makeText(context, context.getString(R.string.something_went_wrong_try_later), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The toast appears only when the activity reports that the copy succeeded.
     */
    private void copyToClipBoard(String text) {
        boolean copied = activity.copyTextToClipboard(text, R.string.stars);

        if (copied) {
            Toast.makeText(context, R.string.stars_username_and_pin, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts a JSON body whose type field (togroup or toapp) and action header both follow
     * from_group. Sender details come from AppData, where missing keys read as empty strings, and
     * vpass comes from the app's shared preferences.
     */
    private void getInviteDetails(String type) {
        String sender_pin = AppData.getString(context, "star_pin");
        String sender_full_name = AppData.getString(context, "full_name");
        String sender_user_name = AppData.getString(context, "user_name");
        String url = AppUrl.GET_STARS_APP;
        JsonObject data = new JsonObject();
        String vPass = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "");
        // Group mode sends the trimmed group number, pin and name with channel SMS; app mode sends
        // the sender's full name and pin with channel MAIL.
        if (from_group) {
            data.addProperty("vid", myJid.toBareJid().toString());
            data.addProperty("vpass", vPass);
            data.addProperty("type", "togroup");
            data.addProperty("group_number", group_number.trim());
            data.addProperty("group_pin", group_pin.trim());
            data.addProperty("group_name", group_name.trim());
            data.addProperty("feature", "invite");
            data.addProperty("campaign", "new user");
            data.addProperty("channel", "SMS");
            data.addProperty("stage", "new user");
            data.addProperty("sender_user_name", sender_user_name);
        } else {
            data.addProperty("vid", myJid.toBareJid().toString());
            data.addProperty("vpass", vPass);
            data.addProperty("type", "toapp");
            data.addProperty("sender_user_name", sender_user_name);
            data.addProperty("sender_name", sender_full_name);
            data.addProperty("sender_pin", sender_pin);
            data.addProperty("feature", "invite");
            data.addProperty("campaign", "new user");
            data.addProperty("channel", "MAIL");
            data.addProperty("stage", "new user");
        }
        data.addProperty("link_vendor", "firebase");
        try {
            // the password is left out of the logged request
            JsonObject logged = data.deepCopy();
            logged.remove("vpass");
            Logger.e("getInviteDetails", logged.toString());
            HashMap<String, String> header = new HashMap<>();
            header.put("action", from_group ? "get_group_invite" : "get_app_invite");
            new OkHttpAsync().callAsJsonReq(url, header, data, null, new ResponseCallback() {
                @Override
                public void onSuccess(JsonObject result) {
                    // json takes the result even when it is null, before any field is read.
                    json = result;
                    if (result != null) {
                        Logger.e("getInviteDetails", result.toString());
                        if (!result.get("invite_subject").isJsonNull()) {
                            subject = result.get("invite_subject").getAsString();
                        }
                        if (!result.get("invite_text").isJsonNull()) {
                            body = result.get("invite_text").getAsString();
                        }
                    }
                    // The flag is cleared before tellFriends runs, so a non-null json is shared at
                    // once instead of starting another request.
                    if (shareWhenReady) {
                        shareWhenReady = false;
                        tellFriends();
                    }
                }

                @Override
                public void onFailed(Exception ex) {
                    // A failed request reports an error only when a share is waiting; otherwise it
                    // passes silently and body keeps its earlier value.
                    if (shareWhenReady) {
                        shareWhenReady = false;
                        Toast.makeText(context, context.getString(R.string.something_went_wrong_try_later), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while sending land here; the reply arrives later through the
            // callback.
            json = null;
            e.printStackTrace();
        }
    }
}
