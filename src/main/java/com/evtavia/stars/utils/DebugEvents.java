package com.evtavia.stars.utils;

import android.content.Context;

import com.evtavia.stars.StarsApplication;
import com.brivania.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Diagnostic events: tracked like any other event, with the network class the splash screen
 * recorded added to the properties.
 */
public class DebugEvents {

    public static void trackMixpanel(Context context, String event, JSONObject prop) {
        try {
            if (prop == null) {
                prop = new JSONObject();
            }
            prop.put("network_type", StarsApplication.NETWORK_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.trackMixpanel(context, event, prop);
    }
}
