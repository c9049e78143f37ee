package com.evtavia.stars.utils;

import android.content.Context;
import android.content.Intent;

import com.evtavia.stars.ui.AddStarActivity;
import com.evtavia.stars.ui.JoinGroupActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts on the parameters of an invite link (Branch or Firebase Dynamic Link) once the user is
 * signed in, and keeps them for analytics.
 */
public class BranchIOUtil {

    /**
     * Keeps the parameters, then opens the screen the invite is for, prefilled: a friend invite
     * opens AddStarActivity with the sender's username and code, a group invite opens
     * JoinGroupActivity with the group's number and PIN. Other links open nothing.
     */
    public static void init(Context context, JSONObject referringParams) {
        AppData.save(context, "REFERRER_PARAMS", referringParams.toString());
        String type = referringParams.optString("type");
        Intent intent;
        if (type.equals("get_app_invite")) {
            intent = new Intent(context, AddStarActivity.class);
            intent.putExtra("username", referringParams.optString("sender_user_name"));
            intent.putExtra("star_pin", referringParams.optString("sender_pin"));
        } else if (type.equals("get_group_invite")) {
            intent = new Intent(context, JoinGroupActivity.class);
            intent.putExtra("group_number", referringParams.optString("group_number"));
            intent.putExtra("group_pin", referringParams.optString("group_pin"));
        } else {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The parameters of the last invite link handled by init; empty when there was none.
     */
    public static Map<String, Object> getReferrerParams(Context context) {
        Map<String, Object> params = new HashMap<>();
        String saved = AppData.getString(context, "REFERRER_PARAMS");
        if (saved.isEmpty()) {
            return params;
        }
        try {
            JSONObject json = new JSONObject(saved);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
}
