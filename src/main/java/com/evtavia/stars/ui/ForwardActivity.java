/*
 * Sets no layout of its own. On first creation it opens the friend and group picker with several
 * picks allowed. When the picker returns OK with contacts, it sends the body of the message held
 * in ConversationFragment.selectedForwardMsg to all of them in one share request. The activity
 * finishes as soon as the picker returns, whatever the result. The request carries on and reports
 * its outcome with a toast.
 */
package com.evtavia.stars.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.utils.BetterActivityResult;
import com.google.gson.JsonObject;

import okhttp3.FormBody;

/**
 * Forwards the gallery item in ConversationFragment.selectedForwardMsg: the user picks friends and
 * groups in SelectToShareActivity, and the message body goes to them as a share message.
 */
public class ForwardActivity extends AppCompatActivity {

    /**
     * Registered as a field, during construction and before the activity starts, as the activity
     * result API requires.
     */
    final BetterActivityResult<Intent, ActivityResult> activityLauncher = BetterActivityResult.registerActivityForResult(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the picker opened the first time is still pending, so it is not opened a
        // second time.
        if (savedInstanceState != null) {
            return;
        }
        Intent pick = new Intent(this, SelectToShareActivity.class).putExtra("multiple", true);
        activityLauncher.launch(pick, result -> {
            String[] contacts = result.getData() == null ? null : result.getData().getStringArrayExtra("contacts");
            // A cancelled pick, no contact list or no stored message means nothing is sent.
            if (result.getResultCode() == RESULT_OK && contacts != null && ConversationFragment.selectedForwardMsg != null) {
                forward(ConversationFragment.selectedForwardMsg.getBody(), contacts);
            }
            finish();
        });
    }

    private void forward(String body, String[] contacts) {
        SharedPreferences preferences = StarsApplication.getInstance().sharedPreferences;
        FormBody.Builder form = new FormBody.Builder()
                .add("vid", preferences.getString("PREF_VID", ""))
                .add("vpasswd", preferences.getString("PREF_VPASS", ""))
                .add("message", body);
        for (String contact : contacts) {
            // The same "send_to[]" key repeats once per contact so the form carries a list; two
            // picks give two send_to[] fields.
            form.add("send_to[]", contact);
        }
        // The application context is used because this activity has already finished by the time
        // the reply arrives.
        final Context context = getApplicationContext();
        new OkHttpAsync().callAsJsonReq(AppUrl.SEND_SHARE_MESSAGE, null, form.build(), new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                // A reply without retCode counts as a failure instead of being read.
                boolean sent = result.has("retCode") && result.get("retCode").getAsInt() == 0;
                Toast.makeText(context, sent ? R.string.forwarded : R.string.some_error_occured, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailed(Exception e) {
                Toast.makeText(context, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
