/*
 * Two unrelated jobs share this class. One is reading the cached add-request list and a local set
 * of postponed requests; the other is a single server call about recovery questions. The add
 * requests are parsed from a JSON string held in AppData, and the postponed JIDs live as a string
 * set in the private "pref" preferences file.
 */
package com.evtavia.stars.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;
import com.brivania.networking.listener.ResponseListener;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.SentRequestModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Settings-side server calls and the locally kept state of add requests.
 */
public class SettingApiCall {

    private static final String LATER_MARK = "LATER_MARK_REQUEST";

    /**
     * The add requests cached by StarsConnect.getSentRequestList (AppData "PENDING_CONTACTS");
     * with receivedOnly, just the ones other users sent to this account.
     */
    public static List<SentRequestModel> getPendingContacts(Context context, boolean receivedOnly) {
        List<SentRequestModel> list = new ArrayList<>();
        // An empty cached string gives an empty list.
        String cached = AppData.getString(context, "PENDING_CONTACTS");
        if (cached.isEmpty()) {
            return list;
        }
        // A cached value that is not a JSON object makes parsing throw, while an object without a
        // "contacts" array gives an empty list.
        JsonElement contacts = JsonParser.parseString(cached).getAsJsonObject().get("contacts");
        if (contacts == null || !contacts.isJsonArray()) {
            return list;
        }
        for (JsonElement element : contacts.getAsJsonArray()) {
            JsonObject contact = element.getAsJsonObject();
            String request = string(contact, "request");
            // Without receivedOnly, every entry is kept. Absent fields become empty strings
            // through string(), so an entry missing its "request" key is dropped when receivedOnly
            // is set.
            if (!receivedOnly || request.equals("received")) {
                list.add(new SentRequestModel(string(contact, "jid"), string(contact, "name"), request, string(contact, "image")));
            }
        }
        return list;
    }

    /**
     * JIDs of the received requests the user put off with "later".
     */
    public static HashSet<String> getLaterMarkRequest(Context context) {
        // The set returned by getStringSet must not be modified, so a copy is returned for callers
        // to change.
        return new HashSet<>(preferences(context).getStringSet(LATER_MARK, new HashSet<>()));
    }

    public static void saveLaterMark(Context context, String jid) {
        HashSet<String> set = getLaterMarkRequest(context);
        set.add(jid);
        // The whole set is written back as a new one; adding a JID that is already present leaves
        // it unchanged.
        preferences(context).edit().putStringSet(LATER_MARK, set).apply();
    }

    /**
     * Asks whether the user has set recovery questions; the listener gets the raw reply.
     */
    public static void checkChallengeSetup(final ResponseListener listener) {
        SharedPreferences preferences = StarsApplication.getInstance().sharedPreferences;
        HashMap<String, String> header = new HashMap<>();
        header.put("action", "has_user_set_challenge_response");
        JsonObject body = new JsonObject();
        // The credentials come from the application's preferences and are blank when they were
        // never saved.
        body.addProperty("vid", preferences.getString("PREF_VID", ""));
        body.addProperty("vpass", preferences.getString("PREF_VPASS", ""));
        new OkHttpAsync().callAsJsonReq(AppUrl.API_URL, header, body, null, new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                // Both codes are fixed at 0, and the listener must parse the JSON string itself.
                listener.onResponse(0, 0, result.toString());
            }

            @Override
            public void onFailed(Exception e) {
                listener.onFailed(0);
            }
        });
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }
}
