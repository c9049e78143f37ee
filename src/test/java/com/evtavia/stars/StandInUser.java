/*
 * Creates a fresh account through the app's own synchronous caller and writes the returned id and
 * the password into default shared preferences, where the app looks for them. Tests call signUp
 * before code that needs a signed-in user. The first call in a loaded class also runs the start
 * script and requires exit status 0.
 */
package com.evtavia.stars;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.brivania.networking.caller.OkHttpSync;
import com.brivania.networking.constant.AppUrl;

import java.util.HashMap;

/** A new user on the backend stand-in (started by stubs/start-servers.sh), stored as the app keeps its sign-in. */
public final class StandInUser {
    /**
     * Set after the script succeeds once, so later sign-ups in the same loaded class skip it.
     */
    private static boolean started;

    public static String signUp(Context context, String password) throws Exception {
        if (!started) {
            assertEquals(0, new ProcessBuilder("bash", "stubs/start-servers.sh").inheritIO().start().waitFor());
            started = true;
        }
        HashMap<String, String> f = new HashMap<>();
        f.put("fname", "Ann");
        f.put("lname", "Test");
        f.put("vpasswd", password);
        // A base-36 timestamp keeps each username new; for example, nanoTime 1000 gives "h9rs".
        f.put("username", "h9" + Long.toString(System.nanoTime(), 36));
        f.put("email", "");
        f.put("dob", "2000/05/17");
        f.put("source", "Friend");
        f.put("client_type", "android");
        String vid = new OkHttpSync().call(AppUrl.VCLIK_CREATE_USER_ACCOUNT, null, null, f).get("vid").getAsString();
        // commit writes synchronously, so code run right after signUp already reads both values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("PREF_VID", vid).putString("PREF_VPASS", password).commit();
        return vid;
    }
}
