/*
 * Walks a new user through the app's own entry screens under Robolectric: splash and intro
 * routing, sign-up with its field checks, log-in with its errors and a network failure, and a
 * sign-up screen that is recreated. The servers come from a shell script that runs once per class,
 * and each test routes StarsConnect binds to a service built for that test. The class also holds
 * static helpers that other screen tests import: await polls a condition while running the main
 * looper, and nextScreen waits for and takes the next started activity. type and error set a field
 * and read its layout's error, createUser signs up straight through the backend, and offline swaps
 * the shared HTTP client.
 */
package com.evtavia.stars.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.ui.fragment.SignupSecondPage;
import com.evtavia.stars.utils.AppData;
import com.brivania.networking.caller.MyOkhttpClient;
import com.brivania.networking.caller.OkHttpSync;
import com.brivania.networking.constant.AppUrl;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;

/**
 * A new user's way into the app through its own screens, against the backend stand-in and prosody
 * that stubs/start-servers.sh starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private Application app;
    private StarsConnect service;

    @BeforeClass
    public static void startServers() throws Exception {
        Process p = new ProcessBuilder("bash", "stubs/start-servers.sh").inheritIO().start();
        // The script path is the failure message, so a failed start names what failed.
        assertEquals("stubs/start-servers.sh", 0, p.waitFor());
    }

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(StarsConnect.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StarsConnect.class), service.onBind(new Intent()));
    }

    /**
     * Polls for up to 30 seconds. Each round runs 50 ms of main-looper time so that posted and
     * delayed callbacks run, checks the condition, then sleeps 50 ms of real time so that
     * background work such as network calls can go on. A condition that throws ends the wait with
     * that exception, and one that never holds fails the test with "timed out".
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Waits for the screen the activity opens next and returns its class name. */
    static String nextScreen(Activity activity) throws Exception {
        // Peeking leaves the intent queued, and the get below then removes the oldest queued
        // intent, which is the one the wait saw when only one was started.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Opens the app as its launcher does, so the configuration comes from the stand-in. */
    static String startApp() throws Exception {
        // The splash screen loads the configuration before it routes, so the screen it opens next
        // tells where the user lands.
        return nextScreen(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** Makes every request of the app fail as when the network drops; null brings the network back. */
    static void offline(boolean off) {
        // The static client field is replaced by reflection, so only requests that read that field
        // fail, with the interceptor throwing IOException on every call; callers must pass false
        // afterwards, as the finally block in the spinner test does.
        ReflectionHelpers.setStaticField(MyOkhttpClient.class, "client", off ? new OkHttpClient.Builder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build() : null);
    }

    /**
     * Sets the text directly with no key events, so only listeners on text changes see it.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the error from the TextInputLayout, not from the EditText, so callers pass the
     * layout's id, such as tilName.
     */
    static CharSequence error(Activity activity, int id) {
        return ((TextInputLayout) activity.findViewById(id)).getError();
    }

    /** Makes an account through the stand-in's sign-up call, as the sign-up screens do. */
    static String createUser(String password) {
        // A base-36 nanoTime suffix keeps names short and unique, so repeated runs against the
        // same server do not collide.
        String username = "tester" + Long.toString(System.nanoTime(), 36);
        HashMap<String, String> f = new HashMap<>();
        f.put("fname", "Test");
        f.put("lname", "User");
        f.put("vpasswd", password);
        f.put("username", username);
        f.put("dob", "2010/05/17");
        f.put("client_type", "android");
        JsonObject reply = new OkHttpSync().call(AppUrl.VCLIK_CREATE_USER_ACCOUNT, new HashMap<>(), null, f);
        // Any status other than "ok" fails the test here, so callers can rely on the user
        // existing.
        assertEquals("ok", reply.get("status").getAsString());
        return username;
    }

    @Test
    public void startLeadsANewUserToSignUpOrLogInAndAKnownUserToConversations() throws Exception {
        // Nothing is stored yet, so the splash routes to the intro; storing PREF_VID further down
        // makes it route to conversations instead.
        assertEquals(AppIntroActivity.class.getName(), startApp());
        // The configuration came from the stand-in's get_app_configs.php.
        assertEquals("https://chat-host.example/client/dashboard.php", AppData.getParentDashboardUrl(app));
        // The image loader took the app's own configuration, whose disk cache is bounded.
        assertTrue(ImageLoader.getInstance().getDiskCache() instanceof LruDiskCache);

        Activity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        // nextScreen takes each button's screen off the queue before the next click, so the two
        // checks never see each other's intents.
        intro.findViewById(R.id.btn_signup).performClick();
        assertEquals(SignupActivity.class.getName(), nextScreen(intro));
        intro.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen(intro));

        // commit writes synchronously, so the new splash screen reads the stored VID.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_VID", "someone@chat.example").commit();
        Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(ConversationActivity.class.getName(), nextScreen(again));
    }

    @Test
    public void signUpBringsTheNewAccountOnlineAndAsksForAPicture() throws Exception {
        String username = "newbie" + Long.toString(System.nanoTime(), 36);
        startApp();
        Activity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(signup, R.id.edName, "Nora Example");
        type(signup, R.id.edUsername, username);
        // This screen takes the birth date as month/day/year, unlike the year/month/day form that
        // createUser sends.
        type(signup, R.id.edDob, "05/17/2010");
        signup.findViewById(R.id.btn_next).performClick();
        // The second page with the password fields appears only after the first page's checks
        // pass.
        await(() -> signup.findViewById(R.id.edPassword) != null);

        type(signup, R.id.edPassword, "secret1");
        type(signup, R.id.edConfirmPassword, "secret1");
        signup.findViewById(R.id.btn_done).performClick();

        assertEquals(PublishProfilePictureActivity.class.getName(), nextScreen(signup));
        // The account must already be online in the service by the time the picture screen opens.
        Account account = service.findAccountByJid(StarsConnect.toJid(username + "@chat.example"));
        assertEquals(Account.State.ONLINE, account.getStatus());
    }

    @Test
    public void aRecreatedSignUpScreenDoesNotOpenTheSecondPageAgain() throws Exception {
        ActivityController<SignupActivity> controller = Robolectric.buildActivity(SignupActivity.class).setup();
        Activity signup = controller.get();
        type(signup, R.id.edName, "Nora Example");
        type(signup, R.id.edUsername, "newbie" + Long.toString(System.nanoTime(), 36));
        type(signup, R.id.edDob, "05/17/2010");
        signup.findViewById(R.id.btn_next).performClick();
        await(() -> signup.findViewById(R.id.edPassword) != null);

        // Recreating restores the fragments from saved state, and counting the second-page
        // fragments catches a new one added on top of the restored one.
        SignupActivity again = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        int pages = 0;
        for (Fragment page : again.getSupportFragmentManager().getFragments()) {
            pages += page instanceof SignupSecondPage ? 1 : 0;
        }
        assertEquals(1, pages);
    }

    @Test
    public void signUpFormsRejectBadFields() throws Exception {
        String taken = createUser("secret1");
        Activity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // Each step fixes the field that the previous step tested, then tests the next one.
        type(signup, R.id.edName, "No");
        signup.findViewById(R.id.btn_next).performClick();
        assertEquals(signup.getString(R.string.name_error), error(signup, R.id.tilName));

        type(signup, R.id.edName, "Nora Example");
        type(signup, R.id.edUsername, "short");
        signup.findViewById(R.id.btn_next).performClick();
        assertEquals(signup.getString(R.string.user_name_error), error(signup, R.id.tilUsername));

        type(signup, R.id.edUsername, taken);
        type(signup, R.id.edDob, "05/17/2010");
        signup.findViewById(R.id.btn_next).performClick();
        // The uniqueness check needs a server reply, so its error appears asynchronously and is
        // awaited.
        await(() -> error(signup, R.id.tilUsername) != null);
        assertEquals(signup.getString(R.string.username_already_exists), error(signup, R.id.tilUsername));

        type(signup, R.id.edUsername, taken + "x");
        signup.findViewById(R.id.btn_next).performClick();
        await(() -> signup.findViewById(R.id.edPassword) != null);
        // Three letters fail the password rule; below, secret2 against secret1 fails the confirm
        // check.
        type(signup, R.id.edPassword, "abc");
        signup.findViewById(R.id.btn_done).performClick();
        assertEquals(signup.getString(R.string.password_error), error(signup, R.id.tilPassword));
        type(signup, R.id.edPassword, "secret1");
        type(signup, R.id.edConfirmPassword, "secret2");
        signup.findViewById(R.id.btn_done).performClick();
        assertEquals(signup.getString(R.string.passwords_do_not_match), error(signup, R.id.tilCPassword));
    }

    @Test
    public void logInStoresTheUserAndOpensRestore() throws Exception {
        String username = createUser("secret1");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty username is caught on the screen before any request is sent.
        login.findViewById(R.id.save_button).performClick();
        assertEquals(login.getString(R.string.username_cannot_be_empty), error(login, R.id.login_username_layout));

        type(login, R.id.enter_login_username, username);
        type(login, R.id.account_password, "wrong1");
        login.findViewById(R.id.save_button).performClick();
        // The error for a wrong password comes only after a server round trip.
        await(() -> error(login, R.id.login_username_layout) != null);
        assertEquals(login.getString(R.string.login_error), error(login, R.id.login_username_layout));

        type(login, R.id.account_password, "secret1");
        login.findViewById(R.id.save_button).performClick();
        assertEquals(RestoreActivity.class.getName(), nextScreen(login));
        // A successful log-in stores the full JID under PREF_VID, the key the splash screen routes
        // on, and adds the account to the service.
        assertEquals(username + "@chat.example",
                PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_VID", ""));
        assertNotNull(service.findAccountByJid(StarsConnect.toJid(username + "@chat.example")));
    }

    @Test
    public void logInFailingOnTheNetworkClosesItsSpinner() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.enter_login_username, "nobody");
        type(login, R.id.account_password, "secret1");
        // The network is cut after typing and restored in finally, so later tests get it back even
        // when the wait fails.
        offline(true);
        try {
            login.findViewById(R.id.save_button).performClick();
            Dialog spinner = ShadowDialog.getLatestDialog();
            // The dialog is taken right after the click, and the test passes once the failed
            // request makes the screen dismiss it.
            await(() -> !spinner.isShowing());
        } finally {
            offline(false);
        }
    }
}
