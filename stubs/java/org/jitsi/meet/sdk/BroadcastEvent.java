// Stand-in for the Jitsi Meet SDK, which no registry here serves: only the members the app calls.
// Reads a conference event broadcast: its type from the action, its data from the extras.
package org.jitsi.meet.sdk;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class BroadcastEvent {
    private final Type type;
    private final HashMap<String, Object> data = new HashMap<>();

    @SuppressWarnings("deprecation")
    public BroadcastEvent(Intent intent) {
        this.type = Type.forAction(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                data.put(key, extras.get(key));
            }
        }
    }

    /** Null when the action is not a conference event. */
    public Type getType() {
        return type;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public enum Type {
        CONFERENCE_JOINED,
        CONFERENCE_TERMINATED,
        PARTICIPANT_JOINED,
        PARTICIPANT_LEFT;

        public String getAction() {
            return "org.jitsi.meet." + name();
        }

        static Type forAction(String action) {
            for (Type type : values()) {
                if (type.getAction().equals(action)) {
                    return type;
                }
            }
            return null;
        }
    }
}
