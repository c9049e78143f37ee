// Stand-in for Amazon Device Messaging (ADM), which no registry here serves: only the members the app calls.
// Receives nothing here: no ADM service sends its broadcasts, so the handler classes are only accepted.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass) {
    }

    public void registerJobServiceClass(Class<? extends ADMMessageHandlerJobBase> jobHandlerClass, int jobId) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
