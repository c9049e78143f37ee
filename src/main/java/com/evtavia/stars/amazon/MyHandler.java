/*
 * Handles ADM events through the intent-based API: it stores a new registration id under the
 * shared token key and logs registration errors, while unregistration and incoming messages are
 * ignored.
 */
package com.evtavia.stars.amazon;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.evtavia.stars.utils.AppData;
import com.brivania.common.Logger;

public class MyHandler extends ADMMessageHandlerBase {


    public MyHandler() {
        super(MyHandler.class.getName());
    }

    @Override
    protected void onRegistrationError(String reason) {
        Logger.e("PUSH", "RegError " + reason);
    }

    @Override
    protected void onUnregistered(String oldRegistrationId) {

    }

    @Override
    protected void onRegistered(String newRegistrationId) {
        // This writes the same preference file and key as the job-based handler, so both ADM paths
        // keep a single stored token.
        AppData.save("GLOBAL_PREF", getBaseContext(), "FIREBASE_TOKEN", newRegistrationId);
        Logger.e("PUSH", "REG " + newRegistrationId);
    }

    /**
     * This receiver routes ADM broadcasts to MyHandler.
     */
    public static class MessageAlertReceiver extends ADMMessageReceiver {
        public MessageAlertReceiver() {
            super(MyHandler.class);
        }
    }

    protected void onMessage(Intent intent) {
    }
}
