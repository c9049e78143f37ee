/*
 * Lets the user change their display name. The saved full name is shown for editing, and on save
 * it is checked and split into a first and a last name. Those go to the server with the stored
 * credentials as a user update. Only when the server answers retCode 0 is the new name stored
 * locally and the screen closed. Any other answer or a failed call hides the progress dialog,
 * shows an error and leaves the screen open for another try.
 */
package com.evtavia.stars.ui;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.utils.AppData;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;
import com.brivania.networking.view.CustomProgress;
import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * Edits the user's name: the first word is the first name, the rest the last name, as at sign-up.
 */
public class EditProfileActivity extends XmppActivity {

    private EditText edName;
    private CustomProgress progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.edit_profile);
        progress = new CustomProgress(context);
        edName = findViewById(R.id.ed_name);
        // Starts from the locally saved full name, the same key that a successful save writes.
        edName.setText(AppData.getString(context, "full_name"));
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
    }

    @Override
    void onBackendConnected() {
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void save() {
        String name = edName.getText().toString().trim();
        // Names shorter than three characters after trimming are refused before any request is
        // made, and the error shows on the field itself.
        if (name.length() < 3) {
            edName.setError(getString(R.string.name_error));
            return;
        }
        // Splits at the first space only, so "Ana Maria Lopez" gives "Ana" and "Maria Lopez",
        // while a single word gives one part.
        String[] parts = name.split(" ", 2);
        HashMap<String, String> params = new HashMap<>();
        params.put("vid", StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", ""));
        params.put("vpasswd", StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", ""));
        params.put("fname", parts[0]);
        // A one-word name is sent with an empty last name.
        params.put("lname", parts.length > 1 ? parts[1] : "");
        progress.show();
        new OkHttpAsync().callAsJsonReq(AppUrl.VCLIK_USER_UPDATE, null, null, params, new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                progress.dismiss();
                // The local copy is updated only once the server confirms with retCode 0, so the
                // field shown next time is what the server accepted.
                if (result.get("retCode").getAsInt() == 0) {
                    AppData.save(context, "full_name", name);
                    finish();
                } else {
                    showSnackBar(getString(R.string.something_went_wrong));
                }
            }

            @Override
            public void onFailed(Exception e) {
                // The dialog is dismissed on failure too, so the user can edit and press save
                // again.
                progress.dismiss();
                showSnackBar(getString(R.string.something_went_wrong));
            }
        });
    }
}
