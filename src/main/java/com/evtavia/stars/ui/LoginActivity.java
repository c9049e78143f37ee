/*
 * Runs the login screen: it checks the typed username and password, sends them to the
 * username-validation endpoint, and on an "ok" reply stores the returned vid, then creates or
 * updates the XMPP account. A login starts from the button through loginActionClicked, or
 * automatically from onBackendConnected when onStart filled the fields from "direct_login" intent
 * extras. The request callback either shows an error or calls proceedAfterSuccess, which opens the
 * conversation screen or the restore screen depending on the first account's roster. One shared
 * progress dialog is created for each attempt, dismissed on the error paths and in onStop.
 */
package com.evtavia.stars.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.utils.InternetConnection;
import com.evtavia.stars.utils.Util;
import com.evtavia.stars.xmpp.jid.InvalidJidException;
import com.evtavia.stars.xmpp.jid.Jid;
import com.brivania.common.Logger;
import com.brivania.common.MainApplication;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;
import com.brivania.networking.view.CustomProgress;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OnAccountUpdate callback is implemented with an empty body, so account updates cause no
 * change on this screen.
 */
public class LoginActivity extends XmppActivity implements StarsConnect.OnAccountUpdate {

    private EditText mEnterLoginUserName;
    private Account mAccount;
    /**
     * Stays null until the first attempt that passes local validation, which is why
     * showHideProgress and onStop check it for null.
     */
    private CustomProgress mProgressDialog;
    private EditText mPassword;
    private Button mSaveButton;
    // set when started with credentials in the intent;
    // the login then starts automatically once the backend is connected
    boolean isDirectLogin = false;
    /**
     * Read from the "loginRegister" extra in onCreate and onStart with a default of -1; in this
     * class it is only written to the log.
     */
    private int loginRegister = -1;
    /**
     * The button goes through the same loginActionClicked path that a direct login triggers from
     * onBackendConnected.
     */
    private final View.OnClickListener mSaveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loginActionClicked();
        }
    };
    TextInputLayout login_username_layout,account_password_layout;
    TextView forgot_pwd;

    /**
     * Sends the typed name as both "username" and "vid", with the password as "vpasswd", the
     * stored pre-login analytics id (empty if never saved) and the app uuid; the reply is handled
     * entirely in the callback below.
     */
    private void validateAndSetAccountInfo() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String mixpanelUuid = sp.getString("PREF_MIXPANEL_UUID", "");
        String userName = mEnterLoginUserName.getText().toString();
        final String finalPassword = mPassword.getText().toString();

        String getJidUrl = AppUrl.VCLIK_VALIDATE_USERNAME;
        HashMap<String, String> apiParams = new HashMap<>();
        apiParams.put("username", userName);
        apiParams.put("vid", userName);
        apiParams.put("vpasswd", finalPassword);
        apiParams.put("pre_login_analytics_id", mixpanelUuid);
        apiParams.put("uuid", StarsApplication.getInstance().MIXPANEL_UUID);

        try {
            JSONObject props = new JSONObject();
            try {
                props.put("username", userName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.trackMixpanel(getApplicationContext(),
                    "login_attempt", props);

            Logger.d("getJidFromUsername", "Get jid from username " + getJidUrl);
            // Cleared before the request is sent, so the flag is false whatever the outcome.
            StarsApplication.IS_NEW_REGISTER = false;

            OkHttpAsync mOkHttpAsync = new OkHttpAsync();

            mOkHttpAsync.callAsJsonReq(getJidUrl, null, null, apiParams, new ResponseCallback() {
                @Override
                public void onSuccess(JsonObject response) {
                    // Only a status of exactly "ok" counts as success; any other value takes the
                    // error branch.
                    boolean isRequestSuccess = response.get("status").getAsString().equals("ok");
                    String jidOrError = "";
                    if (isRequestSuccess) {
                        jidOrError = response.get("vid").getAsString();
                        // "analytics_id" is optional; when it is missing, an empty string is still
                        // written to ANALYTICS_ID.
                        String analyticsId = response.has("analytics_id") ? response.get("analytics_id").getAsString() : "";
                        // an empty vid is stored as a registration placeholder
                        String validatedId;
                        // Example: a reply with vid "" stores "newUser@Registration" in
                        // MainApplication.vId and PREF_VID, but jidOrError stays "", and that
                        // empty value is what reaches updateFirebaseToken and proceedAfterSuccess.
                        if (TextUtils.isEmpty(jidOrError)) {
                            validatedId = "newUser@Registration";
                        } else {
                            validatedId = jidOrError;
                        }
                        MainApplication.vId = validatedId;
                        xmppConnectionService.updateApiVersion(validatedId, finalPassword);
                        StarsApplication.getInstance().sharedPreferences.edit().putString("PREF_VID", validatedId).apply();
                        StarsApplication.getInstance().sharedPreferences.edit().putString("ANALYTICS_ID", analyticsId).apply();

                        JSONObject props = new JSONObject();
                        try {
                            props.put("uuid", validatedId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Logger.trackMixpanel(getApplicationContext(),
                                "login_success", props);

                    } else {
                        // The server's status_msg is read here, but the user sees only the generic
                        // login_error text below.
                        jidOrError = response.get("status_msg").getAsString();
                    }
                    // The second check keeps storing the result apart from navigation; success
                    // passes the raw vid, not the placeholder, on to the next step.
                    if (isRequestSuccess) {
                        xmppConnectionService.updateFirebaseToken(jidOrError, finalPassword, "");
                        proceedAfterSuccess(jidOrError);

                    } else {
                        mProgressDialog.dismiss();
                        login_username_layout.setError(getString(R.string.login_error));
                        mEnterLoginUserName.requestFocus();
                    }
                }

                @Override
                public void onFailed(Exception e) {
                    mProgressDialog.dismiss();
                    showSnackBar(getString(R.string.some_error_occured));
                    Logger.logLoginCallError(userName, e.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logLoginCallError(userName, e.getMessage());
        }
    }

    /**
     * Posts to a Handler bound to the calling thread's looper, so the show or dismiss runs after
     * the current message; the null check covers calls made before any attempt created the dialog.
     */
    private void showHideProgress(final boolean status) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    if (status)
                        mProgressDialog.show();
                    else
                        mProgressDialog.dismiss();

                }
            }
        });
    }

    /**
     * The checks run in a fixed order: connectivity, then the analytics event, then an empty
     * trimmed username, then an empty password. Example: "   " as the username fails the check and
     * nothing is sent; a password of " " is not trimmed, so it passes.
     */
    public void loginActionClicked() {
        if (!InternetConnection.checkConnection(this)) {
            showSnackBar(getString(R.string.no_internet_access));
            return;
        }

        callMixpanelEvent("login_validation_start");
        // The password error is cleared at once; the username error is cleared only after both
        // checks pass, or earlier by the text watcher.
        account_password_layout.setError(null);

        String userName = mEnterLoginUserName.getText().toString().trim();
        String password = mPassword.getText().toString();

        if (userName.isEmpty()) {
            login_username_layout.setError(getString(R.string.username_cannot_be_empty));
            mEnterLoginUserName.requestFocus();
            return;
        }

        if (password.isEmpty()) {
            account_password_layout.setError(getString(R.string.password_cannot_be_empty));
            mPassword.requestFocus();
            return;
        }

        login_username_layout.setError(null);
        account_password_layout.setError(null);
        // A new dialog is built for each attempt using the inherited context, replacing any
        // earlier one.
        mProgressDialog = new CustomProgress(context);
        showHideProgress(true);
        mProgressDialog.show();

        validateAndSetAccountInfo();
    }

    /**
     * For a direct login the given eventName is ignored and "reset_pwd_login" is sent instead; all
     * exceptions are swallowed, so tracking cannot stop the login.
     */
    private void callMixpanelEvent(String eventName) {
        try {
            JSONObject props = new JSONObject();
            try {
                props.put("username", mEnterLoginUserName.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (isDirectLogin) {
                Logger.trackMixpanel(getApplicationContext(), "reset_pwd_login", props);
            } else {
                Logger.trackMixpanel(getApplicationContext(), eventName, props);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rejects a name that does not parse as a Jid, or that is a domain-only Jid, by closing the
     * dialog and restoring the button; example: "example.org" has no local part and stops here.
     */
    private void proceedAfterSuccess(final String name) {
        Jid jid;
        try {
            jid = Jid.fromString(name);
        } catch (final InvalidJidException e) {
            mProgressDialog.dismiss();
            mSaveButton.setEnabled(true);
            mSaveButton.setText(getString(R.string.next));
            return;
        }
        if (jid.isDomainJid()) {
            mProgressDialog.dismiss();
            mSaveButton.setEnabled(true);
            mSaveButton.setText(getString(R.string.next));
            return;
        }
        String password = this.mPassword.getText().toString();

        // An account already held by the activity is updated in place with the new user, server
        // and password; otherwise a new account is built from the bare Jid and handed to the
        // service.
        if (this.mAccount != null) {
            try {
                this.mAccount.setUsername(jid.hasLocalpart() ? jid.getLocalpart() : "");
                this.mAccount.setServer(jid.getDomainpart());
            } catch (InvalidJidException e) {
                // If the Jid parts are rejected, the method stops without saving or navigating.
                return;
            }
            this.mAccount.setPassword(password);
            this.mAccount.setOption(2, false);
            xmppConnectionService.updateAccount(this.mAccount);
        } else {
            this.mAccount = new Account(jid.toBareJid(), password);
            this.mAccount.setOption(0, true);
            this.mAccount.setOption(3, true);
            this.mAccount.setOption(2, false);
            xmppConnectionService.createAccount(this.mAccount);
        }
        // Reads the first account in the service's list rather than mAccount, which relies on the
        // list holding at least the account just created or updated.
        List<Account> accounts = xmppConnectionService.getAccounts();
        Account acc = accounts.get(0);

        // With a roster the user goes straight to conversations; without one the restore screen
        // opens with "from_login". Both branches finish this activity, so Back does not return to
        // the login form.
        if (acc.getRoster().doesAccountHaveRoster()) {
            Logger.d("CONVERSATIONX", "Start Conversation D");
            Intent intent = new Intent(getApplicationContext(), StartConversationNewActivity.class);
            intent.putExtra("init", true);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(getApplicationContext(), RestoreActivity.class);
            intent.putExtra("init", true);
            intent.putExtra("from_login", true);
            startActivity(intent);
            finish();
        }
    }


    @Override
    public void onAccountUpdate() {

    }


    /**
     * Returns an empty string until an account exists.
     */
    @Override
    protected String getShareableUri() {
        if (this.mAccount != null) {
            return this.mAccount.getShareableUri();
        }
        return "";
    }

    /**
     * Binds every view used later; onStart and setupView depend on these fields being set here
     * first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("EditAccount", "OnCreate" + loginRegister);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        login_username_layout=findViewById(R.id.login_username_layout);
        account_password_layout=findViewById(R.id.account_password_layout);
        this.mEnterLoginUserName = findViewById(R.id.enter_login_username);
        forgot_pwd=findViewById(R.id.forgot_pwd);
        this.mPassword = findViewById(R.id.account_password);
        this.mSaveButton = findViewById(R.id.save_button);
        this.mSaveButton.setOnClickListener(this.mSaveButtonClickListener);
        this.loginRegister = getIntent().getIntExtra("loginRegister", this.loginRegister);
        mEnterLoginUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Editing either field clears that field's error, so a stale message never stays next
            // to new input.
            @Override
            public void afterTextChanged(Editable s) {
                login_username_layout.setError(null);
            }
        });
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                account_password_layout.setError(null);


            }
        });
    }

    /**
     * Only action_help from this menu is handled, in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.editaccount, menu);

        return true;
    }
    /**
     * Closes a showing dialog so it is not left open after the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Reads the extras again on every start; for a direct login it fills the fields from
     * "username" and "vpass" and sets isDirectLogin, but the request itself waits for
     * onBackendConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (getIntent() != null) {
            this.loginRegister = getIntent().getIntExtra("loginRegister", this.loginRegister);
            boolean isDirectFP = getIntent().getBooleanExtra("direct_login", false);
            if (isDirectFP) {
                String username = getIntent().getStringExtra("username");
                String password = getIntent().getStringExtra("vpass");
                mEnterLoginUserName.setText(username);
                mPassword.setText(password);
                isDirectLogin = true;
            }
            setupView();
        }
    }
    /**
     * Title, hints and button text are applied only when an action bar exists; the forgot-password
     * listener is attached in either case.
     */
    private void setupView() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.login);

            account_password_layout.setHint(getString(R.string.enter_your_password));
            login_username_layout.setVisibility(View.VISIBLE);
            login_username_layout.setHint(getString(R.string.enter_your_username));
            forgot_pwd.setVisibility(View.VISIBLE);
            mSaveButton.setText(getString(R.string.login));
        }

        forgot_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RecoveryPasswordActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Auto-login waits for this callback because the request's success path calls
     * xmppConnectionService.
     */
    @Override
    protected void onBackendConnected() {
        if (isDirectLogin) {
            loginActionClicked();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The help item opens help and then still falls through to the superclass.
        if (item.getItemId() == R.id.action_help) {
            Util.openHelp(context, Util.EmailType.HELP);
        }
        return super.onOptionsItemSelected(item);
    }
}
