/*
 * Shows whether account recovery is set up, with one status icon for a saved email and one for
 * security questions. Each icon is either a check mark or a warning sign. The email icon comes
 * from locally stored data. The question icon comes from a server request that onResume sends each
 * time the screen returns to the front. The two rows open the screens where each item is set, so
 * coming back from them refreshes both icons.
 */
package com.evtavia.stars.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.utils.AppData;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;
import com.brivania.networking.util.ConnectionDetector;
import com.brivania.networking.view.CustomProgress;

import java.util.HashMap;

import org.json.JSONObject;

public class RecoveryOptionActivity extends XmppActivity {
    LinearLayout security_layout, email_layout;
    ImageView img_question_status, img_email_status;
    CustomProgress progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery_option);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progress = new CustomProgress(context);
        img_question_status = findViewById(R.id.img_question_status);
        img_email_status = findViewById(R.id.img_email_status);

        security_layout = findViewById(R.id.security_layout);
        security_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, RecoveryQuestionsActivity.class);
                startActivity(i);
            }
        });

        email_layout = findViewById(R.id.email_layout);
        email_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, EditProfileActivity.class);
                startActivity(i);
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.account_and_security));
        }
    }


    @Override
    void onBackendConnected() {

    }

    @Override
    protected void onDestroy() {
        // A request still running keeps no dialog on a closed screen.
        if (progress.isShowing()) {
            progress.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        String email = AppData.getString(context, "EMAIL");
        // An empty value and the literal text "null" both count as no email, so either one shows
        // the warning sign.
        if (!(TextUtils.isEmpty(email) || email.equals("null"))) {
            img_email_status.setVisibility(View.VISIBLE);
            img_email_status.setImageResource(R.drawable.setup_check_mark);
        } else {
            img_email_status.setVisibility(View.VISIBLE);
            img_email_status.setImageResource(R.drawable.warning_sign);
        }
        // Runs on every resume, so changes made on the screen the security row opens show up on
        // return.
        fetchData();
    }

    private void fetchData() {
        // Both default to empty strings when nothing is stored; the request is still sent, and the
        // server reply decides the icon.
        String PREF_VID = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "");
        String PREF_VPASS = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "");

        try {
            HashMap<String, String> headerMap = new HashMap<>();
            // The action name travels in a header and the credentials in the JSON body.
            headerMap.put("action", "has_user_set_challenge_response");


            JsonObject postData = new JsonObject();
            postData.addProperty("vid", PREF_VID);
            postData.addProperty("vpass", PREF_VPASS);
            if (ConnectionDetector.isConnected(context)) {
                // Any dialog left showing by an earlier call is dismissed before it is shown
                // again.
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                progress.show();
                OkHttpAsync async = new OkHttpAsync();
                async.callAsJsonReq(AppUrl.API_URL, headerMap, postData, null, new ResponseCallback() {
                    @Override
                    public void onSuccess(JsonObject object) {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        String response = object.toString();
                        fetchResponse(response);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    }
                });

            } else {
                // Offline, no request is made and the question icon keeps its last state.
                showSnackBar(getString(R.string.no_internet_access));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only retCode "0" changes the icon. Any other code leaves it unchanged, and so does a
     * response field that is missing or not readable as a boolean, because the exception is caught
     * below.
     */
    private void fetchResponse(String object) {
        try {
            JSONObject jsonObject = new JSONObject(object);
            if (jsonObject.optString("retCode").equals("0")) {
                if (jsonObject.getBoolean("response")) {
                    img_question_status.setVisibility(View.VISIBLE);
                    img_question_status.setImageResource(R.drawable.setup_check_mark);
                } else {
                    img_question_status.setVisibility(View.VISIBLE);
                    img_question_status.setImageResource(R.drawable.warning_sign);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
