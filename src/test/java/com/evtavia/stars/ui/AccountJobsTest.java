/*
 * End-to-end tests of account screens: each builds an activity with Robolectric, types into and
 * clicks its views, waits with AccountsTest.await for the backend or prosody server to answer, and
 * then checks both the screen and the server through direct HTTP calls. signUp makes a fresh
 * account and stores its credentials in the default shared preferences; signIn also starts the app
 * and brings that account online in the StarsConnect instance that bindService hands to every bind
 * before each test. Dialog text, started intents and icon resources are read through Robolectric
 * shadows. Two shadow classes replace Play Billing so a paid purchase can be played through.
 */
package com.evtavia.stars.ui;

import static com.evtavia.stars.ui.AccountsTest.await;
import static com.evtavia.stars.ui.AccountsTest.error;
import static com.evtavia.stars.ui.AccountsTest.nextScreen;
import static com.evtavia.stars.ui.AccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.brivania.networking.caller.OkHttpSync;
import com.brivania.networking.constant.AppUrl;
import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.persistance.DatabaseBackend;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.xmpp.jid.Jid;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Account jobs from the screens as the app opens them: recovery, security questions, password,
 * parent e-mail, date of birth, friends, groups, the parent dashboard and the subscription,
 * against the backend stand-in and prosody that stubs/start-servers.sh starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Every account signUp makes shares this password; credentials() and the direct server calls
     * depend on it.
     */
    private static final String PASSWORD = "secret1";

    private Application app;
    private StarsConnect service;

    @BeforeClass
    public static void startServers() throws Exception {
        // The script must exit with 0 once before the class, since the tests need both servers it
        // starts.
        assertEquals(0, new ProcessBuilder("bash", "stubs/start-servers.sh").inheritIO().start().waitFor());
    }

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(StarsConnect.class);
        // Any bindService for StarsConnect now returns this service's binder, so activities bind
        // to the same instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StarsConnect.class), service.onBind(new Intent()));
    }

    /** A new account on the stand-in, kept as the app keeps its sign-in; returns the username. */
    static String signUp(Context app, String email) {
        // "aj" plus base-36 nanoTime keeps usernames distinct across tests and runs.
        String username = "aj" + Long.toString(System.nanoTime(), 36);
        HashMap<String, String> f = new HashMap<>();
        f.put("fname", "Ann");
        f.put("lname", "Jobs");
        f.put("vpasswd", PASSWORD);
        f.put("username", username);
        f.put("email", email);
        // This birth date is what dateOfBirthDialog later waits to see shown as 05/17/2000.
        f.put("dob", "2000/05/17");
        f.put("client_type", "android");
        String vid = new OkHttpSync().call(AppUrl.VCLIK_CREATE_USER_ACCOUNT, null, null, f).get("vid").getAsString();
        // commit() writes synchronously, so a screen built right after reads the new PREF_VID and
        // PREF_VPASS.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_VID", vid).putString("PREF_VPASS", PASSWORD).commit();
        return username;
    }

    /** A new account, online in the app's service as its first account, with the server configuration from the app's start. */
    private Account signIn() throws Exception {
        // The app is started before the account is created, so the account connects with the
        // server configuration the start sets.
        AccountsTest.startApp();
        Account account = new Account(Jid.fromString(signUp(app, "") + "@chat.example"), PASSWORD);
        service.createAccount(account);
        await(() -> account.getStatus() == Account.State.ONLINE);
        return account;
    }

    private static JsonObject call(String url, String... form) {
        HashMap<String, String> f = new HashMap<>();
        // form is read as name/value pairs: ("vid", v, "vpasswd", p) gives two fields; an odd
        // count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < form.length; i += 2) {
            f.put(form[i], form[i + 1]);
        }
        return new OkHttpSync().call(url, null, null, f);
    }

    private static JsonObject api(String action, JsonObject body) {
        HashMap<String, String> h = new HashMap<>();
        // Server actions such as set_challenges or update_dob go to API_URL, with the action in
        // this map and the data in body.
        h.put("action", action);
        return new OkHttpSync().call(AppUrl.API_URL, h, body);
    }

    private static JsonObject credentials(String username) {
        JsonObject body = new JsonObject();
        // The API identifies a user by the full JID and the password, not by the bare username
        // signUp returns.
        body.addProperty("vid", username + "@chat.example");
        body.addProperty("vpass", PASSWORD);
        return body;
    }

    /** Sets questions 1-3 with the answers red, blue, green through the stand-in. */
    private static void setQuestions(String username) {
        JsonObject body = credentials(username);
        JsonArray answers = new JsonArray();
        String[] words = {"red", "blue", "green"};
        for (int i = 0; i < 3; i++) {
            JsonObject a = new JsonObject();
            // Question id i + 1 gets words[i], so 1 is red, 2 blue and 3 green; the recovery test
            // fails with "purple" for 3 and passes with "Green".
            a.addProperty("id", String.valueOf(i + 1));
            a.addProperty("challenges_response", words[i]);
            answers.add(a);
        }
        body.add("challenges_response", answers);
        // A retCode of 0 is what these tests take as the server accepting the call.
        assertEquals(0, api("set_challenges", body).get("retCode").getAsInt());
    }

    private static String get(String url) throws Exception {
        // Reads the whole response body as UTF-8; try-with-resources closes the stream even if
        // reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String outbox() throws Exception {
        // The tests only check whether an address appears anywhere in this page, after the mail
        // should have been sent.
        return get(AppUrl.BASE_URL + "/dev/outbox.php");
    }

    /** The message of the latest dialog, or null. */
    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so a stale dialog from an earlier step cannot match;
        // android.R.id.message is the view that holds an AlertDialog's message.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static void awaitAlert(String text) throws Exception {
        await(() -> text.equals(alert()));
    }

    /** Waits for the screen the activity opens next and returns its intent. */
    private static Intent opened(Activity activity) throws Exception {
        // peek waits without taking the intent off the queue; getNextStartedActivity then takes
        // it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static int icon(Activity activity, int id) {
        // Gives the resource id the shown drawable was created from, so it can be compared with
        // R.drawable values.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void recoveryByEmailChecksTheAddressAndMailsTheLogin() throws Exception {
        String email = "aj" + System.nanoTime() + "@mail.example";
        signUp(app, email);
        Activity screen = Robolectric.buildActivity(RecoveryPasswordActivity.class).setup().get();
        // The empty field is rejected first, then a malformed address, each with its own error on
        // the layout.
        click(screen, R.id.btn_submit);
        assertEquals(screen.getString(R.string.email_field_cannot_be_empty), error(screen, R.id.email_layout));
        type(screen, R.id.ed_email, "not-an-address");
        click(screen, R.id.btn_submit);
        assertEquals(screen.getString(R.string.invalid_email_address), error(screen, R.id.email_layout));

        type(screen, R.id.ed_email, email);
        click(screen, R.id.btn_submit);
        awaitAlert("We have sent your login details to " + email);
        // The outbox must now mention the address the login was sent to.
        assertTrue(outbox().contains(email));
    }

    @Test
    public void recoveryByQuestionsRejectsAWrongAnswerThenLogsIn() throws Exception {
        String username = signUp(app, "");
        setQuestions(username);
        Activity screen = Robolectric.buildActivity(RecoveryPasswordActivity.class).setup().get();
        click(screen, R.id.recovery_with_questions);
        type(screen, R.id.ed_fullname, username);
        click(screen, R.id.btn_next);
        // The question layout becomes visible only after the server has answered for this
        // username.
        await(() -> screen.findViewById(R.id.question_layout).getVisibility() == View.VISIBLE);
        assertEquals("What was the name of your first pet?", ((TextView) screen.findViewById(R.id.txt_question_1)).getText().toString());

        type(screen, R.id.answer_1, "red");
        type(screen, R.id.answer_2, "blue");
        type(screen, R.id.answer_3, "purple");
        click(screen, R.id.btn_submit);
        awaitAlert("The answers are not correct");

        // Only the third answer is retyped; the first two stay as typed.
        type(screen, R.id.answer_3, "Green");
        click(screen, R.id.btn_submit);
        Intent login = opened(screen);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Recovery hands the username and password to LoginActivity with direct_login set, so the
        // login screen can sign in without typing.
        assertEquals(username, login.getStringExtra("username"));
        assertEquals(PASSWORD, login.getStringExtra("vpass"));
        assertTrue(login.getBooleanExtra("direct_login", false));
    }

    @Test
    public void recoveryStatusShowsTheEmailAndQuestionsOnEveryResume() throws Exception {
        String username = signUp(app, "");
        // With EMAIL stored as the string "null", the screen shows the warning icon for the
        // e-mail.
        AppData.save(app, "EMAIL", "null");
        ActivityController<RecoveryOptionActivity> controller = Robolectric.buildActivity(RecoveryOptionActivity.class).setup();
        Activity screen = controller.get();
        // The question icon becomes visible once the server's answer about questions has arrived.
        await(() -> screen.findViewById(R.id.img_question_status).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.warning_sign, icon(screen, R.id.img_email_status));
        assertEquals(R.drawable.warning_sign, icon(screen, R.id.img_question_status));

        setQuestions(username);
        AppData.save(app, "EMAIL", "ann@mail.example");
        // The same activity is paused and resumed rather than rebuilt, so the new state must be
        // picked up on resume alone.
        controller.pause().resume();
        await(() -> icon(screen, R.id.img_question_status) == R.drawable.setup_check_mark);
        assertEquals(R.drawable.setup_check_mark, icon(screen, R.id.img_email_status));
    }

    @Test
    public void securityQuestionsArePickedAnsweredAndSaved() throws Exception {
        String username = signUp(app, "");
        RecoveryQuestionsActivity screen = Robolectric.buildActivity(RecoveryQuestionsActivity.class).setup().get();
        // Waits for the challenge list to load and the progress dialog to close before any picker
        // is opened.
        await(() -> screen.challenges != null && !screen.progress.isShowing());
        int[] questions = {R.id.question_1, R.id.question_2, R.id.question_3};
        int[] answers = {R.id.answer_1, R.id.answer_2, R.id.answer_3};
        for (int i = 0; i < 3; i++) {
            click(screen, questions[i]);
            // This picker is a framework AlertDialog, not the androidx one used elsewhere.
            android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            // Questions already chosen are left out of the picker.
            assertEquals(screen.challenges.length() - i, picker.getListView().getAdapter().getCount());
            // The first remaining item is picked each time; since chosen questions drop out, the
            // three picks differ, which the tag check below confirms.
            shadowOf(picker).clickOnItem(0);
            type(screen, answers[i], "answer" + i);
        }
        assertNotEquals(screen.question_1.getTag(), screen.question_2.getTag());
        click(screen, R.id.btn_submit);
        awaitAlert(screen.getString(R.string.set_security_question_successsfully));
        // Dismissing the success dialog is what finishes the screen; idle() lets that run.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertTrue(AppData.getBoolean(app, "ACCOUNT_SETUP_STATUS"));
        JsonObject saved = api("view_challenges", credentials(username));
        // The server must now hold exactly three answered questions for this account.
        assertEquals(3, saved.getAsJsonObject("response").getAsJsonArray("challenges").size());
    }

    @Test
    public void changePasswordRejectsAMismatchThenUpdatesTheAccount() throws Exception {
        Account account = signIn();
        Activity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(screen, R.id.ed_old_pwd, PASSWORD);
        type(screen, R.id.ed_new_pwd, "better1");
        type(screen, R.id.ed_confirm_pwd, "better2");
        click(screen, R.id.btn_submit);
        // Checked without waiting, so the mismatch error is set during the click itself.
        assertEquals(screen.getString(R.string.confirm_password_does_not_match), error(screen, R.id.confirm_pwd_layout));

        type(screen, R.id.ed_confirm_pwd, "better1");
        click(screen, R.id.btn_submit);
        awaitAlert(screen.getString(R.string.your_password_changed_successfully));
        // The new password must reach the in-memory account, PREF_VPASS and the server, which the
        // validate call confirms.
        assertEquals("better1", account.getPassword());
        assertEquals("better1", PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_VPASS", ""));
        JsonObject login = call(AppUrl.VCLIK_VALIDATE_USERNAME, "username", account.getJid().getLocalpart(), "vpasswd", "better1");
        assertEquals("ok", login.get("status").getAsString());
    }

    @Test
    public void parentEmailRejectsABadAddressThenMailsTheParent() throws Exception {
        signUp(app, "");
        // What ConversationActivity stores from the verification status before it opens the screen.
        AppData.save(app, "PARENT_VERIFICATION", "no_email");
        AppData.save(app, "PARENT_EMAIL", "");
        AppData.save(app, "VERIFICATION_DAY_LEFT", "7");
        FragmentActivity screen = Robolectric.buildActivity(ActivateAccountActivity.class).setup().get();
        type(screen, R.id.edEmail, "parent@");
        click(screen, R.id.img_verify);
        // "parent@" has no domain part and is rejected before any confirmation dialog opens.
        assertEquals(screen.getString(R.string.invalid_email_address), error(screen, R.id.tilEmail));

        String parent = "parent" + System.nanoTime() + "@mail.example";
        type(screen, R.id.edEmail, parent);
        click(screen, R.id.img_verify);
        // idle() lets the fragment transaction run, so the confirmation dialog, added under the
        // empty tag, exists.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("");
        confirm.getDialog().findViewById(R.id.btn_positive).performClick();
        // Success shows a dialog whose title, not message, is email_sent, hence alertTitle instead
        // of alert.
        await(() -> screen.getString(R.string.email_sent).equals(alertTitle()));
        assertEquals(parent, AppData.getString(app, "PARENT_EMAIL"));
        assertTrue(outbox().contains(parent));
    }

    private static String alertTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // androidx.appcompat.R.id.alertTitle is the title view of an appcompat AlertDialog.
        TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    /** Settings' date-of-birth dialog, once it shows the stored date. */
    private DialogFragment dateOfBirthDialog() throws Exception {
        FragmentActivity settings = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
        click(settings, R.id.txt_change_dob);
        // idle() runs the pending fragment commit so findFragmentByTag("dob") finds the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dob = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dob");
        TextView field = dob.getDialog().findViewById(R.id.edDob);
        // The date loads from the server after the dialog opens; signUp stored 2000/05/17, shown
        // here as MM/dd/yyyy.
        await(() -> "05/17/2000".equals(field.getText().toString()));
        return dob;
    }

    @Test
    public void dateOfBirthIsPickedInTheSliderAndSaved() throws Exception {
        String username = signUp(app, "");
        DialogFragment dob = dateOfBirthDialog();
        TextView field = dob.getDialog().findViewById(R.id.edDob);

        field.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The slider picker is a child fragment of the date dialog, tagged "TAG".
        DialogFragment picker = (DialogFragment) dob.getChildFragmentManager().findFragmentByTag("TAG");
        ViewGroup days = picker.getDialog().findViewById(R.id.recycler_view_day);
        View day = null;
        // The first day not selected differs from the stored 17, so the change is visible; picking
        // "3" would expect "05/03/2000" here and "2000-05-03" on the server.
        for (int i = 0; i < days.getChildCount() && day == null; i++) {
            if (!days.getChildAt(i).isSelected()) {
                day = days.getChildAt(i);
            }
        }
        String picked = ((TextView) day.findViewById(R.id.tv_day)).getText().toString();
        day.performClick();
        picker.getDialog().findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format("05/%02d/2000", Integer.parseInt(picked)), field.getText().toString());

        dob.getDialog().findViewById(R.id.btn_positive).performClick();
        // The dialog closes once the save has gone through.
        await(() -> dob.getDialog() == null || !dob.getDialog().isShowing());
        JsonObject saved = call(AppUrl.GET_USER_DOB, "vid", username + "@chat.example", "vpasswd", PASSWORD);
        // The server returns the date as yyyy-MM-dd, zero-padded like the field.
        assertEquals(String.format("2000-05-%02d", Integer.parseInt(picked)), saved.getAsJsonObject("dob_details").get("dob").getAsString());
    }

    @Test
    public void dateOfBirthTheServerRefusesKeepsTheDialogOpenAndClosable() throws Exception {
        String username = signUp(app, "");
        DialogFragment dob = dateOfBirthDialog();
        // The one change from settings is used up meanwhile, e.g. on another device.
        JsonObject change = credentials(username);
        change.addProperty("dob", "2000/05/18");
        // The direct change must succeed, so the dialog's later save is the one the server
        // refuses.
        assertEquals(0, api("update_dob", change).get("retCode").getAsInt());

        dob.getDialog().findViewById(R.id.btn_positive).performClick();
        View cancel = dob.getDialog().findViewById(R.id.btn_negative);
        // The cancel button becomes visible only after the refusal, while the dialog stays open.
        await(() -> cancel.getVisibility() == View.VISIBLE);
        assertTrue(dob.getDialog().isShowing());
        cancel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dob.getDialog() == null || !dob.getDialog().isShowing());
    }

    @Test
    public void deleteAccountInSettingsRemovesItOnTheServerAndOnTheDevice() throws Exception {
        Account account = signIn();
        Activity settings = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
        // Confirming the dialog's positive button deletes the account and must lead to
        // SplashActivity.
        click(settings, R.id.txt_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SplashActivity.class.getName(), opened(settings).getComponent().getClassName());
        // The account must be gone from both the service and the database.
        assertTrue(service.getAccounts().isEmpty() && DatabaseBackend.getInstance(app).getAccounts().isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("PREF_VID"));
        // The profile lookup with the old credentials must return retCode 1 rather than the 0
        // accepted calls give.
        assertEquals(1, call(AppUrl.GET_SELF_PROFILE, "vid", account.getJid().toBareJid().toString(), "vpasswd", PASSWORD).get("retCode").getAsInt());
    }

    @Test
    public void addFriendRejectsAWrongCodeThenSendsTheRequest() throws Exception {
        String friend = signUp(app, "");
        // The friend's code is read from the server; the screen is opened with that code plus "9",
        // so the first attempt fails.
        String pin = call(AppUrl.GET_STAR_PIN, "vid", friend + "@chat.example", "vpasswd", PASSWORD).get("star_pin").getAsString();
        Account me = signIn();
        Activity screen = Robolectric.buildActivity(AddStarActivity.class,
                new Intent(app, AddStarActivity.class).putExtra("username", friend).putExtra("star_pin", pin + "9")).setup().get();
        TextView label = screen.findViewById(R.id.error_label);
        click(screen, R.id.add_star_button);
        // The label is empty until the server answers, so any text means the reply arrived.
        await(() -> label.getText().length() > 0);
        assertEquals(screen.getString(R.string.invalid_username_frnd_code), label.getText().toString());

        // Retyping replaces the wrong code in the field.
        type(screen, R.id.enter_star_pin, pin);
        click(screen, R.id.add_star_button);
        await(() -> screen.getString(R.string.add_request_sent).equals(label.getText().toString()));
        String pending = call(AppUrl.GET_PENDING_CONTACTS, "vid", me.getJid().toBareJid().toString(), "vpasswd", PASSWORD).toString();
        assertTrue(pending.contains(friend + "@chat.example"));
        // A tap after the request went out closes the screen with RESULT_OK.
        click(screen, R.id.add_star_button);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void joinGroupRejectsAWrongPinThenJoins() throws Exception {
        String owner = signUp(app, "");
        // The response supplies group_number, star_pin and group_jid, which the steps below use.
        JsonObject group = call(AppUrl.CREATE_GROUP, "vid", owner + "@chat.example", "vpasswd", PASSWORD,
                "group_name", "aj" + Long.toString(System.nanoTime(), 36), "group_subject", "Chess club");
        Account me = signIn();
        Activity screen = Robolectric.buildActivity(JoinGroupActivity.class).setup().get();
        TextView label = screen.findViewById(R.id.error_label);
        type(screen, R.id.enter_group_number, group.get("group_number").getAsString());
        // The "x" prefix makes the pin wrong; the screen reports it as invalid_group_number.
        type(screen, R.id.enter_group_pin, "x" + group.get("star_pin").getAsString());
        click(screen, R.id.join_group_button);
        await(() -> label.getText().length() > 0);
        assertEquals(screen.getString(R.string.invalid_group_number), label.getText().toString());

        type(screen, R.id.enter_group_pin, group.get("star_pin").getAsString());
        click(screen, R.id.join_group_button);
        await(() -> "Joined Chess club".equals(label.getText().toString()));
        // After joining, the same button turns into go_to_group.
        assertEquals(screen.getString(R.string.go_to_group), ((TextView) screen.findViewById(R.id.join_group_button)).getText().toString());
        String members = call(AppUrl.GET_GROUP_MEMBERS, "vid", owner + "@chat.example", "vpasswd", PASSWORD,
                "group_name", group.get("group_jid").getAsString().split("@")[0]).toString();
        assertTrue(members.contains(me.getJid().toBareJid().toString()));
    }

    @Test
    public void joinTappedBeforeTheServiceAnswersWaitsAndARotationDoesNotJoinAgain() throws Exception {
        String owner = signUp(app, "");
        JsonObject group = call(AppUrl.CREATE_GROUP, "vid", owner + "@chat.example", "vpasswd", PASSWORD,
                "group_name", "aj" + Long.toString(System.nanoTime(), 36), "group_subject", "Chess club");
        signIn();
        // Built without setup() and tapped before the binding is awaited, so the first tap can
        // land while the service connection is pending.
        ActivityController<JoinGroupActivity> controller = Robolectric.buildActivity(JoinGroupActivity.class).create().start().resume();
        type(controller.get(), R.id.enter_group_number, group.get("group_number").getAsString());
        type(controller.get(), R.id.enter_group_pin, group.get("star_pin").getAsString());
        click(controller.get(), R.id.join_group_button);     // the service hasn't answered yet
        await(() -> controller.get().xmppConnectionServiceBound);
        click(controller.get(), R.id.join_group_button);
        await(() -> "Joined Chess club".equals(((TextView) controller.get().findViewById(R.id.error_label)).getText().toString()));
        // recreate() builds a new activity; its label stays empty, so the join is not repeated
        // after rotation.
        controller.recreate();
        await(() -> controller.get().xmppConnectionServiceBound);
        assertEquals("", ((TextView) controller.get().findViewById(R.id.error_label)).getText().toString());
    }

    @Test
    public void dashboardLoadsWithTheUsersParametersAndItsLinkOpensThePurchase() throws Exception {
        Account me = signIn();
        Activity settings = Robolectric.buildActivity(InviteManagerActivity.class).setup().get();
        // InviteManagerActivity is an XmppActivity; its button is tapped only after the service is
        // bound.
        await(() -> ((XmppActivity) settings).xmppConnectionServiceBound);
        click(settings, R.id.activityDashboard);
        Intent open = opened(settings);
        assertEquals(WebAppActivity.class.getName(), open.getComponent().getClassName());
        WebAppActivity dashboard = Robolectric.buildActivity(WebAppActivity.class, open).setup().get();
        await(() -> shadowOf(dashboard.getWebview()).getLastLoadedUrl() != null);
        Uri url = Uri.parse(shadowOf(dashboard.getWebview()).getLastLoadedUrl());
        // Without its query, the loaded URL must equal the stored parent dashboard URL; the query
        // then carries the user's credentials and the redirect target.
        assertEquals(AppData.getParentDashboardUrl(app), url.buildUpon().clearQuery().build().toString());
        String vid = me.getJid().toBareJid().toString();
        assertEquals(vid, url.getQueryParameter("vid"));
        assertEquals(PASSWORD, url.getQueryParameter("vpass"));
        assertEquals("activity", url.getQueryParameter("redirect"));
        assertEquals(vid, url.getQueryParameter("targetVid"));

        // The served page must contain the /openinapp link that the WebViewClient intercepts.
        assertTrue(get(url.toString()).contains("<a href=\"/openinapp\">"));
        Uri link = Uri.parse(url.getScheme() + "://" + url.getAuthority() + "/openinapp");
        // true means the app handles the link itself instead of loading it, which opens
        // PurchaseActivity.
        assertTrue(shadowOf(dashboard.getWebview()).getWebViewClient().shouldOverrideUrlLoading(dashboard.getWebview(), request(link)));
        assertEquals(PurchaseActivity.class.getName(), nextScreen(dashboard));
    }

    private static WebResourceRequest request(Uri url) {
        // A request for the main frame with a gesture, as a tapped link would produce.
        return new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Opens the purchase screen with Play services installed and taps subscribe. */
    private PurchaseActivity subscribe() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Only the package name is set; the package just needs to be present.
        shadowOf(app.getPackageManager()).installPackage(gms);
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // Lets tasks the screen posted during setup run before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        click(screen, R.id.btn_start);
        return screen;
    }

    private static String purchases(Account account) throws Exception {
        // Uri.encode escapes the "@" in the vid for the query string.
        return get(AppUrl.CLIENT_BASE_URL + "dashboard.php?vid=" + Uri.encode(account.getJid().toBareJid().toString()) + "&vpass=" + PASSWORD);
    }

    @Test
    public void unpaidPlayBillingReportsNoPurchase() throws Exception {
        Account me = signIn();
        subscribe();
        // Nothing is expected to arrive, so the test runs ten passes of 50 ms instead of waiting
        // for a condition.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(purchases(me).contains("css_002"));
        // No dialog may be showing afterwards.
        assertEquals(null, alert());
    }

    /**
     * Robolectric shadows apply only to instrumented classes, so the billing library's package is
     * instrumented for these two shadows.
     */
    @Test
    @Config(shadows = {PaidBilling.class, PaidPurchase.class}, instrumentedPackages = {"com.android.billingclient"})
    public void paidPurchaseIsAcknowledgedAndReportedAndARepeatShowsTheServersMessage() throws Exception {
        Account me = signIn();
        // A fresh order id per run, so the first report is new to the server and the second is a
        // repeat.
        PaidPurchase.orderId = "GPA." + System.nanoTime();
        // The list is static, so entries from an earlier test are cleared.
        PaidBilling.acknowledged.clear();
        PurchaseActivity screen = subscribe();
        awaitAlert(screen.getString(R.string.success_purchase_dialog));
        // The single acknowledged token is the one PaidPurchase derives from the order id.
        assertEquals(Collections.singletonList("token-" + PaidPurchase.orderId), PaidBilling.acknowledged);
        assertTrue(purchases(me).contains("css_002"));

        // The same order id is reported again, and the server's refusal message is shown.
        subscribe();
        awaitAlert("This purchase is already recorded");
    }

    /** Play Billing as it answers a paid user: the flow ends with one purchase, which it acknowledges. */
    @Implements(value = BillingClient.class, isInAndroidSdk = false)
    public static class PaidBilling {
        /**
         * Static, so the test can read what the shadow recorded; the test clears it before each
         * use.
         */
        static final List<String> acknowledged = new ArrayList<>();
        @RealObject
        BillingClient client;

        private static BillingResult ok() {
            // Response code 0 is Play Billing's OK; the constructor is reached through reflection.
            return ReflectionHelpers.callConstructor(BillingResult.class, ReflectionHelpers.ClassParameter.from(int.class, 0));
        }

        @Implementation
        protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // The listener the app gave the real client is read from its private field, and the
            // purchase is delivered by a post to the main looper, so it arrives after
            // launchBillingFlow returns.
            PurchasesUpdatedListener listener = ReflectionHelpers.getField(client, "purchasesUpdatedListener");
            // A bare Purchase; its getters are answered by the PaidPurchase shadow.
            Purchase purchase = ReflectionHelpers.callConstructor(Purchase.class);
            new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase)));
            return ok();
        }

        @Implementation
        protected void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            // Records the token the app asked to acknowledge before answering OK on the main
            // looper.
            acknowledged.add(ReflectionHelpers.getField(params, "purchaseToken"));
            new Handler(Looper.getMainLooper()).post(() -> listener.onAcknowledgePurchaseResponse(ok()));
        }
    }

    @Implements(value = Purchase.class, isInAndroidSdk = false)
    public static class PaidPurchase {
        /**
         * Static and set by the test before subscribing; every shadowed getter derives its value
         * from it.
         */
        static String orderId;

        @Implementation
        protected String getOrderId() {
            return orderId;
        }

        @Implementation
        protected String getPurchaseToken() {
            return "token-" + orderId;
        }

        @Implementation
        protected List<String> getProducts() {
            return Collections.singletonList("css_002");
        }

        @Implementation
        protected String getOriginalJson() {
            // Minimal JSON carrying the same order id and product as the getters above.
            return "{\"orderId\":\"" + orderId + "\",\"productId\":\"css_002\"}";
        }
    }
}
