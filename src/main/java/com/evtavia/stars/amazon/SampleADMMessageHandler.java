/*
 * Handles ADM events through the intent-based API, logging each registration event and passing the
 * new or old id to MyServerMsgHandler, which only logs it. Unlike the other handlers, it saves no
 * token, and incoming messages are dropped.
 */
package com.evtavia.stars.amazon;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.brivania.common.Logger;

public class SampleADMMessageHandler extends ADMMessageHandlerBase {

    public SampleADMMessageHandler() {
        super(SampleADMMessageHandler.class.getName());
    }

    @Override
    protected void onRegistered(String newRegistrationId) {
        Logger.e("ADMSampleIntentBase", "SampleADMMessageHandler:onRegistered");
        Logger.e("ADMSampleIntentBase", newRegistrationId);
        // MyServerMsgHandler has no fields, so a fresh instance per event carries nothing over.
        MyServerMsgHandler  serverMsgHandler = new MyServerMsgHandler();
        serverMsgHandler.registerAppInstance(this.getApplicationContext(), newRegistrationId);
    }

    @Override
    protected void onUnregistered(String oldRegistrationId) {
        Logger.e("ADMSampleIntentBase", "SampleADMMessageHandler:onUnregistered");
        MyServerMsgHandler  serverMsgHandler = new MyServerMsgHandler();
        serverMsgHandler.unregisterAppInstance(this.getApplicationContext(), oldRegistrationId);
    }

    @Override
    protected void onRegistrationError(String reason) {
        Logger.e("ADMSampleIntentBase", "SampleADMMessageHandler:onRegistrationError " + reason);
    }

    @Override
    protected void onMessage(Intent intent) {
    }
}
