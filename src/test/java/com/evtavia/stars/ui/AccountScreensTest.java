/*
 * Drives the profile, account-status, edit-profile, font, quick-message, settings and help screens
 * under Robolectric against servers that a shell script starts once per class. Each test checks
 * what the screen shows or returns, and also what the backend and the local stores hold
 * afterwards. Every test builds its own StarsConnect service and routes the application's bind
 * requests to it, so screens that bind reach the same instance the test inspects. The helpers
 * build on one another: addAccount starts the app and registers a signed-up user in the service,
 * signIn waits for that user to come online, and publishPicture drives the picture screen on top
 * of that. call talks to the backend directly with the user's credentials, so a test can check
 * what a screen sent.
 */
package com.evtavia.stars.ui;

import static com.evtavia.stars.ui.AccountsTest.await;
import static com.evtavia.stars.ui.AccountsTest.nextScreen;
import static com.evtavia.stars.ui.AccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivania.networking.caller.OkHttpSync;
import com.brivania.networking.constant.AppUrl;
import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.HelpModel;
import com.evtavia.stars.entities.QuickMessage;
import com.evtavia.stars.persistance.DatabaseBackend;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.xmpp.jid.Jid;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;

/**
 * Profile and account screens, help and settings, against the backend stand-in and prosody that
 * stubs/start-servers.sh starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Password that call sends with every request and that signIn gives the account; the
     * offline-status test switches an account from a wrong password to this one to bring it
     * online.
     */
    private static final String PASSWORD = "secret1";

    private Application app;
    private StarsConnect service;

    /**
     * Runs once before any test in the class; waitFor blocks until the script exits, and a nonzero
     * exit code fails the class, so no test runs against servers that did not start.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/start-servers.sh").inheritIO().start().waitFor());
    }

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(StarsConnect.class);
        // Robolectric does not bind services by itself, so this maps the StarsConnect component to
        // the binder of the instance built above, and any screen that binds gets the service the
        // test reads accounts from.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StarsConnect.class), service.onBind(new Intent()));
    }

    /**
     * Posts a form as the given user: vid is the username on the chat domain and vpasswd is
     * PASSWORD, and form is read as alternating keys and values, so call(url, "bob", "a", "1")
     * sends a=1 beside the credentials. A later pair with the same key overwrites an earlier one,
     * vid and vpasswd included, and a form of odd length throws ArrayIndexOutOfBoundsException on
     * its last key.
     */
    private static JsonObject call(String url, String username, String... form) {
        HashMap<String, String> f = new HashMap<>();
        f.put("vid", username + "@chat.example");
        f.put("vpasswd", PASSWORD);
        for (int i = 0; i < form.length; i += 2) {
            f.put(form[i], form[i + 1]);
        }
        return new OkHttpSync().call(url, null, null, f);
    }

    /** A new account "Ann Jobs" on the stand-in, kept as the app keeps its sign-in; returns the username. */
    private String signUp() {
        return AccountJobsTest.signUp(app, "");
    }

    /** The account of a new user in the app's service, with the server configuration from the app's start. */
    private Account addAccount(String password) throws Exception {
        AccountsTest.startApp();
        // The JID pairs the signed-up username with the chat domain so that it matches the backend
        // user; the password given here may differ from the real one, which the offline-status
        // test relies on.
        Account account = new Account(Jid.fromString(signUp() + "@chat.example"), password);
        service.createAccount(account);
        return account;
    }

    private Account signIn() throws Exception {
        Account account = addAccount(PASSWORD);
        // createAccount returns before the connection is made, so this polls until the service
        // reports the account online.
        await(() -> account.getStatus() == Account.State.ONLINE);
        return account;
    }

    /** Publishes a picked picture through the app's screen; returns the account. */
    private Account publishPicture() throws Exception {
        Account me = signIn();
        Activity screen = Robolectric.buildActivity(PublishProfilePictureActivity.class,
                new Intent(app, PublishProfilePictureActivity.class).putExtra("account", me.getJid().toBareJid().toString())).setup().get();
        // The choose button is only clicked once the activity reports that its service is bound,
        // so the picked result is handled with the service in place.
        await(() -> ((XmppActivity) screen).xmppConnectionServiceBound);
        screen.findViewById(R.id.btn_choose).performClick();
        // The choose button starts another activity for a result; since nothing answers it here,
        // the test takes that intent back and replies to it itself.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        Uri picture = Uri.parse("content://media/picture.png");
        // The content resolver shadow serves a few fixed bytes for the picked URI, and the screen
        // reads those bytes as the picture.
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[]{(byte) 0x89, 'P', 'N', 'G'}));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // Publishing finishes asynchronously, and the account's avatar being set is the sign that
        // it is done.
        await(() -> me.getAvatar() != null);
        return me;
    }

    @Test
    public void publishedPictureIsUploadedAndBecomesTheProfileImage() throws Exception {
        Account me = publishPicture();
        // The profile is fetched straight from the backend, so a non-empty image_id shows that the
        // upload reached the server, and a non-empty avatar file shows that the local copy was
        // written.
        String imageId = call(AppUrl.GET_SELF_PROFILE, me.getJid().getLocalpart()).get("image_id").getAsString();
        assertFalse(imageId.isEmpty());
        assertTrue(new File(me.getAvatar()).length() > 0);
    }

    @Test
    public void restoreAfterLogInBringsTheProfileAvatarAndContactsThenOpensConversations() throws Exception {
        String friend = signUp();
        // The friend's current pin; the new user validates it below, and the test expects a
        // retCode of 0 from that call.
        String pin = call(AppUrl.GET_STAR_PIN, friend).get("star_pin").getAsString();
        Account me = publishPicture();
        String username = me.getJid().getLocalpart();
        assertEquals(0, call(AppUrl.VALIDATE_STAR_PIN, username, "username", friend, "star_pin", pin).get("retCode").getAsInt());
        // Clearing the avatar and the stored full name undoes what sign-up and publishing left
        // behind, so the checks after restore pass only if restore brings them back.
        me.setAvatar(null);
        AppData.save(app, "full_name", "");
        // Drains the intents started earlier in this test so that nextScreen below does not pick
        // them up; the loop ends when the shadow's queue is empty.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the picture picker opened above
        }

        Activity restore = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        assertEquals(ConversationActivity.class.getName(), nextScreen(restore));
        assertEquals(username, AppData.getString(app, "user_name"));
        assertEquals("Ann Jobs", AppData.getString(app, "full_name"));
        // The stored pin must equal the one the backend holds now, which is read again here after
        // the validation above.
        assertEquals(call(AppUrl.GET_STAR_PIN, username).get("star_pin").getAsString(), AppData.getString(app, "star_pin"));
        await(() -> me.getAvatar() != null);
        // The friend must appear in the restored roster by bare JID with status "1".
        assertTrue(me.getRoster().getContacts().stream().anyMatch(c ->
                c.getJid().toBareJid().toString().equals(friend + "@chat.example") && "1".equals(c.getStatus())));
    }

    @Test
    public void accountOfflineIsShownUntilItIsOnlineThenConversationsOpen() throws Exception {
        // With a wrong password the login fails, and the account ends up in UNAUTHORIZED.
        Account me = addAccount("wrong1");
        await(() -> me.getStatus() == Account.State.UNAUTHORIZED);
        Activity screen = Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
        TextView status = screen.findViewById(R.id.txt_status);
        // The status label is filled asynchronously, so the test polls until it shows the
        // unauthorized text.
        await(() -> screen.getString(R.string.account_status_unauthorized).equals(status.getText().toString()));
        assertEquals(me.getJid().toBareJid().toString(), ((TextView) screen.findViewById(R.id.txt_account)).getText().toString());

        // Giving the account the right password and updating it in the service lets it come
        // online, and the screen then moves on to conversations by itself.
        me.setPassword(PASSWORD);
        service.updateAccount(me);
        assertEquals(ConversationActivity.class.getName(), nextScreen(screen));
    }

    @Test
    public void editProfileRejectsAShortNameThenSavesTheNewName() throws Exception {
        String username = signUp();
        Activity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // A two-letter name is refused, and name_error is set on the field itself.
        type(screen, R.id.ed_name, "Al");
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals(screen.getString(R.string.name_error), ((EditText) screen.findViewById(R.id.ed_name)).getError().toString());

        // Three words are split into first name "Bea" and last name "Marie Jobs" on the server, as
        // the checks below show, while the whole string is kept locally as full_name.
        type(screen, R.id.ed_name, "Bea Marie Jobs");
        screen.findViewById(R.id.btn_save).performClick();
        // Saving finishes the screen, so the backend is only queried once the screen is finishing.
        await(screen::isFinishing);
        JsonObject profile = call(AppUrl.GET_SELF_PROFILE, username);
        assertEquals("Bea", profile.get("first_name").getAsString());
        assertEquals("Marie Jobs", profile.get("last_name").getAsString());
        assertEquals("Bea Marie Jobs", AppData.getString(app, "full_name"));
    }

    @Test
    public void selectedFontIsReturnedOnBack() {
        Activity screen = Robolectric.buildActivity(SelectFontActivity.class,
                new Intent(app, SelectFontActivity.class).putExtra("index", 0)).setup().get();
        ListView list = screen.findViewById(R.id.add_style_listview);
        // populateItems lays out the list rows so that performItemClick can reach row 1, which the
        // checks tie to the font code "cr".
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        // The result is read after back is pressed and carries the clicked index together with its
        // font code.
        screen.onBackPressed();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(1, result.getIntExtra("index", -1));
        assertEquals("cr", result.getStringExtra("selected_font"));
    }

    @Test
    public void fontScreenLeftWithoutAChoiceKeepsTheCallersFont() {
        Activity screen = Robolectric.buildActivity(SelectFontActivity.class,
                new Intent(app, SelectFontActivity.class).putExtra("index", 2)).setup().get();
        // With no row clicked, back leaves RESULT_CANCELED, so the caller keeps the index 2 it
        // passed in.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void revealScreenLeftBeforeItsCardShowsDoesNotCrash() {
        // The activity is torn down at once, then the main looper runs five seconds of delayed
        // work; the test passes if nothing the screen posted throws after it was destroyed.
        Robolectric.buildActivity(TestActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void quickMessageRejectsBlankTextThenReachesTheServerAndTheDatabase() throws Exception {
        String username = signUp();
        // nanoTime makes the text unique, so finding it on the server and in the database proves
        // that this run added it.
        String text = "On my way " + System.nanoTime();
        Activity screen = Robolectric.buildActivity(AddNewQuickMessageActivity.class, new Intent(app, AddNewQuickMessageActivity.class)
                .putExtra("vid", username + "@chat.example").putExtra("vpass", PASSWORD)).setup().get();
        EditText field = screen.findViewById(R.id.etQm);
        // Text made only of spaces counts as blank and is rejected with add_qm_error.
        type(screen, R.id.etQm, "   ");
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals(screen.getString(R.string.add_qm_error), field.getError().toString());

        // The surrounding spaces are trimmed before saving, as the exact match on getMessage below
        // checks.
        type(screen, R.id.etQm, " " + text + " ");
        screen.findViewById(R.id.btnSave).performClick();
        await(screen::isFinishing);
        QuickMessage added = (QuickMessage) shadowOf(screen).getResultIntent().getSerializableExtra("added_qm");
        assertEquals(text, added.getMessage());
        assertTrue(call(AppUrl.GET_QUICK_MESSAGES, username).toString().contains(text));
        boolean stored = false;
        // A row must match both the text and the id from the screen's result, which ties the
        // database copy to the message the screen returned.
        for (QuickMessage qm : DatabaseBackend.getInstance(app).getQuickMessages()) {
            stored |= text.equals(qm.getMessage()) && added.getMessageId().equals(qm.getMessageId());
        }
        assertTrue(stored);
    }

    @Test
    public void settingsStoreWhatTheAppReads() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsFragment settings = new SettingsFragment();
        // A plain activity hosts the fragment, and commitNow adds it synchronously so its
        // preferences exist before the checks.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        // use_subject reading true right after the add shows that the fragment's defaults were
        // written to the default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("use_subject", false));
        CheckBoxPreference enterIsSend = (CheckBoxPreference) settings.findPreference("enter_is_send");
        ListView list = settings.getView().findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        // Clicking row 0 toggles enter_is_send; the check reads both the preference object and the
        // shared preferences the app reads.
        shadowOf(list).performItemClick(0);
        assertTrue(enterIsSend.isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enter_is_send", false));
    }

    @Test
    public void helpTopicsOpenTheirVideos() {
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewGroup topics = help.findViewById(R.id.container);
        // Twelve topic views are expected, and the first topic's title opens the video player with
        // that topic's video path.
        assertEquals(12, topics.getChildCount());
        topics.getChildAt(0).findViewById(R.id.txt_title).performClick();
        Intent video = shadowOf(help).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://media.videohost.example/media/en/Android/add_friend.mp4", video.getStringExtra("path"));
        // The player built from that intent is opened and its back button clicked, and this must
        // not throw.
        Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get().findViewById(R.id.img_back).performClick();

        Intent open = new Intent(app, HelpDetailActivity.class).putExtra("data", new HelpModel("How?", "abc123"));
        Activity detail = Robolectric.buildActivity(HelpDetailActivity.class, open).setup().get();
        assertEquals("How?", ((TextView) detail.findViewById(R.id.txt_question)).getText().toString());
        detail.findViewById(R.id.video_layout).performClick();
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(VideoWebViewActivity.class.getName(), web.getComponent().getClassName());
        // With no video app installed, the detail screen opens a web view that loads an embed page
        // for the video id.
        Activity player = Robolectric.buildActivity(VideoWebViewActivity.class, web).setup().get();
        assertTrue(shadowOf((WebView) player.findViewById(R.id.vid_webview)).getLastLoadData().data.contains("youtube.com/embed/abc123?"));

        // Once the video app's package is registered with the package manager shadow, the same
        // click opens the native player screen, which passes on a view intent for the id addressed
        // to that package.
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(app.getPackageManager()).installPackage(youtube);
        detail.findViewById(R.id.video_layout).performClick();
        // This local name hides the app field for the rest of the test.
        Intent app = shadowOf(detail).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), app.getComponent().getClassName());
        Activity youtubePlayer = Robolectric.buildActivity(YoutubePlayerActivity.class, app).setup().get();
        Intent view = shadowOf(youtubePlayer).getNextStartedActivity();
        assertEquals("vnd.youtube:abc123", view.getDataString());
        assertEquals("com.google.android.youtube", view.getPackage());
    }
}
