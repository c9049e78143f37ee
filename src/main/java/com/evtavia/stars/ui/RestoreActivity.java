/*
 * Restores the first account's data once the backend connects: it requests the account pin, syncs
 * contacts from the server and fetches the user's own profile. Only completion of the contact sync
 * moves the screen on, seven seconds later, to ConversationActivity. The profile request and
 * avatar download run independently and may finish before or after that. The profile reply fills
 * AppData keys and, when an image id comes back, downloads the avatar and stores its path on the
 * account.
 */
package com.evtavia.stars.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.network.contact.ContactSynced;
import com.evtavia.stars.network.contact.GetAllContactsUtil;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.DownloadFile;
import com.evtavia.stars.utils.ProfileDownloadCallback;
import com.evtavia.stars.xmpp.jid.Jid;
import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RestoreActivity extends XmppActivity {

    public static ArrayList<Message> tempMessageList = new ArrayList<>();
    /**
     * Static flag raised when the restore starts; nothing in this class resets it.
     */
    public static boolean isSyncRunning = false;
    /**
     * Cached in onBackendConnected; every use takes index 0, so at least one account must exist.
     */
    private List<Account> accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_restore);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_new);
        ArchedImageProgressBar loadingIndicatorHandlerView = findViewById(R.id.linkedin_progressBar);
        loadingIndicatorHandlerView.setProgressImage(bitmap, 24);
        loadingIndicatorHandlerView.setProgressTextSize(13);
        loadingIndicatorHandlerView.setCircleSize(45);
        loadingIndicatorHandlerView.setArchSize(55);
        loadingIndicatorHandlerView.setCircleColor(Color.parseColor("#F89C1F"));
        loadingIndicatorHandlerView.setArchColor(Color.parseColor("#F89C1F"));
        loadingIndicatorHandlerView.setArchLength(120);
        loadingIndicatorHandlerView.setArchStroke(9);
        loadingIndicatorHandlerView.setArchSpeed(7);


    }


    @Override
    void onBackendConnected() {
        // The flag is raised before the three requests start; they run side by side.
        isSyncRunning = true;
         accounts = xmppConnectionService.getAccounts();
        getPin();
        getContactsFromServer();
        getSelfProfilePicture();


    }


    /**
     * Passes the first account's JID and the account itself to get_my_star_pin; does nothing when
     * the service is null.
     */
    private void getPin() {
        if (xmppConnectionService!=null) {
            Account account = xmppConnectionService.getAccounts().get(0);
            Jid jid = account.getJid();
            Account acc = xmppConnectionService.getAccounts().get(0);
            xmppConnectionService.get_my_star_pin(jid, acc);
        }
    }

    /**
     * Starts the contact sync for the first account with 0 as its second argument. onSyncCompleted
     * triggers the delayed navigation; an exception while starting is only logged and leaves this
     * screen open.
     */
    private void getContactsFromServer() {
        try {
            GetAllContactsUtil.getContactFromServer(xmppConnectionService.getAccounts().get(0),
                    0, xmppConnectionService, new ContactSynced() {
                        @Override
                        public void onSyncCompleted() {
                            dismissProgress();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the user's own profile with the bare JID and password sent as the vid and vpasswd
     * headers, with no parameters or body.
     */
    private void getSelfProfilePicture(){
        try {
            String url = AppUrl.GET_SELF_PROFILE;
            HashMap<String, String> headers = new HashMap<>();
            headers.put("vid",accounts.get(0).getJid().toBareJid().toString());
            headers.put("vpasswd",accounts.get(0).getPassword());
            OkHttpAsync okHttpAsync = new OkHttpAsync();
            okHttpAsync.callAsJsonReq(url, null, null, headers, new ResponseCallback() {
                @Override
                public void onSuccess(JsonObject res) {
                    try {
                        if (res != null ) {

                            // A missing retCode throws here and is caught below, so nothing is
                            // saved.
                            String retCode = res.get("retCode").getAsString();
                            if (retCode.equals("0")) {
                                JSONObject jsonObject = new JSONObject(res.toString());
                                String email_address = jsonObject.optString("email_address");

                                // The literal text null is stored as an empty EMAIL.
                                if (email_address.equals("null")){
                                    AppData.save(context,"EMAIL","");
                                }else {
                                    AppData.save(context,"EMAIL",email_address);
                                }
                                AppData.save(context,"user_name",jsonObject.getString("stars_user_name"));
                                AppData.save(context,"star_pin",jsonObject.getString("star_pin"));
                                // full_name joins first and last name with a single space.
                                AppData.save(context,"full_name",jsonObject.getString("first_name")+" "+jsonObject.getString("last_name"));

                                // image_id is optional: if it is absent the lookup throws, the
                                // error is logged and the empty default skips the download.
                                String image_id = "";
                                try {
                                    image_id = res.get("image_id").getAsString();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (!image_id.isEmpty()) {
                                    String url = "http://prod.messenger.example/s/".concat(image_id);

                                    // The avatar file is named after the account's JID local part
                                    // plus .png, at the path getAvatarPath returns.
                                    String saved_path = xmppConnectionService.getFileBackend().getAvatarPath(accounts.get(0).getJid().getLocalpart() + ".png");
                                    File file = new File(saved_path);

                                    // Image id, bare JID and password are URL-encoded as UTF-8
                                    // query values.
                                    DownloadFile.execute(AppUrl.VCLIK_PROFILE_IMAGE + "?id=" + URLEncoder.encode(image_id, "UTF-8")
                                            + "&vid=" + URLEncoder.encode(accounts.get(0).getJid().toBareJid().toString(), "UTF-8")
                                            + "&vpass=" + URLEncoder.encode(accounts.get(0).getPassword(), "UTF-8"), file, new ProfileDownloadCallback() {
                                        @Override
                                        public void onProgressUpdate(int progressPercentage) {

                                        }

                                        @Override
                                        public void onDownloadCompleted(String filePath) {
                                            // The downloaded path becomes the first account's
                                            // avatar and is persisted through updateAccount.
                                            Account account = accounts.get(0);
                                            account.setAvatar(filePath);
                                            xmppConnectionService.databaseBackend.updateAccount(account);
                                        }

                                        @Override
                                        public void onFailed() {

                                        }
                                    });
                                }

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailed(Exception e) {

                }
            });
        } catch (Exception e) {

            e.printStackTrace();
        }


    }

    /**
     * Waits 7000 ms on the main looper before opening ConversationActivity and finishing, so
     * navigation runs on the UI thread whichever thread reports that the sync is done.
     */
    private void dismissProgress() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(RestoreActivity.this, ConversationActivity.class);
                startActivity(intent);
                finish();
            }
        }, 7000);

    }


}
