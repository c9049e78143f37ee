package com.evtavia.stars.utils;

import android.content.Context;
import android.content.Intent;

import com.evtavia.stars.ui.JitsiCallActivity;

/**
 * Starts the Jitsi call screen for a channel.
 */
public class JitsiUtil {
    /**
     * Set when a call screen is started; JitsiCallActivity clears it when it is destroyed.
     */
    public static boolean isCallConnected = false;

    /**
     * fromIncomingCall is true on the incoming-call paths, which may start from a service context,
     * so the call screen gets its own task there.
     */
    public static void init(Context context, String channelId, String jid, boolean isGroup, boolean fromIncomingCall,
                            String targetJid, String contactName, boolean isVideoCall, String youtubeLink) {
        Intent intent = new Intent(context, JitsiCallActivity.class);
        intent.putExtra("channel_id", channelId);
        intent.putExtra("jid", jid);
        intent.putExtra("target_jid", targetJid);
        intent.putExtra("is_group", isGroup);
        intent.putExtra("contactName", contactName);
        intent.putExtra("is_video_call", isVideoCall);
        intent.putExtra("youtube_link", youtubeLink);
        if (fromIncomingCall) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        isCallConnected = true;
        context.startActivity(intent);
    }
}
