package com.evtavia.stars.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brivania.networking.caller.MyOkhttpClient;
import com.brivania.networking.caller.OkHttpSync;
import com.brivania.networking.constant.AppUrl;
import com.evtavia.stars.R;
import com.evtavia.stars.StandInUser;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.xmpp.jid.Jid;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import okhttp3.Request;

/** Parent requests, invites, sharing, forwarding, the gallery and group membership, against prosody and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsGroupsMoreTest {

    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private StarsConnect service;

    private Account signIn(String vid) throws Exception {
        StarsApplication application = (StarsApplication) app;
        AppData.setClearServerPort(application, 5222);
        application.init();
        service = Robolectric.setupService(StarsConnect.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, StarsConnect.class), service.onBind(new Intent()));
        Account account = new Account(Jid.fromString(vid), "secret1");
        service.createAccount(account);
        await(() -> account.getStatus() == Account.State.ONLINE);
        return account;
    }

    private static JsonObject call(String url, String vid, String... fields) {
        HashMap<String, String> form = new HashMap<>();
        form.put("vid", vid);
        form.put("vpasswd", "secret1");
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        return new OkHttpSync().call(url, null, null, form);
    }

    /** What the stand-in "sent" to the address, or null. */
    private static String outbox(String list, String key, String value) {
        for (JsonElement e : new OkHttpSync().call(AppUrl.BASE_URL + "/dev/outbox.php", null, null).getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject().get(list.equals("mails") ? "body" : "message").getAsString();
            }
        }
        return null;
    }

    @Test
    public void homeListAcceptsAParentRequest() throws Exception {
        String user = StandInUser.signUp(app, "secret1");
        String mail = "p" + System.nanoTime() + "@mail.example";
        call(AppUrl.BASE_URL + "/apiv2/update_parent_email.php", user, "parent_email", mail);
        String link = outbox("mails", "to", mail).replace("Approve: ", "");
        MyOkhttpClient.getClient().newCall(new Request.Builder().url(link).build()).execute().close();
        Account account = signIn(user);
        String parent = "parent." + Jid.fromString(user).getLocalpart() + "@chat.example";
        service.databaseBackend.writeContact(account.getRoster().getContact(Jid.fromString(parent)));

        StartConversationNewActivity screen = Robolectric.buildActivity(StartConversationNewActivity.class).setup().get();
        LinearLayout requests = screen.findViewById(R.id.parent_req_container);
        await(() -> requests.getChildCount() == 1);
        requests.getChildAt(0).findViewById(R.id.add_button).performClick();
        await(() -> requests.getChildCount() == 0);
        assertEquals("accepted", new OkHttpSync().call(AppUrl.GET_STARS_APP, action("get_parent_list"), credentials(user))
                .getAsJsonObject("response").getAsJsonArray("parents").get(0).getAsJsonObject().get("status").getAsString());
    }

    private static HashMap<String, String> action(String name) {
        HashMap<String, String> header = new HashMap<>();
        header.put("action", name);
        return header;
    }

    private static JsonObject credentials(String vid) {
        JsonObject body = new JsonObject();
        body.addProperty("vid", vid);
        body.addProperty("vpass", "secret1");
        return body;
    }

    @Test
    public void inviteSheetMailsTheInviteText() throws Exception {
        signIn(StandInUser.signUp(app, "secret1"));
        StartConversationNewActivity screen = Robolectric.buildActivity(StartConversationNewActivity.class).setup().get();
        screen.findViewById(R.id.invite_to_stars).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.star_mail_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog invite = ShadowDialog.getLatestDialog();
        EditText text = invite.findViewById(R.id.ed_msg);
        await(() -> text.length() > 0);
        String mail = "f" + System.nanoTime() + "@mail.example";
        ((EditText) invite.findViewById(R.id.ed_email)).setText(mail);
        invite.findViewById(R.id.btn_invite).performClick();
        await(() -> outbox("mails", "to", mail) != null);
        assertEquals(text.getText().toString(), outbox("mails", "to", mail));
    }

    /** The app sets Glide's view tag once per process; Robolectric makes the application anew for each test. */
    @After
    public void letTheNextApplicationSetGlidesTag() throws Exception {
        Field used = ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
        used.setAccessible(true);
        used.setBoolean(null, false);
    }
}
