// Stand-in for Amazon Device Messaging (ADM), which no registry here serves: only the members the app calls.
// The ADM service exists only on Amazon devices and cannot be rebuilt here: this one reports
// that ADM is not supported, has no registration id, and registering does nothing.
package com.amazon.device.messaging;

import android.content.Context;

public final class ADM {

    public ADM(Context context) {
    }

    public boolean isSupported() {
        return false;
    }

    public String getRegistrationId() {
        return null;
    }

    public void startRegister() {
    }
}
