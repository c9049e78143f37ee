/*
 * Shows one roster contact's profile (avatar, display name, username, nickname) and lets the user
 * pick which of three names the contact is shown as, set a nickname, or delete the contact. The
 * contact's bare JID arrives as the "contact_details" intent extra. Once the XMPP service is
 * bound, onBackendConnected resolves the first account, the conversation and the roster contact,
 * paints them through updateContactDetails, then refetches profile info on a background task and
 * repaints. Show-as and nickname changes post form parameters with the account credentials to HTTP
 * endpoints and change the in-memory contact only when retCode is "0". Deletion runs local
 * cleanup, then deleteContactFromServer, then resetPinDialog, then returns to
 * ConversationActivity.
 */
package com.evtavia.stars.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.persistance.DatabaseBackend;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.xmpp.jid.InvalidJidException;
import com.evtavia.stars.xmpp.jid.Jid;
import com.brivania.common.Logger;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;

import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for every tappable row, so one onClick method dispatches
 * all of them by view id.
 */
public class ProfileActivity extends XmppActivity implements View.OnClickListener {

    /**
     * The three name rows map to show-as values 0 (full name), 1 (username) and 2 (nickname);
     * their ids are also compared in resetNickNameToNonEditableMode(int) to decide which checkmark
     * is shown.
     */
    LinearLayout nick_name_layout,username_layout,fullname_layout,btn_delete_layout;
    /**
     * Hidden by every edit-mode reset; its tap in onClick acts only while isNickNameIsInEditMode
     * is true.
     */
    LinearLayout ivCancel;
    ImageView ivAvatar;
    TextView btn_delete_contact;
    TextView tvName,tvUserName,tvShowAsName,tvShowAsUserName,tvShowAsNickName;
    /**
     * Bare JID string taken from the intent; it is parsed with Jid.fromString in
     * onBackendConnected, and an unparsable value leaves contact unset.
     */
    private String contactJid;
    /**
     * contact, conversation and account stay null until onBackendConnected fills them; onClick
     * reads contact directly, so rows are expected to be tapped only after that.
     */
    Contact contact;
    Conversation conversation;
    Account account;
    /**
     * Cleared by resetNickNameToNonEditableMode(); the ivCancel branch of onClick only acts while
     * this is true.
     */
    boolean isNickNameIsInEditMode = false;
    /**
     * Shared by the profile fetch, setNickName and setShowAs; each replaces it with a new dialog,
     * and dismissProgressDialog closes whichever is current.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept so a repeated onBackendConnected does not start a second profile fetch while one is
     * still running.
     */
    private AsyncTask<Object, Object, Object> asyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        contactJid = getIntent().getStringExtra("contact_details");

        nick_name_layout = findViewById(R.id.nick_name_layout);
        username_layout = findViewById(R.id.username_layout);
        fullname_layout = findViewById(R.id.fullname_layout);
        btn_delete_layout = findViewById(R.id.btn_delete_layout);
        ivCancel = findViewById(R.id.ivCancel);

        ivAvatar = findViewById(R.id.ivAvatar);
        tvName = findViewById(R.id.tvName);
        tvUserName = findViewById(R.id.tvUserName);
        tvShowAsName = findViewById(R.id.tvShowAsName);
        tvShowAsUserName = findViewById(R.id.tvShowAsUserName);
        tvShowAsNickName = findViewById(R.id.tvShowAsNickName);
        btn_delete_contact = findViewById(R.id.btn_delete_contact);

        ivCancel.setOnClickListener(this);

        fullname_layout.setOnClickListener(this);
        username_layout.setOnClickListener(this);
        nick_name_layout.setOnClickListener(this);

        ivAvatar.setOnClickListener(this);
        btn_delete_layout.setOnClickListener(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Delete is shown by default; hideViewForDeleted hides it later if the contact turns out
        // to be deleted.
        btn_delete_contact.setVisibility(View.VISIBLE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // An empty action bar title leaves the title to the collapsing toolbar listener below.
            getSupportActionBar().setTitle("");
        }

        final CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsingToolbar);
        collapsingToolbarLayout.setCollapsedTitleTextColor(_getColor(R.color.white));

        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            boolean isShow = true;
            // -1 means the scroll range has not been read yet; it is cached on the first offset
            // callback.
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset runs from 0 (expanded) to -scrollRange (collapsed). With a range
                // of 300, an offset of -300 sums to 0 and shows "Profile"; an offset of -120 sums
                // to 180 and blanks the title. isShow makes the blanking happen once per
                // transition rather than on every scroll step.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbarLayout.setTitle("Profile");
                    isShow = true;
                } else if (isShow) {
                    collapsingToolbarLayout.setTitle(" ");
                    isShow = false;
                }
            }
        });

    }

    /**
     * Runs once per lookup. It only hides the username, show-as and delete controls and reveals
     * the deleted label; it never restores them, so the screen can only move toward the deleted
     * layout.
     */
    private void hideViewForDeleted(Contact contact){
        // -10 marks a contact that has been deleted
        if (String.valueOf(-10).equals(contact.getStatus())){

            findViewById(R.id.tvUserName).setVisibility(View.GONE);
            findViewById(R.id.btn_delete_contact).setVisibility(View.GONE);
            btn_delete_layout.setVisibility(View.GONE);
            findViewById(R.id.tvShowAs).setVisibility(View.GONE);
            findViewById(R.id.tvShowAsName).setVisibility(View.GONE);
            findViewById(R.id.tvShowAsUserName).setVisibility(View.GONE);
            findViewById(R.id.ivCancel).setVisibility(View.GONE);

            findViewById(R.id.btn_deleted_contact).setVisibility(View.VISIBLE);
        }
    }

    @Override
    void onBackendConnected() {
        // Everything below needs the bound service; without it the screen keeps its empty layout.
        if (xmppConnectionServiceBound) {
            try {
                // This conversation is only used as the source for the generated fallback avatar
                // in updateContactDetails. A failure here is only logged and leaves conversation
                // null.
                conversation = xmppConnectionService
                        .findOrCreateConversation(
                                xmppConnectionService.getAccounts().get(0),
                                Jid.fromString(contactJid, true), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.d("Profile----Activity","onBackendConnected()");
            try {
                // The screen always works against the first account in the service's list.
                account = xmppConnectionService.getAccounts().get(0);

                contact = account.getRoster().getContact(
                        Jid.fromString(contactJid));
                // Deleted-state hiding and the first paint use cached roster data, so the screen
                // fills in before the network fetch below returns.
                hideViewForDeleted(contact);
                updateContactDetails();
            } catch (InvalidJidException e) {
                e.printStackTrace();
            }
            // A new fetch starts only when none exists or the previous one has finished. If the
            // backend reconnects while a fetch is still running, nothing new is started.
            if( asyncTask == null || asyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                asyncTask = null;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Getting user information..");

                asyncTask = new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        if(progressDialog != null && !progressDialog.isShowing())
                            progressDialog.show();
                    }

                    @Override
                    protected Object doInBackground(Object[] objects) {
                        // Runs on a worker thread. onPostExecute then repaints from contact, so
                        // any data this call stores on the contact becomes visible.
                        xmppConnectionService.getProfileInfo(account, contact, true);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        // Skips touching views and the dialog if the activity was destroyed while
                        // the fetch ran.
                        if (!ProfileActivity.this.isDestroyed()){
                            updateContactDetails();
                            dismissProgressDialog();
                        }
                    }
                }.execute();

            }
        }
    }

    /**
     * Picks the avatar in priority order: a local avatar URI, then a remote profile photo loaded
     * by Ion with an empty placeholder and error image, then a generated 200 px avatar for the
     * conversation. It then writes the names and calls refreshShowAsLayout to place the checkmark
     * for the current show-as value.
     */
    void updateContactDetails(){

        // With no resolved contact nothing is painted, leaving the layout's defaults.
        if (contact == null) return;

        if(!TextUtils.isEmpty(contact.getAvatar())) {
            ivAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ivAvatar.setImageURI(Uri.parse(contact.getAvatar()));
        } else if (!TextUtils.isEmpty(contact.getProfilePhoto())){
            ivAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Ion.with(ivAvatar).placeholder(R.drawable.empty).error(R.drawable.empty).load(contact.getProfilePhoto());
        } else {
            // The generated bitmap is centered unscaled, while photos are cropped to fill.
            ivAvatar.setScaleType(ImageView.ScaleType.CENTER);
            ivAvatar.setImageBitmap(avatarService().get(conversation, getPixel(200)));
        }

        tvName.setText(contact.getShowAsName());
        tvShowAsName.setText(contact.getShowAsName());

        tvUserName.setText(contact.getStarsUsername());
        tvShowAsUserName.setText(contact.getStarsUsername());

        refreshShowAsLayout();

    }

    private void setNickName(String nickName){
        if (TextUtils.isEmpty(nickName))
            Toast.makeText(this, R.string.please_enter_nick_name, Toast.LENGTH_SHORT).show();
        else{
            hideKeyboard(true);
            resetNickNameToNonEditableMode();
            // The typed nickname is displayed immediately, before the server has answered.
            tvShowAsNickName.setText(nickName);
            if (nickName.equals(contact.getNick())) setShowAs(2);
            else{
                String url = null;
                HashMap<String, String> params = new HashMap<>();
                try{
                    String escapedNickName = StringEscapeUtils.escapeJava(nickName);
                    url = AppUrl.SET_FRIEND_NICK_NAME;
                    params.put("vid", account.getJid().toBareJid().toString());
                    params.put("vpasswd", account.getPassword());
                    params.put("target_vid", contact.getJid().toBareJid().toString());
                    params.put("nick_name", escapedNickName);
                } catch (Exception e){
                    e.printStackTrace();
                }
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.updating_nickname));
                progressDialog.show();

                new OkHttpAsync().callAsJsonReq(url, null, null, params, new ResponseCallback() {
                    @Override
                    public void onSuccess(JsonObject response) {
                        // Success needs a non-null response whose retCode string is exactly "0";
                        // any other code gets the generic error toast.
                        if (response != null && response.get("retCode").getAsString().equals("0")) {
                            contact.setShowAs(2);
                            contact.setNick(nickName);
                            contact.getProfileInfo = true;
                            Toast.makeText(ProfileActivity.this, R.string.nickname_updated, Toast.LENGTH_SHORT).show();
                            // The contact now holds the new nickname, so this call moves the
                            // checkmark to the nickname row and re-reads the nickname text from
                            // contact.getNick().
                            resetNickNameToNonEditableMode(R.id.nick_name_layout);
                        } else {
                            Toast.makeText(ProfileActivity.this, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
                        }

                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailed(Exception e) {
                        Toast.makeText(ProfileActivity.this, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
                        dismissProgressDialog();
                    }

                });
            }
        }

    }


    /**
     * Show dialog to enter nick name while editing
     */
    private void showInsertNickName() {


        // Builds a dialog with a single text field inflated from nick_name_layout; the Set button
        // hands the text to setNickName.
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.set_nick_name);
        View insertNickNameView = li.inflate(R.layout.nick_name_layout, null);
        final EditText editText = insertNickNameView.findViewById(R.id.editText);

        alertDialogBuilder.setView(insertNickNameView);

        alertDialogBuilder.setPositiveButton(getString(R.string.set),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        // Trimming means input of only spaces becomes empty and is rejected by
                        // setNickName with a toast.
                        String nickName = editText.getText().toString().trim();
                        setNickName(nickName);

                    }
                });

        alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ivAvatar:
                // Only a local avatar opens the full-screen viewer; taps on a remote photo or the
                // generated avatar do nothing.
                if(!TextUtils.isEmpty(contact.getAvatar())) {
                    String[] image = new String[]{contact.getAvatar()};
                    Intent intent = new Intent(this, PicFullViewActivity.class);
                    intent.putExtra("IMAGE_LIST", image);
                    intent.putExtra("own", true);
                    intent.putExtra("CAPTION", contact.getDisplayName());
                    startActivity(intent);
                }
                break;
            case R.id.nick_name_layout:
                showInsertNickName();
                break;
            case R.id.username_layout:
                // Ignored when there is no username or it is already the show-as choice (1), so no
                // redundant request is sent. The checkmark moves before setShowAs's request is
                // sent.
                if (TextUtils.isEmpty(contact.getStarsUsername()) || contact.getShowAs() == 1)
                    return;
                resetNickNameToNonEditableMode(R.id.username_layout);
                setShowAs(1);
                break;
            case R.id.fullname_layout:
                // The same rule for the full-name row and show-as value 0.
                if (TextUtils.isEmpty(contact.getShowAsName()) || contact.getShowAs() == 0)
                    return;
                resetNickNameToNonEditableMode(R.id.fullname_layout);
                setShowAs(0);
                break;
            case R.id.ivCancel:
                // Only acts while in nickname edit mode; refreshShowAsLayout restores the
                // checkmark and nickname text from the contact's stored values.
                if(isNickNameIsInEditMode){
                    hideKeyboard(true);
                    refreshShowAsLayout();
                }
                break;
            case R.id.btn_delete_layout:
                showDeleteConfirmDialog();
                break;
        }
    }

    /**
     * On Yes, the local steps run in order (conversation account, marking deleted, deleting
     * packets, delete presence) and then the server request. The local steps do not wait for or
     * depend on the server's answer.
     */
    private void showDeleteConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.delete));

        alertDialogBuilder.setMessage(R.string.are_you_sure_you_want_to_delete_contact);

        alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Looks up the stored conversation for this contact and sets its account
                        // to the contact's account before the service starts removing the
                        // contact's data.
                        DatabaseBackend.getInstance(getApplicationContext()).findConversation(contact.getAccount(), contact.getJid()).setAccount(contact.getAccount());

                        xmppConnectionService.onAppGoesBackground();
                        xmppConnectionService.databaseBackend.markContactDeleted(contact);
                        xmppConnectionService.deleteContactPackets(contact);
                        xmppConnectionService.sendDeleteContactPresence(contact, account);
                        deleteContactFromServer(contact.getJid().toString());
                        try {
                            JSONObject prop = new JSONObject();
                            // Only the bare JID is sent with the "delete_contact" analytics event;
                            // a failure to build or send it is logged and does not stop the
                            // deletion.
                            prop.put("target_vid", contact.getJid().toBareJid());
                            Logger.trackMixpanel(ProfileActivity.this, "delete_contact", prop);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        // No is a no-op; AlertDialog buttons dismiss the dialog by themselves.
        alertDialogBuilder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Takes the credentials from shared preferences (PREF_VID, PREF_VPASS, defaulting to empty
     * strings) rather than from account. On retCode 0 it broadcasts UNSUBSCRIBE_PKT and opens
     * resetPinDialog. The callback passed there waits 500 ms, then opens ConversationActivity as a
     * fresh task and finishes this screen.
     */
    public void deleteContactFromServer(String contactId) {

        try {
            String sendingvid = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "");
            String vpasswd = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "");

            String deleteContact = AppUrl.DELETE_CONTACT;
            HashMap<String, String> params = new HashMap<>();

            params.put("vid", sendingvid);
            params.put("vpasswd", vpasswd);
            params.put("target_vid", contactId);

            new OkHttpAsync().callAsJsonReq(deleteContact, null, null, params, new ResponseCallback() {
                @Override
                public void onSuccess(JsonObject responseJSON) {
                    // A null response shows nothing to the user.
                    if (responseJSON != null) {
                        // Here retCode is read as an int, whereas the show-as and nickname calls
                        // compare it as the string "0".
                        int retCode = responseJSON.get("retCode").getAsInt();

                        if (retCode == 0) {
                            //delete from xmpp subscription
                            Intent intent = new Intent("UNSUBSCRIBE_PKT");
                            sendBroadcast(intent);
                            resetPinDialog(() -> new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent1 = new Intent(ProfileActivity.this, ConversationActivity.class);
                                    // Clearing the task keeps Back from returning to the profile
                                    // of the deleted contact.
                                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent1);
                                    finish();
                                }
                            }, 500));
                        } else {
                            Toast.makeText(ProfileActivity.this, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailed(Exception e) {
                    Toast.makeText(ProfileActivity.this, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the stored show-as value to its row: 0 for full name, 1 for username, 2 for nickname;
     * other values change nothing. The tvShowAsName and tvShowAsUserName ids match none of the
     * three row checks, so those calls only reset edit mode and the nickname text.
     */
    void refreshShowAsLayout(){

        switch (contact.getShowAs()){
            case 0:
                resetNickNameToNonEditableMode(R.id.tvShowAsName);
                resetNickNameToNonEditableMode(R.id.fullname_layout);
                break;
            case 1:
                resetNickNameToNonEditableMode(R.id.username_layout);
                resetNickNameToNonEditableMode(R.id.tvShowAsUserName);
                break;
            case 2:
                resetNickNameToNonEditableMode(R.id.nick_name_layout);
                break;
        }
    }

    void refreshCheckMarkIcon(int layoutId){

    }


    /**
     * Shows exactly one of the three checkmarks when layoutId is a row id; any other id leaves the
     * checkmarks as they are. In both cases it then leaves edit mode and shows either the stored
     * nickname or the "tap to add" prompt when the nickname is empty.
     */
    void resetNickNameToNonEditableMode(int layoutId){
        if (layoutId == fullname_layout.getId()){
            findViewById(R.id.fullname_check).setVisibility(View.VISIBLE);
            findViewById(R.id.username_check).setVisibility(View.GONE);
            findViewById(R.id.nick_check).setVisibility(View.GONE);

        } else if (layoutId == username_layout.getId()){
            findViewById(R.id.fullname_check).setVisibility(View.GONE);
            findViewById(R.id.username_check).setVisibility(View.VISIBLE);
            findViewById(R.id.nick_check).setVisibility(View.GONE);

        } else if (layoutId == nick_name_layout.getId()){
            findViewById(R.id.fullname_check).setVisibility(View.GONE);
            findViewById(R.id.username_check).setVisibility(View.GONE);
            findViewById(R.id.nick_check).setVisibility(View.VISIBLE);
        }
        resetNickNameToNonEditableMode();

        tvShowAsNickName.setText(
                TextUtils.isEmpty(contact.getNick()) ? getString(R.string.tap_to_add_a_nickname) : contact.getNick());
        refreshCheckMarkIcon(layoutId);
    }

    /**
     * INVISIBLE rather than GONE keeps the cancel control's space, so the row does not shift.
     */
    void resetNickNameToNonEditableMode(){
        isNickNameIsInEditMode = false;
        ivCancel.setVisibility(View.INVISIBLE);
        tvShowAsNickName.setVisibility(View.VISIBLE);

    }

    /**
     * Sends the chosen show-as value as a string; for example, tapping the username row sends
     * show_as "1". The local contact changes only on retCode "0", while the checkmark was already
     * moved by the caller.
     */
    void setShowAs(final int showAs){
        String url = AppUrl.SET_FRIEND_SHOW_AS;
        HashMap<String, String> params = new HashMap<>();
        params.put("vid", account.getJid().toBareJid().toString());
        params.put("vpasswd", account.getPassword());
        params.put("target_vid", contact.getJid().toBareJid().toString());
        params.put("show_as", String.valueOf(showAs));

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.updating_show_as));
        progressDialog.show();

        new OkHttpAsync().callAsJsonReq(url, null, null, params, new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject response) {
                if (response != null && response.get("retCode").getAsString().equals("0")) {
                    contact.setShowAs(showAs);
                    contact.getProfileInfo = true;
                    Toast.makeText(ProfileActivity.this, R.string.show_as_updated, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ProfileActivity.this, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
                }
                dismissProgressDialog();
            }

            @Override
            public void onFailed(Exception e) {
                Toast.makeText(ProfileActivity.this, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }

        });
    }

    private void dismissProgressDialog(){
        // Checking for null and for a showing dialog lets this be called repeatedly, or before any
        // dialog has been created.
        if (progressDialog !=null && progressDialog.isShowing())
            progressDialog.dismiss();

    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so no dialog window outlives the activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * A single-method interface, so resetPinDialog can take the lambda from
     * deleteContactFromServer.
     */
    interface Callback{
        void onAction();
    }

    /**
     * Cancel runs the callback at once. OK first requests a new pin through resetPinValue, which
     * runs the callback only when that request returns successfully.
     */
    public void resetPinDialog(final Callback callback){

        final String title = getString(R.string.reset_friend_code_also);
        String message = getString(R.string.declined_request);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callback.onAction();
            }
        });
        alertDialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                resetPinValue(callback);
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Posts the preference-stored credentials to CREATE_STAR_PIN. On success it runs the callback
     * first, then stores star_pin with AppData.save if the response has that key; a parse error is
     * only logged. onFailed does nothing, so the callback is not run on failure.
     */
    private void resetPinValue(final Callback callback) {
        String url = AppUrl.CREATE_STAR_PIN;
        String sendingvid = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "");
        String vpasswd = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "");

        HashMap<String, String> params = new HashMap<>();
        params.put("vid", sendingvid);
        params.put("vpasswd", vpasswd);


        new OkHttpAsync().callAsJsonReq(url, null, null, params, new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject responseJSON) {
                callback.onAction();
                try {
                    JSONObject jsonObject = new JSONObject(responseJSON.toString());
                    if (jsonObject.has("star_pin")){
                        String star_pin = jsonObject.getString("star_pin");
                        AppData.save(context, "star_pin", star_pin);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(Exception e) {

            }
        });


    }


}
