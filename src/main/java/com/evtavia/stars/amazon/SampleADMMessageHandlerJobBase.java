/*
 * Handles ADM events through the job-based API: it saves and reports the registration token and
 * turns each push into either an incoming-call screen or a notification. onMessage reads the
 * string extras and drops the push, after tracking an invalid_jid event, when the jid fails
 * validation. It then branches on mesg_type: voip_push bodies are parsed as JSON and shown as a
 * call if at most 30 seconds old, or otherwise as a missed-call alert, and every other type goes
 * to NotificationHandler. Each failure is caught and printed, so a bad push is dropped rather than
 * crashing the job.
 */
package com.evtavia.stars.amazon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerJobBase;
import com.evtavia.stars.R;
import com.evtavia.stars.services.TempNotificationService;
import com.evtavia.stars.ui.IncomingCallActivity;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.IncomingCallModel;
import com.evtavia.stars.utils.NotificationHandler;
import com.evtavia.stars.xmpp.jid.Jid;
import com.brivania.common.Logger;

import java.util.Calendar;

import org.json.JSONObject;

public class SampleADMMessageHandlerJobBase extends ADMMessageHandlerJobBase {
    @Override
    protected void onRegistered(Context context, String newRegistrationId) {
        // This uses the same preference and key as MyHandler, so either ADM path updates one
        // stored token.
        AppData.save("GLOBAL_PREF", context, "FIREBASE_TOKEN", newRegistrationId);
        Logger.e("ADMSampleJobBase", "SampleADMMessageHandlerJobBase:onRegistered");
        Logger.e("ADMSampleJobBase", newRegistrationId);
        MyServerMsgHandler  serverMsgHandler = new MyServerMsgHandler();
        serverMsgHandler.registerAppInstance(context.getApplicationContext(), newRegistrationId);
    }

    @Override
    protected void onUnregistered(Context context, String oldRegistrationId) {
        Logger.e("ADMSampleJobBase", "SampleADMMessageHandlerJobBase:onUnregistered");
        MyServerMsgHandler  serverMsgHandler = new MyServerMsgHandler();
        serverMsgHandler.unregisterAppInstance(context.getApplicationContext(), oldRegistrationId);
    }

    @Override
    protected void onRegistrationError(Context context, String reason) {
        Logger.e("ADMSampleJobBase", "SampleADMMessageHandlerJobBase:onRegistrationError " + reason);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // getExtras can return null; the first getString then throws, and the outer catch drops
        // the push.
        final Bundle extras = intent.getExtras();
        try {
            String jid = extras.getString("jid");
            String body = extras.getString("body");
            String id = extras.getString("id");
            // A missing mesg_type makes the equals call below throw, which also ends in the outer
            // catch.
            String mesg_type = extras.getString("mesg_type");
            String title = extras.getString("title");

            // Validation runs before the type branch, so a push with a bad jid yields only the
            // tracking event.
            if (!Jid.validateJid(jid)) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("fromjid", jid);
                    Logger.trackMixpanelIgnoreState(context, "invalid_jid", obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            if (mesg_type.equals("voip_push")) {
                try {
                    // getString throws when any of the six required keys is missing, so the inner
                    // catch runs and neither a call screen nor an alert appears.
                    JSONObject jsonObject = new JSONObject(body);
                    String caller_title = jsonObject.getString("title");
                    String caller_name = jsonObject.getString("caller_name");
                    String call_type = jsonObject.getString("call_type");
                    String target_vid = jsonObject.getString("target_vid");
                    String vid = jsonObject.getString("vid");
                    String channel_id = jsonObject.getString("channel_id");
                    // optLong yields 0 when push_timestamp is absent, which makes the age huge and
                    // forces the missed-call branch.
                    long push_timestamp = jsonObject.optLong("push_timestamp");
                    // Both times are in seconds. For example, with now at 1000 and a push at 975
                    // the age is 25, so the call screen opens; a push at 960 gives 40, so the
                    // missed-call alert is shown.
                    long currentTimeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
                    long seconds = (currentTimeStamp - push_timestamp);
                    // A timestamp in the future gives a negative age, which also counts as fresh.
                    if (seconds <= 30) {
                        IncomingCallModel incomingCallModel = new IncomingCallModel();
                        incomingCallModel.setBody(caller_name);
                        incomingCallModel.setTitle(caller_title);
                        incomingCallModel.setMesg_type(mesg_type);
                        // vid gets the "vid" value and target_jid gets the "target_vid" value.
                        incomingCallModel.setJid(jid);
                        incomingCallModel.setVid(vid);
                        incomingCallModel.setCall_type(call_type);
                        incomingCallModel.setTarget_jid(target_vid);
                        // The model id is the current time in milliseconds, not the push's id
                        // extra.
                        incomingCallModel.setId(String.valueOf(System.currentTimeMillis()));
                        incomingCallModel.setChannel_id(channel_id);
                        incomingCallModel.setCaller_name(caller_name);
                        Intent incomingCallIntent = new Intent(context, IncomingCallActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // a non-Activity context.
                        incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        incomingCallIntent.putExtra("data", incomingCallModel);
                        context.startActivity(incomingCallIntent);
                    } else {
                        // A late call becomes a one-off alert naming the caller, with a null
                        // intent argument.
                        TempNotificationService tempNotificationService = new TempNotificationService(context);
                        tempNotificationService.createAlertNotificationWithIntent(context, context.getString(R.string.stars_call), context.getString(R.string.you_missed_call_from, caller_name), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Every type other than voip_push goes here with all five extras, even null ones,
                // and init starts the handling.
                NotificationHandler notificationHandler = new NotificationHandler(context, jid, body, id, mesg_type, title);
                notificationHandler.init();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
