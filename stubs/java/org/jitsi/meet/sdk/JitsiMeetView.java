// Stand-in for the Jitsi Meet SDK, which no registry here serves: only the members the app calls.
// The video engine (React Native and WebRTC) cannot be rebuilt here: this is an empty FrameLayout
// that accepts the join options and does nothing else. No conference events are ever broadcast.
package org.jitsi.meet.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class JitsiMeetView extends FrameLayout {

    public JitsiMeetView(Context context) {
        super(context);
    }

    public void join(JitsiMeetConferenceOptions options) {
    }

    public void enterPictureInPicture() {
    }

    public void dispose() {
    }
}
