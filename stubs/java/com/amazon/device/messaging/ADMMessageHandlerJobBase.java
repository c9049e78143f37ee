// Stand-in for Amazon Device Messaging (ADM), which no registry here serves: only the members the app calls.
// A JobService whose hooks are never called: no ADM service delivers anything here.
package com.amazon.device.messaging;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

public abstract class ADMMessageHandlerJobBase extends JobService {

    public ADMMessageHandlerJobBase() {
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistrationError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    public final boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        return false;
    }
}
