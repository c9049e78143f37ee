/*
 * Lets the user pick three security questions from a server-supplied catalogue and save answers to
 * them. Startup chains two requests: get_challenges loads the catalogue into challenges, and only
 * its success triggers view_challenges, which pre-fills the form and sets isAlreadySet when saved
 * answers exist. Each question field holds the chosen challenge id in its view tag and the
 * question text as its text. Submit checks all six fields, then sends set_challenges for a first
 * setup or update_challenge_responses when isAlreadySet is true. Every request goes through
 * sendDataOnServer, which routes the reply to a parser by request code.
 */
package com.evtavia.stars.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.MessageEvent.RecoveryUpdateEvent;
import com.brivania.common.Logger;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;
import com.brivania.networking.util.ConnectionDetector;
import com.brivania.networking.view.CustomProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives in fields declared after the methods; the three question EditTexts also act
 * as buttons that open the question picker.
 */
public class RecoveryQuestionsActivity extends XmppActivity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery_questions);
        setSupportActionBar(findViewById(R.id.toolbar));

        // Created before getQuestions runs, because sendDataOnServer shows and dismisses this
        // dialog for every request.
        progress = new CustomProgress(RecoveryQuestionsActivity.this.context);

        question_1 = findViewById(R.id.question_1);
        question_2 = findViewById(R.id.question_2);
        question_3 = findViewById(R.id.question_3);
        answer_1 = findViewById(R.id.answer_1);
        answer_2 = findViewById(R.id.answer_2);
        answer_3 = findViewById(R.id.answer_3);


        // Only the question fields and the submit button get this activity as click listener, so
        // onClick can tell them apart by id; answer fields have none.
        question_1.setOnClickListener(RecoveryQuestionsActivity.this);
        question_2.setOnClickListener(RecoveryQuestionsActivity.this);
        question_3.setOnClickListener(RecoveryQuestionsActivity.this);
        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(RecoveryQuestionsActivity.this);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Security questions");

        }

        // call api
        getQuestions();


    }

    @Override
    void onBackendConnected() {
        if (xmppConnectionService.getAccounts().size() > 0) {
            Account account = xmppConnectionService.getAccounts().get(0);
            account.getJid();
        }


    }

    /**
     * Checks fields in the fixed order q1, a1, q2, a2, q3, a3 and shows a message for the first
     * empty one only. For example, with q1 and a1 filled but q2 empty, only the select-question-2
     * snackbar appears and false is returned. Only emptiness is checked.
     */
    private boolean isValidationSuccess() {
        boolean is_success = false;
        String q1 = question_1.getText().toString();
        String q2 = question_2.getText().toString();
        String q3 = question_3.getText().toString();

        String a1 = answer_1.getText().toString();
        String a2 = answer_2.getText().toString();
        String a3 = answer_3.getText().toString();

        if (q1.isEmpty()) {
            this.showSnackBar(getString(R.string.please_select_question_1));
        } else if (a1.isEmpty()) {
            this.showSnackBar(getString(R.string.please_answer_question_1));
        } else if (q2.isEmpty()) {
            showSnackBar(getString(R.string.please_select_question_2));
        } else if (a2.isEmpty()) {
            showSnackBar(getString(R.string.please_answer_question_2));
        } else if (q3.isEmpty()) {
            showSnackBar(getString(R.string.please_select_question_3));
        } else if (a3.isEmpty()) {
            showSnackBar(getString(R.string.please_answer_question_3));
        } else
            is_success = true;

        return is_success;
    }

    @Override
    public void onClick(View view) {
        // The three question fields share one handler; the cast holds because only EditTexts are
        // registered under these ids.
        if (view.getId() == R.id.question_1 || view.getId() == R.id.question_2 || view.getId() == R.id.question_3) {
            showQuestions((EditText) view);
        } else if (view.getId() == R.id.btn_submit) {
            String q1 = question_1.getText().toString();
            String q2 = question_2.getText().toString();
            String q3 = question_3.getText().toString();
            String a1 = answer_1.getText().toString();
            String a2 = answer_2.getText().toString();
            String a3 = answer_3.getText().toString();
            // Validation rereads the fields itself; the strings read above are the values later
            // sent as challenges_response.
            if (isValidationSuccess()) {

                try {
                    // Credentials come from shared preferences and default to empty strings when
                    // absent.
                    String vid = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "");
                    String vpass = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "");
                    // A question's challenge id lives in its view tag, set either by the picker
                    // dialog or by parseViewChallenges; a null tag throws here and lands in the
                    // catch below.
                    String cid_1 = question_1.getTag().toString();
                    String cid_2 = question_2.getTag().toString();
                    String cid_3 = question_3.getTag().toString();

                    JsonArray answers = new JsonArray();

                    // An update needs the server's record id for each saved answer, taken from
                    // my_set_challenge by position: field 1 pairs with record 0, field 2 with
                    // record 1 and field 3 with record 2. The chosen question goes in cid.
                    if (isAlreadySet) {
                        Logger.e("c_res", challenges.toString());
                        JsonObject json_1 = new JsonObject();
                        json_1.addProperty("cid", cid_1);
                        json_1.addProperty("id", my_set_challenge.getJSONObject(0).getString("id"));
                        json_1.addProperty("vid", vid);
                        json_1.addProperty("challenges_response", a1);

                        JsonObject json_2 = new JsonObject();
                        json_2.addProperty("cid", cid_2);
                        json_2.addProperty("vid", vid);
                        json_2.addProperty("id", my_set_challenge.getJSONObject(1).getString("id"));
                        json_2.addProperty("challenges_response", a2);

                        JsonObject json_3 = new JsonObject();
                        json_3.addProperty("cid", cid_3);
                        json_3.addProperty("id", my_set_challenge.getJSONObject(2).getString("id"));
                        json_3.addProperty("vid", vid);
                        json_3.addProperty("challenges_response", a3);

                        answers.add(json_1);
                        answers.add(json_2);
                        answers.add(json_3);
                    } else {
                        // For a first setup each entry carries only the challenge id under id and
                        // the answer, with no record id or vid per entry.
                        JsonObject json_1 = new JsonObject();
                        json_1.addProperty("id", cid_1);
                        json_1.addProperty("challenges_response", a1);

                        JsonObject json_2 = new JsonObject();
                        json_2.addProperty("id", cid_2);
                        json_2.addProperty("challenges_response", a2);

                        JsonObject json_3 = new JsonObject();
                        json_3.addProperty("id", cid_3);
                        json_3.addProperty("challenges_response", a3);

                        answers.add(json_1);
                        answers.add(json_2);
                        answers.add(json_3);

                    }

                    // Both the action and the body key depend on isAlreadySet: an update sends the
                    // array under challenges, a first setup under challenges_response.
                    HashMap<String, String> getParam = new HashMap<>();
                    if (isAlreadySet) {
                        getParam.put("action", "update_challenge_responses");
                    } else {
                        getParam.put("action", "set_challenges");
                    }
                    JsonObject params = new JsonObject();
                    params.addProperty("vid", vid);
                    params.addProperty("vpass", vpass);
                    if (isAlreadySet) {
                        params.add("challenges", answers);
                    } else {
                        params.add("challenges_response", answers);
                    }
                    sendDataOnServer(getParam, params, AppUrl.API_URL, SET_SECURITY_QUESTIONS);
                } catch (Exception e) {
                    e.printStackTrace();
                    showSnackBar(getString(R.string.some_error_occured));
                }
            }
        }
    }

    /**
     * Scans the catalogue linearly for the entry whose id matches and returns its challenges text,
     * or an empty string when none matches. It reads challenges, which is set by fetchResponse
     * before view_challenges is ever requested, so its caller parseViewChallenges sees a loaded
     * catalogue. A malformed entry is logged and skipped.
     */
    public String getQuestionById(String id) {
        for (int i = 0; i < challenges.length(); i++) {
            try {
                JSONObject object = challenges.getJSONObject(i);
                if (object.getString("id").equals(id)) {
                    return object.getString("challenges");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Turns a null tag into an empty string, so an unset question field matches no id in
     * showQuestions.
     */
    public String checkNull(Object o) {
        if (o == null) return "";
        else return o.toString();
    }


    /**
     * Lists the catalogue minus every id held in any of the three field tags, including the tapped
     * field's own, so no question can be picked twice. Example: with ids 1 to 5, field 1 tagged 2
     * and field 3 tagged 4, the dialog offers 1, 3 and 5. nameList and idList grow in step, so one
     * dialog index maps to both text and id.
     */
    private void showQuestions(final EditText editText) {
        // A null catalogue means get_challenges has not succeeded yet.
        if (challenges == null) {
            showSnackBar(getString(R.string.no_data_found));
            return;
        }
        final List<String> nameList = new ArrayList<>();
        final List<String> idList = new ArrayList<>();

        for (int i = 0; i < challenges.length(); i++) {
            try {
                JSONObject object = challenges.getJSONObject(i);
                String id = object.getString("id");
                String name = object.getString("challenges");

                String question1 = checkNull(question_1.getTag());
                String question2 = checkNull(question_2.getTag());
                String question3 = checkNull(question_3.getTag());

                if (id.equals(question1) || id.equals(question2) || id.equals(question3)) continue;
                nameList.add(name);
                idList.add(id);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // These arrays are final so the dialog callback can index both of them by the tapped
        // position.
        final String[] names = nameList.toArray(new String[nameList.size()]);
        final String[] ids = idList.toArray(new String[idList.size()]);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // The id goes to the tag for submission and the text for display, so the two
                    // stay paired.
                    editText.setTag(ids[which]);
                    editText.setText(names[which]);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialogBuilder.show();
    }

    /**
     * Full question catalogue from get_challenges; it stays null until fetchResponse succeeds.
     */
    JSONArray challenges = null;
    /**
     * Set true only when view_challenges returns at least one saved answer; it switches submit to
     * the update action and payload.
     */
    boolean isAlreadySet = false;
    /**
     * Server records of the saved answers; their id values are sent back by position when
     * updating.
     */
    JSONArray my_set_challenge = null;



    EditText question_1, question_2, question_3;
    EditText answer_1, answer_2, answer_3;
    AppCompatButton btn_submit;
    CustomProgress progress;

    /**
     * Starts the startup chain with get_challenges, sending the stored credentials and an empty
     * exclude_cid array; the reply reaches fetchResponse.
     */
    private void getQuestions() {
        String vid = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "");
        String vpass = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "");
        try {
            HashMap<String, String> getParam = new HashMap<>();
            getParam.put("action", "get_challenges");
            JsonObject params = new JsonObject();
            params.addProperty("vid", vid);
            params.addProperty("vpass", vpass);
            params.add("exclude_cid", new JsonArray());
            sendDataOnServer(getParam, params, AppUrl.API_URL, GET_QUESTIONS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Request codes passed to sendDataOnServer and switched on in its success callback to pick the
     * parser.
     */
    private static final int GET_QUESTIONS = 101;
    private static final int SET_SECURITY_QUESTIONS = 102;
    private static final int VIEW_MY_CHALLENGES = 103;


    /**
     * Sends the query parameters and JSON body through OkHttpAsync while the progress dialog is
     * shown, then dispatches the reply by reqcode. Any dialog still showing is dismissed before it
     * is shown again. On failure the dialog is only hidden, with no message; when offline no
     * request is made and a snackbar appears.
     */
    private void sendDataOnServer(HashMap<String, String> getParam, JsonObject params, String url, final int reqcode) {
        if (ConnectionDetector.isConnected(this.context)) {
            if (progress.isShowing()) {
                progress.dismiss();
            }

            progress.show();
            OkHttpAsync okHttpAsync = new OkHttpAsync();
            okHttpAsync.callAsJsonReq(AppUrl.API_URL, getParam, params, null, new ResponseCallback() {
                @Override
                public void onSuccess(JsonObject res) {
                    if (progress.isShowing())
                        progress.dismiss();

                    // The Gson object is serialised back to text so the parsers can read it with
                    // org.json.
                    String result = res.toString();

                    switch (reqcode) {
                        case GET_QUESTIONS:
                            fetchResponse(result);

                            break;

                        case SET_SECURITY_QUESTIONS:

                            parseSetChallengeResponse(result);


                            break;

                        case VIEW_MY_CHALLENGES:
                            parseViewChallenges(result);
                            break;
                    }

                }

                @Override
                public void onFailed(Exception e) {
                    if (progress.isShowing())
                        progress.dismiss();
                }

            });
        } else {

            showSnackBar(getString(R.string.no_internet_access));


        }
    }

    /**
     * retCode 0 shows a success alert, and retCode 1 shows the server's error_text. Any other
     * code, or a parse failure, changes nothing on screen.
     */
    private void parseSetChallengeResponse(String resp) {
        try {
            JSONObject jsonObject = new JSONObject(resp);

            if (jsonObject.optString("retCode").equals("0")) {
                // Storing both setup flags, posting RecoveryUpdateEvent and finishing are handed
                // to the alert as its callback rather than run here.
                showDefaultAlert(context, getString(R.string.set_security_question_successsfully), false, () -> {
                    AppData.save(context,"ACCOUNT_SETUP_STATUS",true);
                    AppData.save(context,"ACCOUNT_SETUP_CALL",true);
                    EventBus.getDefault().post(new RecoveryUpdateEvent());
                    RecoveryQuestionsActivity.this.finish();
                });

            } else if (jsonObject.optString("retCode").equals("1")) {
                String error_text = jsonObject.getString("error_text");
                showDefaultAlert(context, error_text, true, null);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Stores the catalogue only on retCode 0 and only then asks for saved answers, so
     * viewChallenges runs only with challenges set.
     */
    private void fetchResponse(String resp) {
        try {
            JSONObject jsonObject = new JSONObject(resp);

            if (jsonObject.optString("retCode").equals("0")) {
                challenges = jsonObject.getJSONObject("response").getJSONArray("challenges");

                // check for already set challenges
                viewChallenges();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Second startup request; its reply reaches parseViewChallenges through VIEW_MY_CHALLENGES.
     */
    private void viewChallenges() {
        String vid = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "");
        String vpass = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "");
        try {
            HashMap<String, String> getParam = new HashMap<>();
            getParam.put("action", "view_challenges");
            JsonObject params = new JsonObject();
            params.addProperty("vid", vid);
            params.addProperty("vpass", vpass);
            sendDataOnServer(getParam, params, AppUrl.API_URL, VIEW_MY_CHALLENGES);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * An empty list leaves the form blank for a first setup. A non-empty list is read as three
     * saved answers in field order: each field gets its question text from the catalogue, the cid
     * as tag and the saved answer. With fewer than three entries getJSONObject throws and the
     * catch logs it, while isAlreadySet and my_set_challenge stay as already set above.
     */
    private void parseViewChallenges(String resp) {


        try {
            JSONObject jsonObject = new JSONObject(resp);
            if (jsonObject.optString("retCode").equals("0")) {
                JSONArray list = jsonObject.getJSONObject("response").getJSONArray("challenges");

                if (list.length() > 0) {
                    isAlreadySet = true;
                    my_set_challenge = list;
                    JSONObject object_1 = list.getJSONObject(0);
                    JSONObject object_2 = list.getJSONObject(1);
                    JSONObject object_3 = list.getJSONObject(2);


                    question_1.setText(getQuestionById(object_1.getString("cid")));
                    question_1.setTag(object_1.getString("cid"));
                    answer_1.setText(object_1.getString("challenges_response"));

                    question_2.setText(getQuestionById(object_2.getString("cid")));
                    question_2.setTag(object_2.getString("cid"));
                    answer_2.setText(object_2.getString("challenges_response"));

                    question_3.setText(getQuestionById(object_3.getString("cid")));
                    question_3.setTag(object_3.getString("cid"));
                    answer_3.setText(object_3.getString("challenges_response"));


                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


}
