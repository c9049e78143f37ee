/*
 * Lets the user type a quick message and save it. On Save the keyboard is hidden and the text is
 * trimmed and checked. Non-blank text is posted with the vid and vpass passed in by the caller.
 * When the server answers with retCode "0", the returned message_id and text are stored in the
 * local database and handed back to the caller as "added_qm" with RESULT_OK, and the screen
 * closes.
 */
package com.evtavia.stars.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.evtavia.stars.R;
import com.evtavia.stars.entities.QuickMessage;
import com.evtavia.stars.persistance.DatabaseBackend;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;

import java.util.HashMap;

public class AddNewQuickMessageActivity extends Activity {

    private EditText etQm;
    private Button btnSave;
    String vid;
    String vpass;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_add_new_quick_message);
        Intent intent=getIntent();
        // Both credentials come from the launching intent and are null if the caller left them
        // out.
        vid=intent.getStringExtra("vid");
        vpass=intent.getStringExtra("vpass");
        etQm=findViewById(R.id.etQm);
        btnSave=findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard from whichever view has focus before the input is validated.
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Activity.INPUT_METHOD_SERVICE);
                View view1 = AddNewQuickMessageActivity.this.getCurrentFocus();
                if (view1 != null) {
                    imm.hideSoftInputFromWindow(view1.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Whitespace-only input fails this test and shows the error instead; input such as
                // "  hi " is sent as "hi".
                if(!TextUtils.isEmpty(etQm.getText().toString())&&!TextUtils.isEmpty(etQm.getText().toString().trim())) {
                    final String msg = etQm.getText().toString().trim();
                    if (!TextUtils.isEmpty(msg)) {
                        String url = AppUrl.ADD_QUICK_MESSAGE;
                        HashMap<String, String> map = new HashMap<>();
                        map.put("vid", vid);
                        map.put("vpasswd", vpass);
                        map.put("message", msg);
                        new OkHttpAsync().callAsJsonReq(url, null, null, map, new ResponseCallback() {
                            @Override
                            public void onSuccess(JsonObject object) {
                                // Only retCode "0" counts as success. Any other code, or a failed
                                // request, leaves the screen open with no message to the user.
                                if (object!=null&&object.get("retCode").getAsString().equals("0")){
                                    QuickMessage message=new QuickMessage();
                                    message.setMessageId(object.get("message_id").getAsString());
                                    message.setMessage(msg);
                                    DatabaseBackend.getInstance(AddNewQuickMessageActivity.this).addQuickMessageToDB(object.get("message_id").getAsString(),msg);
                                    // The returned QuickMessage carries the server-issued id and
                                    // the trimmed text, matching the row just stored.
                                    setResult(RESULT_OK,new Intent().putExtra("added_qm",message));
                                    finish();
                                }
                            }

                            @Override
                            public void onFailed(Exception e) {

                            }
                        });
                    }
                }
                else {
                    etQm.setError(getString(R.string.add_qm_error));
                    etQm.requestFocus();
                }
            }
        });
    }
}
