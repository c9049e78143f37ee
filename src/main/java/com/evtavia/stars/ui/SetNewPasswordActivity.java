/*
 * Validates a new password and its confirmation, then builds a change_password request for the
 * signed-in user. The submit button runs all the checks in onClick, shows at most one error on the
 * text input layouts, and only after every check passes builds the headers and JSON body and
 * passes them to sendDataOnServer with request code 101.
 */
package com.evtavia.stars.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.evtavia.stars.R;
import com.evtavia.stars.utils.AppData;
import com.brivania.networking.constant.AppUrl;

import java.util.HashMap;

import org.json.JSONObject;

public class SetNewPasswordActivity extends XmppActivity implements View.OnClickListener {

    AppCompatButton btn_submit;
    TextInputLayout new_pwd_layout, confirm_pwd_layout;
    EditText ed_new_pwd, ed_confirm_pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_new_password);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Set new Password");
        }
        new_pwd_layout = findViewById(R.id.new_pwd_layout);
        confirm_pwd_layout = findViewById(R.id.confirm_pwd_layout);
        ed_new_pwd = findViewById(R.id.ed_new_pwd);
        ed_confirm_pwd = findViewById(R.id.ed_confirm_pwd);
        btn_submit=findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);


    }

    @Override
    void onBackendConnected() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_submit:
                String newPass=ed_new_pwd.getText().toString();
                String confirmPass=ed_confirm_pwd.getText().toString();
                // Errors from an earlier attempt are cleared first, so only the current problem is
                // shown.
                new_pwd_layout.setError("");
                confirm_pwd_layout.setError("");
                // The checks run in order and only the first failure is reported; for example
                // "abc" gets the length error and the confirmation is never compared.
                if (newPass.isEmpty())
                    new_pwd_layout.setError("New password can't be empty");
                else if (newPass.length()<6)
                    new_pwd_layout.setError("New password should be al least 6 character");
                else if (!newPass.equals(confirmPass))
                    confirm_pwd_layout.setError("Confirm password does not match");
                else {
                    try {

                        String userName=AppData.getString(context,"user_name");
                        HashMap<String,String> headers=new HashMap<>();
                        headers.put("action","change_password");
                        headers.put("Content-Type","application/json");
                        JSONObject jsonObject=new JSONObject();
                        jsonObject.put("vid",userName+"@chat.example");
                        jsonObject.put("new_pass",newPass);
                        jsonObject.put("confirm_pass",confirmPass);

                        sendDataOnServer(headers,jsonObject,AppUrl.API_URL,true,101);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
        }
    }

    private void sendDataOnServer(HashMap<String, String> headers, JSONObject jsonObject, String url, boolean showProgress, int requestCode) {
    }
}
