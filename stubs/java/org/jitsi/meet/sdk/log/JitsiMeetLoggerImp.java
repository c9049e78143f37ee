// Stand-in for the Jitsi Meet SDK, which no registry here serves: only the members the app calls.
package org.jitsi.meet.sdk.log;

public interface JitsiMeetLoggerImp {
    void v(String message, Object... extras);
}
