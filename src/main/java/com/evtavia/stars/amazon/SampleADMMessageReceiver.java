/*
 * Routes ADM broadcasts to the intent-based handler and, when the job API exists, also registers
 * the job-based handler under a fixed job id.
 */
package com.evtavia.stars.amazon;

import com.amazon.device.messaging.ADMMessageReceiver;

public class SampleADMMessageReceiver extends ADMMessageReceiver {
    public SampleADMMessageReceiver() {
        super(SampleADMMessageHandler.class);

        if (ADMHelper.IS_ADM_V2) {
            registerJobServiceClass(SampleADMMessageHandlerJobBase.class, 1324124);
        }
    }
}
