// Stand-in for the Jitsi Meet SDK, which no registry here serves: only the members the app calls.
package org.jitsi.meet.sdk;

import java.net.URL;

public class JitsiMeetUserInfo {
    private String displayName;
    private String email;
    private URL avatar;

    public JitsiMeetUserInfo() {
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAvatar(URL avatar) {
        this.avatar = avatar;
    }
}
