/*
 * Lets the user choose an image, which is scaled to a square and stored in the avatar folder under
 * the account's local part. That file is then uploaded as an avatar resource. A successful upload
 * returns a resource id, and a second request records it on the profile as image_id. Only after
 * that does the account take the new avatar path, get saved to the database and have its avatar
 * redrawn. The account is looked up when the backend connects, and picks made before then are
 * ignored.
 */
package com.evtavia.stars.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.evtavia.stars.Config;
import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.services.StarsConnect;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.caller.OkHttpUpload;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;
import com.brivania.networking.listener.UploadListener;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Sets the user's profile picture: the picked image is uploaded as an avatar resource, the
 * resource id is stored on the profile (image_id) and the account keeps the file locally. Opened
 * with the "account" bare jid; with "setup" it is a step of sign-up and goes on to the invite
 * screen.
 */
public class PublishProfilePictureActivity extends XmppActivity {

    /**
     * Edge in pixels of the stored square image, and also the size, through getPixel, at which the
     * avatar is displayed.
     */
    private static final int AVATAR_SIZE = 192;

    private ImageView imgAvatar;
    private View progress;
    private Account account;
    private final ActivityResultLauncher<String> pickImage = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                // A cancelled pick gives a null uri, and without a found account there is nothing
                // to publish for.
                if (uri != null && account != null) {
                    publish(uri);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_profile_picture);
        imgAvatar = findViewById(R.id.img_avatar);
        progress = findViewById(R.id.progress);
        findViewById(R.id.btn_choose).setOnClickListener(v -> pickImage.launch("image/*"));
        Button next = findViewById(R.id.btn_next);
        // With "setup" the button reads Next, otherwise OK.
        next.setText(getIntent().getBooleanExtra("setup", false) ? R.string.next : R.string.ok);
        next.setOnClickListener(v -> {
            // In setup the invite screen opens with "init" set; either way this screen closes,
            // whether or not a picture was published.
            if (getIntent().getBooleanExtra("setup", false)) {
                Intent intent = new Intent(this, InviteManagerActivity.class);
                intent.putExtra("init", true);
                startActivity(intent);
            }
            finish();
        });
    }

    @Override
    void onBackendConnected() {
        // The "account" extra is turned into a jid to find the account; if none matches, account
        // stays null and picks are ignored.
        account = xmppConnectionService.findAccountByJid(StarsConnect.toJid(getIntent().getStringExtra("account")));
        if (account != null) {
            imgAvatar.setImageBitmap(avatarService().get(account, getPixel(AVATAR_SIZE)));
        }
    }

    private void publish(Uri uri) {
        // Named after the jid local part, so each new pick overwrites the same file.
        String path = xmppConnectionService.getFileBackend().getAvatarPath(account.getJid().getLocalpart() + ".png");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(path)) {
            // Scaled to AVATAR_SIZE on both sides without keeping the aspect ratio, so a 400x300
            // photo becomes 192x192, narrowed horizontally.
            Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(in), AVATAR_SIZE, AVATAR_SIZE, true);
            bitmap.compress(Config.AVATAR_FORMAT, 100, out);
        } catch (Exception e) {
            // Any failure to open, decode or write the image ends here, before the spinner is
            // shown or anything is uploaded.
            e.printStackTrace();
            Toast.makeText(this, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
            return;
        }
        progress.setVisibility(View.VISIBLE);
        HashMap<String, String> header = new HashMap<>();
        // For the upload the credentials travel as headers, together with the mime and resource
        // type the resource is filed under.
        header.put("vid", account.getJid().toBareJid().toString());
        header.put("passwd", account.getPassword());
        header.put("res_mime", "png");
        header.put("res_type", "avatar");
        OkHttpUpload upload = new OkHttpUpload();
        // The file just written is sent as the "picture" part.
        upload.addMedia("image/png", new File(path), "picture");
        upload.call(AppUrl.VCLIK_ADD_URL, header, null, new UploadListener() {
            @Override
            public void onSuccess(JsonObject result) {
                // Only a "success" status carries the res_id used next; anything else ends in the
                // error path.
                if ("success".equals(result.get("status").getAsString())) {
                    saveImageId(result.get("res_id").getAsString(), path);
                } else {
                    failed();
                }
            }

            @Override
            public void onFailed(Exception e) {
                failed();
            }

            @Override
            public void progress(int percent) {
            }
        });
    }

    /**
     * The second request ties the uploaded resource to the profile, using the same credentials
     * sent as form fields "vid" and "vpasswd".
     */
    private void saveImageId(String imageId, String path) {
        HashMap<String, String> params = new HashMap<>();
        params.put("vid", account.getJid().toBareJid().toString());
        params.put("vpasswd", account.getPassword());
        params.put("image_id", imageId);
        new OkHttpAsync().callAsJsonReq(AppUrl.VCLIK_USER_UPDATE, null, null, params, new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                // The local account is left unchanged unless the update returns retCode 0.
                if (result.get("retCode").getAsInt() != 0) {
                    failed();
                    return;
                }
                progress.setVisibility(View.GONE);
                account.setAvatar(path);
                xmppConnectionService.databaseBackend.updateAccount(account);
                // The account's entry in the avatar service is cleared before the image is fetched
                // again at display size.
                avatarService().clear(account);
                imgAvatar.setImageBitmap(avatarService().get(account, getPixel(AVATAR_SIZE)));
            }

            @Override
            public void onFailed(Exception e) {
                failed();
            }
        });
    }

    /**
     * Shared end of each failure after the spinner appears: it hides the spinner and shows a
     * toast, and the image file stays as written.
     */
    private void failed() {
        progress.setVisibility(View.GONE);
        Toast.makeText(this, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
    }
}
