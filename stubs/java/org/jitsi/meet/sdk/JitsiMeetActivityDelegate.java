// Stand-in for the Jitsi Meet SDK, which no registry here serves: only the members the app calls.
// The host lifecycle calls have no engine to forward to here, so each one does nothing.
package org.jitsi.meet.sdk;

import android.app.Activity;
import android.content.Intent;

import org.jitsi.meet.sdk.log.JitsiMeetLoggerImp;

public final class JitsiMeetActivityDelegate {

    private JitsiMeetActivityDelegate() {
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public static void onBackPressed() {
    }

    public static void onHostResume(Activity activity) {
    }

    public static void onHostPause(Activity activity) {
    }

    public static void onHostDestroy(Activity activity) {
    }

    public static void onNewIntent(Intent intent) {
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public static void onLoggerSet(JitsiMeetLoggerImp logger) {
    }
}
