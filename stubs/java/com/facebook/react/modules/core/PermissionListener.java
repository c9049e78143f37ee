// Stand-in for React Native's PermissionListener (used by the Jitsi Meet SDK), which no registry here serves: only the members the app calls.
// The app only passes it through, so it has no members.
package com.facebook.react.modules.core;

public interface PermissionListener {
}
