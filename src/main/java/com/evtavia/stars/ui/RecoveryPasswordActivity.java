/*
 * Recovers a forgotten password in one of two modes, switched by isEmailSelected. In email mode
 * the address is checked and sent as a form parameter to the forgot-password URL, and the server's
 * confirmation or error appears in an alert. In question mode the user enters a username and
 * presses next to fetch exactly three security questions, whose ids are stored as the question
 * views' tags. Submitting sends those ids with the trimmed answers, and a successful reply opens
 * LoginActivity with the username and the returned vpass. sendDataOnServer runs every request and
 * routes each reply by request code to its parser.
 */
package com.evtavia.stars.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.utils.DialogCallBack;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;
import com.brivania.networking.util.ConnectionDetector;
import com.brivania.networking.view.CustomProgress;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecoveryPasswordActivity extends XmppActivity implements View.OnClickListener {
    Button recovery_with_questions, btn_next;
    AppCompatButton btn_submit;
    TextInputLayout username_layout, email_layout;

    CustomProgress progress;
    /**
     * Starts true, so the screen opens in email mode; each press of recovery_with_questions flips
     * it, and setLayout redraws the screen.
     */
    boolean isEmailSelected = true;
    FrameLayout username_container;
    LinearLayout question_layout;

    /**
     * Each question view's tag holds the question id stored by parseQuestionData; onClick reads
     * the tags back when it builds the answers.
     */
    TextView txt_question_1, txt_question_2, txt_question_3, txt_get_questions;
    TextView txt_err_question_1, txt_err_question_2, txt_err_question_3;
    EditText answer_1, answer_2, answer_3, ed_email, ed_fullname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.recover_password);
        }
        btn_next = findViewById(R.id.btn_next);
        username_container = findViewById(R.id.username_container);
        txt_question_1 = findViewById(R.id.txt_question_1);
        txt_question_2 = findViewById(R.id.txt_question_2);
        txt_question_3 = findViewById(R.id.txt_question_3);
        txt_err_question_1 = findViewById(R.id.txt_err_question_1);
        txt_err_question_2 = findViewById(R.id.txt_err_question_2);
        txt_err_question_3 = findViewById(R.id.txt_err_question_3);
        answer_1 = findViewById(R.id.answer_1);
        answer_2 = findViewById(R.id.answer_2);
        answer_3 = findViewById(R.id.answer_3);
        ed_email = findViewById(R.id.ed_email);
        ed_fullname = findViewById(R.id.ed_fullname);
        username_layout = findViewById(R.id.username_layout);
        email_layout = findViewById(R.id.email_layout);
        question_layout = findViewById(R.id.question_layout);
        txt_get_questions = findViewById(R.id.txt_get_questions);
        recovery_with_questions = findViewById(R.id.recovery_with_questions);
        recovery_with_questions.setOnClickListener(this);
        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);
        txt_get_questions.setOnClickListener(this);
        // Next only fetches the questions; it does not submit answers.
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getQuestionByUsername();
            }
        });

        progress = new CustomProgress(this);
        // Applies the starting mode and hides the question views until questions are fetched.
        setLayout();
    }

    /**
     * Each call hides question_layout in both modes, so after switching away and back the
     * questions must be fetched again through next before they show.
     */
    private void setLayout() {

        if (isEmailSelected) {
            username_layout.setVisibility(View.GONE);
            txt_get_questions.setVisibility(View.GONE);
            question_layout.setVisibility(View.GONE);

            email_layout.setVisibility(View.VISIBLE);
            recovery_with_questions.setText(R.string.recover_with_security_questions);
            username_container.setVisibility(View.GONE);
        } else {
            username_layout.setVisibility(View.VISIBLE);

            username_container.setVisibility(View.VISIBLE);
            txt_get_questions.setVisibility(View.GONE);
            question_layout.setVisibility(View.GONE);
            email_layout.setVisibility(View.GONE);
            recovery_with_questions.setText(R.string.recover_with_email);
        }
    }

    @Override
    void onBackendConnected() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.recovery_with_questions) {
            isEmailSelected = !isEmailSelected;
            setLayout();
        } else if (txt_get_questions.getId() != v.getId() && v.getId() == R.id.btn_submit) {
            String username = ed_fullname.getText().toString();
            String email = ed_email.getText().toString();
            // Earlier errors are cleared first, so only the problems of this attempt stay visible.
            username_layout.setError("");
            email_layout.setError("");
            txt_err_question_1.setVisibility(View.GONE);
            txt_err_question_2.setVisibility(View.GONE);
            txt_err_question_3.setVisibility(View.GONE);
            if (isEmailSelected) {
                if (email.isEmpty()) {
                    email_layout.setError(getString(R.string.email_field_cannot_be_empty));
                } else if (!isValidEmail(email)) {
                    email_layout.setError(getString(R.string.invalid_email_address));
                } else {
                    // Email recovery sends the address as a form parameter with no headers and no
                    // JSON body; code 104 routes the reply to parseEmailResponse.
                    HashMap<String, String> postMap = new HashMap<>();
                    postMap.put("email_address", email);
                    String url = AppUrl.FORGOT_PWD_BY_EMAIL;
                    sendDataOnServer(new HashMap<>(), postMap, null, url, true, 104);
                }
            } else {
                // Answers are trimmed, so an answer of only spaces counts as empty.
                String answer_1_txt = answer_1.getText().toString().trim();
                String answer_2_txt = answer_2.getText().toString().trim();
                String answer_3_txt = answer_3.getText().toString().trim();
                // Answers are checked in order and the first empty one stops the submit, so only
                // one error shows at a time: with answers "a", "" and "", only the second error
                // appears.
                if (answer_1_txt.isEmpty()) {
                    txt_err_question_1.setVisibility(View.VISIBLE);
                    return;
                } else if (answer_2_txt.isEmpty()) {
                    txt_err_question_2.setVisibility(View.VISIBLE);
                    return;
                } else if (answer_3_txt.isEmpty()) {
                    txt_err_question_3.setVisibility(View.VISIBLE);
                    return;
                } else {
                    try {
                        JsonArray jsonArray = new JsonArray();
                        JsonObject obj1 = new JsonObject();
                        // Tags are set by parseQuestionData; if no questions were fetched, the tag
                        // is null, toString throws, and the catch below drops the submit without a
                        // message.
                        obj1.addProperty("id", txt_question_1.getTag().toString());
                        obj1.addProperty("challenges_response", answer_1_txt);

                        JsonObject obj2 = new JsonObject();
                        obj2.addProperty("id", txt_question_2.getTag().toString());
                        obj2.addProperty("challenges_response", answer_2_txt);

                        JsonObject obj3 = new JsonObject();
                        obj3.addProperty("id", txt_question_3.getTag().toString());
                        obj3.addProperty("challenges_response", answer_3_txt);

                        jsonArray.add(obj1);
                        jsonArray.add(obj2);
                        jsonArray.add(obj3);

                        // The body pairs the typed username with the three id-and-answer objects
                        // in question order; code 101 routes the reply to parseRecoveryResponse.
                        JsonObject postData = new JsonObject();
                        postData.addProperty("user_name", username);
                        postData.add("challenges_response", jsonArray);

                        HashMap<String, String> headerMap = new HashMap<>();
                        headerMap.put("action", "recover_account");
                        headerMap.put("Content-Type", "application/json");
                        sendDataOnServer(headerMap, null, postData, AppUrl.API_URL, true, 101);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            }
        }
    }

    private void getQuestionByUsername() {
        String username = ed_fullname.getText().toString();
        // Only emptiness is checked here; any other rejection comes back from the server and is
        // shown by parseQuestionData.
        if (username.isEmpty()) {
            username_layout.setError("Username cannot be empty.");
        } else {
            try {
                username_layout.setError("");
                email_layout.setError("");

                HashMap<String, String> headerMap = new HashMap<>();
                headerMap.put("action", "get_user_challenges");
                headerMap.put("Content-Type", "application/json");

                JsonObject postData = new JsonObject();
                postData.addProperty("user_name", username);

                sendDataOnServer(headerMap, null, postData, AppUrl.API_URL, true, 102);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the request for every flow and shows the progress dialog while it is pending.
     * requestCode selects the parser: 101 for recovery, 102 for questions and 104 for email, and
     * any other code drops the reply. Parammap and postMap are passed on as given, so each caller
     * chooses form parameters or a JSON body by which one it fills.
     */
    private void sendDataOnServer(HashMap<String, String> headerMap, HashMap<String, String> Parammap, JsonObject postMap, String url, boolean isAppUrl, int requestCode) {
        // Offline, nothing is sent and only a snackbar reports it.
        if (ConnectionDetector.isConnected((context))) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            progress.show();
            OkHttpAsync async = new OkHttpAsync();

            async.callAsJsonReq(url, headerMap, postMap, Parammap, new ResponseCallback() {
                @Override
                public void onSuccess(JsonObject object) {
                    try {
                        // The dialog is hidden before parsing, so it closes whatever the parser
                        // then does.
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                        String response = object.toString();
                        switch (requestCode) {
                            case 101:
                                parseRecoveryResponse(response);
                                break;
                            case 102:
                                parseQuestionData(response);
                                break;
                            case 104:
                                parseEmailResponse(response);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailed(Exception e) {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                }
            });
        } else {
            showSnackBar(getString(R.string.no_internet_access));
        }
    }

    /**
     * retCode "0" shows the confirm text, and dismissing that alert clears the email field. Any
     * other code shows the error text, or an empty alert when error is absent. A success reply
     * without confirm makes getString throw, and no alert appears.
     */
    private void parseEmailResponse(String object) {
        try {
            JSONObject jsonObject = new JSONObject(object);
            if (jsonObject.optString("retCode").equals("0")) {
                String data = jsonObject.getString("confirm");
                showDefaultAlert(context, data, false, new DialogCallBack() {
                    @Override
                    public void onDismiss() {
                        ed_email.setText("");
                    }
                });
            } else {
                String data = jsonObject.optString("error");
                showDefaultAlert(context, data, false, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Help opens a mail composer. Its subject carries the app's versionName, and its body
        // starts with blank lines, a separator line and an identifier taken from the application
        // instance. If the package lookup fails or no app handles the intent, a toast message
        // appears instead.
        if (item.getItemId() == R.id.help) {
            try {
                PackageManager manager = getPackageManager();
                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                String version = info.versionName;
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:help@support.example"));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Stars help (" + version + ")");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n" + "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\n" + StarsApplication.getInstance().MIXPANEL_UUID);
                startActivity(emailIntent);
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.please_email_us_at_help_getstarsapp_com), Toast.LENGTH_LONG).show();
            }
        }


        // Every item, help included, still goes to the superclass, whose return value is passed
        // back.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A retCode "0" reply with a response object starts LoginActivity with the trimmed username
     * and the returned vpass, then closes this screen. A "0" reply with no response does nothing,
     * and any other code shows error_text in an alert.
     */
    private void parseRecoveryResponse(String object) {
        try {
            JSONObject jsonObject = new JSONObject(object);
            if (jsonObject.optString("retCode").equals("0")) {
                if (jsonObject.has("response")) {
                    String username = ed_fullname.getText().toString().trim();
                    // Fails the parse when the response carries no vid
                    jsonObject.getJSONObject("response").getString("vid");
                    String vpass = jsonObject.getJSONObject("response").getString("vpass");

                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("loginRegister", 0);
                    intent.putExtra("direct_login", true);
                    intent.putExtra("username", username);
                    intent.putExtra("vpass", vpass);
                    startActivity(intent);
                    finish();
                }

            } else {
                String data = jsonObject.optString("error_text");
                showDefaultAlert(context, data, false, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Questions appear only when retCode is "0" and the response array holds exactly three
     * entries. Each text comes from challenges and each tag from id, which onClick later sends
     * back. Two or four entries give a toast, retCode "1" shows error_text in a snackbar, and any
     * other code is ignored.
     */
    private void parseQuestionData(String object) {
        try {
            JSONObject jsonObject = new JSONObject(object);
            if (jsonObject.optString("retCode").equals("0")) {
                JSONArray jsonArray = jsonObject.getJSONArray("response");
                // Three matches the three fixed question views and answer fields.
                if (jsonArray.length() == 3) {
                    txt_question_1.setText(jsonArray.getJSONObject(0).getString("challenges"));
                    txt_question_1.setTag(jsonArray.getJSONObject(0).getString("id"));

                    txt_question_2.setText(jsonArray.getJSONObject(1).getString("challenges"));
                    txt_question_2.setTag(jsonArray.getJSONObject(1).getString("id"));

                    txt_question_3.setText(jsonArray.getJSONObject(2).getString("challenges"));
                    txt_question_3.setTag(jsonArray.getJSONObject(2).getString("id"));
                    question_layout.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(context, "Something went wrong.", Toast.LENGTH_SHORT).show();
                }

            } else if (jsonObject.getString("retCode").equals("1")) {
                showSnackBar(jsonObject.getString("error_text"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
