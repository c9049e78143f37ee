// Stand-in for the Jitsi Meet SDK, which no registry here serves: only the members the app calls.
package org.jitsi.meet.sdk;

import android.os.Bundle;

import java.net.URL;

/**
 * Nothing in this stub reads these stored options back, and JitsiMeetView.join ignores them;
 * unlike this, the Jitsi Meet SDK uses the options passed to join to set up the conference.
 */
public class JitsiMeetConferenceOptions {
    private final URL serverURL;
    private final String token;
    private final Bundle featureFlags;
    private final JitsiMeetUserInfo userInfo;

    private JitsiMeetConferenceOptions(Builder builder) {
        this.serverURL = builder.serverURL;
        this.token = builder.token;
        this.featureFlags = new Bundle(builder.featureFlags);
        this.userInfo = builder.userInfo;
    }

    public static class Builder {
        private URL serverURL;
        private String token;
        private final Bundle featureFlags = new Bundle();
        private JitsiMeetUserInfo userInfo;

        public Builder() {
        }

        public Builder setServerURL(URL serverURL) {
            this.serverURL = serverURL;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setFeatureFlag(String flag, boolean value) {
            featureFlags.putBoolean(flag, value);
            return this;
        }

        public Builder setFeatureFlag(String flag, String value) {
            featureFlags.putString(flag, value);
            return this;
        }

        public Builder setFeatureFlag(String flag, int value) {
            featureFlags.putInt(flag, value);
            return this;
        }

        public Builder setUserInfo(JitsiMeetUserInfo userInfo) {
            this.userInfo = userInfo;
            return this;
        }

        public JitsiMeetConferenceOptions build() {
            return new JitsiMeetConferenceOptions(this);
        }
    }
}
