/*
 * Drives the app's synchronous and asynchronous REST callers against locally started servers and
 * checks the JSON replies. The start script runs once per class, and then the HTTP domain is set
 * so that URLs built from AppUrl point at those servers. Asynchronous calls deliver their reply
 * through the main looper, which postForm pumps while it waits. The sign-up test then uses the
 * account it created for the log-in checks, so its steps depend on running in this order.
 */
package com.evtavia.stars.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivania.common.MainApplication;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.caller.OkHttpSync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The app's REST callers against the backend stand-in that stubs/start-servers.sh starts. The JVM
 * reaches it through the hosts file and trust store that script makes (surefire's argLine).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BackendStandInTest {

    @BeforeClass
    public static void startServers() throws Exception {
        Process p = new ProcessBuilder("bash", "stubs/start-servers.sh").inheritIO().start();
        // Any non-zero exit status from the script fails the whole class before any test runs.
        assertEquals("stubs/start-servers.sh", 0, p.waitFor());
        // What StarsApplication.init does before AppUrl is first loaded.
        MainApplication.HTTP_DOMAIN = "chat-host.example";
    }

    /** OkHttpAsync as the view models call it: a form POST, the reply on the main thread. */
    private static JsonObject postForm(String url, HashMap<String, String> params) throws Exception {
        // Holds either the JsonObject reply or the exception from onFailed; null means no callback
        // has run yet.
        AtomicReference<Object> reply = new AtomicReference<>();
        new OkHttpAsync().callAsJsonReq(url, null, null, params, new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                reply.set(result);
            }

            @Override
            public void onFailed(Exception e) {
                reply.set(e);
            }
        });
        // The loop waits up to twenty seconds of real time, checking every 20 ms. It idles the
        // main looper each round, because the callback only runs once queued main-thread work is
        // processed. A failure callback stores its exception, which ends the wait early and shows
        // up in the fail message.
        long deadline = System.currentTimeMillis() + 20000;
        while (reply.get() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with "no reply: null" on timeout, or with the exception's text if onFailed ran.
        if (!(reply.get() instanceof JsonObject)) fail("no reply: " + reply.get());
        return (JsonObject) reply.get();
    }

    private static HashMap<String, String> signUpFields(String username, String password) {
        HashMap<String, String> f = new HashMap<>();
        f.put("fname", "Test");
        f.put("lname", "User");
        f.put("vpasswd", password);
        f.put("username", username);
        f.put("email", "");
        f.put("dob", "2010/05/17");
        f.put("source", "Friend");
        f.put("source_text", "");
        f.put("client_type", "android");
        // The reply does not depend on this version string in any check below.
        f.put("app_version", "0.1.176");
        return f;
    }

    private static HashMap<String, String> loginFields(String username, String password) {
        HashMap<String, String> f = new HashMap<>();
        f.put("username", username);
        // The username is sent both as username and as vid.
        f.put("vid", username);
        f.put("vpasswd", password);
        return f;
    }

    /** FirebaseUtil.getConfigUsingApi before sign-in: the key header, no user. */
    @Test
    public void appConfigNamesThisMachinesXmppServer() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-STARS-AUTHORIZATION", "YOUR_STARS_AUTHORIZATION_KEY");
        // With the authorization header and no user fields, the reply carries a data object naming
        // the XMPP host and a positive clear port.
        JsonObject data = new OkHttpSync().call(AppUrl.APP_CONFIG, headers, null, new HashMap<>()).getAsJsonObject("data");
        assertEquals("msg3.messenger.example", data.get("XMPP_SERVER_URL2").getAsString());
        assertTrue(data.get("CLEAR_SERVER_PORT").getAsInt() > 0);

        HashMap<String, String> stranger = loginFields("nobody@chat.example", "x");
        // Without the header, and with an unknown user, the reply has no data object.
        assertFalse(new OkHttpSync().call(AppUrl.APP_CONFIG, new HashMap<>(), null, stranger).has("data"));
    }

    /** Sign-up (SignupViewModel.createAccount), then log-in (LoginActivity) and their error replies. */
    @Test
    public void signUpThenLogIn() throws Exception {
        // A base-36 nanoTime suffix gives a username no earlier run has taken.
        String username = "tester" + Long.toString(System.nanoTime(), 36);
        JsonObject created = postForm(AppUrl.VCLIK_CREATE_USER_ACCOUNT, signUpFields(username, "secret1"));
        assertEquals("ok", created.get("status").getAsString());
        String vid = created.get("vid").getAsString();
        // The returned vid is the username followed by the chat domain.
        assertEquals(username + "@chat.example", vid);

        // The same name in upper case is refused and blamed on the username field, so name clashes
        // are detected regardless of case.
        JsonObject taken = postForm(AppUrl.VCLIK_CREATE_USER_ACCOUNT, signUpFields(username.toUpperCase(), "secret2"));
        assertEquals("error", taken.get("status").getAsString());
        assertEquals("username", taken.get("field").getAsString());

        JsonObject login = postForm(AppUrl.VCLIK_VALIDATE_USERNAME, loginFields(username, "secret1"));
        assertEquals("ok", login.get("status").getAsString());
        assertEquals(vid, login.get("vid").getAsString());

        // A wrong password gives an error status with a non-empty message; a missing status_msg
        // would throw before the emptiness check.
        JsonObject wrong = postForm(AppUrl.VCLIK_VALIDATE_USERNAME, loginFields(username, "secret2"));
        assertEquals("error", wrong.get("status").getAsString());
        assertFalse(wrong.get("status_msg").getAsString().isEmpty());
    }
}
