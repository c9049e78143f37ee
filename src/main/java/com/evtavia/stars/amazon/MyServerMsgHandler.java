/*
 * Logs registration and unregistration ids at error level; neither method sends anything or reads
 * the context.
 */
package com.evtavia.stars.amazon;

import android.content.Context;

import com.brivania.common.Logger;

public class MyServerMsgHandler {

	public void registerAppInstance(Context context, String registrationId) {
	    Logger.e("ADMMessenger", "Sending registration id to 3rd party server " + registrationId);
	}

	public void unregisterAppInstance(Context context, String registrationId) {
        Logger.e("ADMMessenger", "Sending unregistration id to 3rd party server " + registrationId);
	}
}
