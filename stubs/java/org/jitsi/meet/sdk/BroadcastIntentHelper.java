// Stand-in for the Jitsi Meet SDK, which no registry here serves: only the members the app calls.
package org.jitsi.meet.sdk;

import android.content.Intent;

public final class BroadcastIntentHelper {
    private static final String ACTION_HANG_UP = "org.jitsi.meet.HANG_UP";

    private BroadcastIntentHelper() {
    }

    /** An intent asking the conference to hang up; nothing here listens for it. */
    public static Intent buildHangUpIntent() {
        return new Intent(ACTION_HANG_UP);
    }
}
