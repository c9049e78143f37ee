/*
 * Hands an incoming call to Android Telecom through a self-managed phone account that points at
 * MyConnectionService. initializeCall registers the account, packs the model's fields into extras
 * under the keys MyConnectionService reads back, and asks Telecom for a new incoming call. Telecom
 * then calls the service to build the CallConnection. If any step throws, the phone-account
 * settings screen opens instead.
 */
package com.evtavia.stars.call;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.evtavia.stars.utils.IncomingCallModel;
import com.brivania.common.Logger;

public class CallHandler {

    public void initializeCall(Context context, IncomingCallModel incomingCallModel) {
        // Below API 23 nothing happens, so the call is neither shown nor reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(new ComponentName(context, MyConnectionService.class),
                        "Stars");
                // CAPABILITY_SELF_MANAGED lets the app show its own call UI instead of the system
                // dialer's.
                PhoneAccount phoneAccount = PhoneAccount.builder(phoneAccountHandle, "Stars").setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build();
                telecomManager.registerPhoneAccount(phoneAccount);
                Bundle bundle = new Bundle();
                // Every call uses the same fixed tel URI; the caller's details travel in the
                // string extras below.
                Uri custom_uri = Uri.fromParts("tel", "+555", null);
                bundle.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, custom_uri);
                bundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
                // These keys must match the ones MyConnectionService.createConnection reads;
                // mesg_type is stored under the key type.
                bundle.putString("body", incomingCallModel.getBody());
                bundle.putString("title", incomingCallModel.getTitle());
                bundle.putString("type", incomingCallModel.getMesg_type());
                bundle.putString("jid", incomingCallModel.getJid());
                bundle.putString("target_jid", incomingCallModel.getTarget_jid());
                bundle.putString("channel_id", incomingCallModel.getChannel_id());
                bundle.putString("vid", incomingCallModel.getVid());
                bundle.putString("caller_name", incomingCallModel.getCaller_name());
                bundle.putString("call_type", incomingCallModel.getCallType());
                Logger.d("CallHandler", "addNewIncomingCall1");
                // Telecom then calls MyConnectionService.onCreateIncomingConnection with these
                // extras, or onCreateIncomingConnectionFailed if the request fails.
                telecomManager.addNewIncomingCall(phoneAccountHandle, bundle);
                Logger.d("CallHandler", "addNewIncomingCall2");
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, from registering the account or from adding the call, opens the
                // account settings; the current call is not retried.
                openChangeAccount(context);
            }
        }
    }

    private void openChangeAccount(Context context) {
        Intent intent;
        // The match ignores case, so any spelling of the manufacturer name takes this branch.
        if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
            intent = new Intent();
            intent.setComponent(new ComponentName(
                    "com.android.server.telecom",
                    "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
        } else {
            intent = new Intent();
            intent.setAction(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS);
        }
        // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
