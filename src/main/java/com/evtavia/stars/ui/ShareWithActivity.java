/*
 * Receives content shared from other apps (plain text, images or videos), obtains media-read
 * permission, opens a picker for recipient contacts and their accounts, then uploads the media and
 * posts share messages to a server endpoint. onStart copies the intent's URIs or text into the
 * Share holder. Uploading starts from start's picker result or from onBackendConnected, whichever
 * runs once the service is bound and recipients are known. Images are uploaded one after another
 * through sendImage's recursive chain and announced in one message. Each video is transcoded by
 * processVideo, then uploaded and announced separately. The upload flags and videos_done decide
 * when sendImageMsg reports success, and dismissing the spinner finishes the activity.
 */
package com.evtavia.stars.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.persistance.FileBackend;
import com.evtavia.stars.utils.BetterActivityResult;
import com.evtavia.stars.utils.FileUtils;
import com.evtavia.stars.utils.MediaFileUtils;
import com.evtavia.stars.utils.PermissionUtil;
import com.evtavia.stars.utils.UploadCallBack;
import com.evtavia.stars.utils.sharedFileHandler;
import com.evtavia.stars.xmpp.jid.InvalidJidException;
import com.evtavia.stars.xmpp.jid.Jid;
import com.brivania.common.Logger;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.androidtranscoder.format.MediaFormatStrategyPresets;

import okhttp3.FormBody;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ShareWithActivity extends XmppActivity implements EasyPermissions.PermissionCallbacks {


    /**
     * Registered as a field initializer because the androidx result API requires registration
     * before the activity reaches STARTED, so this cannot move into start().
     */
    final BetterActivityResult<Intent, ActivityResult> activityLauncher = BetterActivityResult.registerActivityForResult(this);
    /**
     * Set once the image batch has been handed to sendImageMsg, or immediately when there are no
     * images. Together with is_video_uploaded it gates the success toast and finish() in
     * sendImageMsg.
     */
    boolean is_image_uploaded = false;
    boolean is_video_uploaded = false;
    /**
     * Counts videos that are either sent or refused for size. Because transcodes run concurrently,
     * it is compared against the video list size rather than an index.
     */
    int videos_done = 0;
    Account account;
    ProgressDialog progressDialog;
    /**
     * Number of shared URIs. It only selects between the media path and the text path in
     * uploadContent.
     */
    int size = 0;
    private Share share;
    /**
     * Filled in place by populateWithOrderedConversations in onStart and onBackendConnected.
     */
    private List<Conversation> mConversations = new ArrayList<>();

    /**
     * Alias of this activity, used for content-resolver lookups in getMimeType and for
     * FileUtils.getFile.
     */
    private XmppActivity xmppActivity = this;


    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Last logged transcode percentage, shared by every video. It is reset to zero on completion
     * so the next video's progress logs from the start.
     */
    private int currentVideoCompressionProgress = 0;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // returning from the app settings screen
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // start() does not re-check the permission, so the picker opens whether or not the
            // user granted it in settings.
            start();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_with);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Indeterminate spinner that cannot be dismissed by an outside touch. It stays up for the
        // whole upload and is shown through showProgress.
        progressDialog = new ProgressDialog(ShareWithActivity.this);
        getSupportActionBar().setTitle(getString(R.string.title_activity_sharewith));
        progressDialog.setTitle("Please Wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);

        // Any dismissal finishes the activity, whether from onPause or from an upload error in
        // sendImage, so the spinner's lifetime is the screen's lifetime.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        // Created before onStart runs, because onStart writes the shared URIs or text straight
        // into this holder.
        share = new Share();
        startWithMediaPermission();

        Logger.trackMixpanel(this, "share_message", null);
    }


    /**
     * Request code 101 comes back through onRequestPermissionsResult, which EasyPermissions routes
     * to onPermissionsGranted or onPermissionsDenied.
     */
    private void startWithMediaPermission() {


        String[] perms = PermissionUtil.PermissionList.readMedia();
        if (EasyPermissions.hasPermissions(this, perms)) {
            start();
        } else {
            EasyPermissions.requestPermissions(this, "permission required to access media",
                    101, perms);
        }
    }


    /**
     * Opens the recipient picker with multiple selection enabled. On RESULT_OK it stores the
     * index-parallel contact and account arrays; otherwise it finishes. If the service is already
     * bound, the upload starts here; if not, onBackendConnected starts it later using the same
     * checks.
     */
    private void start() {

        Intent i = new Intent(this.getApplicationContext(), SelectToShareActivity.class);
        i.putExtra("multiple", true);
        activityLauncher.launch(i, new BetterActivityResult.OnActivityResult<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    share.contacts = result.getData().getStringArrayExtra("contacts");
                    share.accounts = result.getData().getStringArrayExtra("accounts");
                    Logger.d("conversations", "contact: " + share.contact + " account:" + share.account);
                } else {
                    finish();
                }

                // After a cancel the arrays are still null, so this check keeps uploadContent from
                // running on a finishing activity.
                if (xmppConnectionServiceBound && share != null && share.contacts != null && share.accounts != null) {
                    // The first service account is used as the uploader and as the sender
                    // credentials in sendMessage. The per-recipient accounts are only used to
                    // resolve conversations in sendImageMsg.
                    account = xmppConnectionService.getAccounts().get(0);
                    uploadContent();

                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_with, menu);
        return true;
    }

    /**
     * Opens ChooseContactActivity with request code 1281. onActivityResult here reacts only to the
     * settings request code.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_add:
                Intent intent = new Intent(getApplicationContext(), ChooseContactActivity.class);
                startActivityForResult(intent, 1281);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every start and reads the share intent again. A single stream replaces the URI list,
     * while a multiple-stream share overwrites it entirely.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        String type = intent.getType();
        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action)) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (isPrivateFile(uri)) {
                uri = null;
            }

            // The stream wins when a type is present and either no text was sent or the type is
            // not text/plain. Example: text/plain with both a stream and text keeps only the text,
            // and the URI list stays as it was.
            if (type != null && uri != null && (text == null || !type.equals("text/plain"))) {
                share.uris.clear();
                share.uris.add(uri);
            } else {
                share.text = text;
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // If the intent carries no stream list, share.uris becomes null rather than empty.
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                ArrayList<Uri> accepted = new ArrayList<Uri>();
                for (Uri stream : streams) {
                    if (!isPrivateFile(stream)) {
                        accepted.add(stream);
                    }
                }
                streams = accepted;
            }
            share.uris = streams;
        }

        if (xmppConnectionServiceBound) {
            // The second argument is true only when no URIs were shared.
            xmppConnectionService.populateWithOrderedConversations(mConversations, share.uris == null);
        }
    }

    /**
     * Only file: URIs are examined, and all other schemes count as not private. Canonical paths
     * resolve symlinks and "..". Appending the separator keeps a sibling such as /data/data/app2/x
     * from matching a dataDir of /data/data/app. An IOException is treated as private.
     */
    private boolean isPrivateFile(Uri uri) {
        if (uri == null || !"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        try {
            String path = new File(uri.getPath()).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    protected boolean isImage(Uri uri) {
        String mime_type = getMimeType(uri);
        return mime_type.startsWith("image");
    }


    /**
     * Content URIs, and any URI string containing "external", are resolved through the content
     * resolver, defaulting to image/jpg when the type is unknown, so such URIs count as images.
     * Other URIs are resolved by string through sharedFileHandler.
     */
    protected String getMimeType(Uri uri) {
        String mimeType;

        String uri_str = uri.toString();

        if (uri_str.contains("content:/") || uri_str.contains("external")) {
            Uri parsed_uri = Uri.parse(uri_str);
            mimeType = xmppActivity.getContentResolver().getType(parsed_uri);
            if (mimeType == null) {
                mimeType = "image/jpg";
            }
        } else {
            mimeType = sharedFileHandler.getMimeType(uri_str);
        }

        Logger.d("resourceCheck", " mime_type " + mimeType);
        return mimeType;
    }

    protected boolean isVideo(Uri uri) {
        String mime_type = getMimeType(uri);
        return mime_type.startsWith("video");
    }

    /**
     * Mirrors start's check so the upload begins whichever of the two runs second. Until the
     * picker returns, it only fills the conversation list.
     */
    @Override
    void onBackendConnected() {
        if (xmppConnectionServiceBound && share != null && share.contacts != null && share.accounts != null) {
            account = xmppConnectionService.getAccounts().get(0);
            uploadContent();
        } else {
            xmppConnectionService.populateWithOrderedConversations(mConversations, share != null && share.uris == null);
        }
    }

    private void uploadContent() {

        int pos = share.contacts.length;
        // The spinner appears before any branch, and the text path also relies on it being
        // dismissed when finish() runs.
        showProgress();
        size = share.uris.size();
        if (size != 0) {

            String files_todo = "";

            // Image paths are joined with "|||" and split back below with an escaped regex.
            // Example: a.jpg and b.jpg become "/p/a.jpg|||/p/b.jpg", which splits into two
            // entries. An image whose file cannot be resolved is skipped.
            for (Uri uri : share.uris) {

                if (isImage(uri)) {
                    File attachFile = FileUtils.getFile(xmppActivity, uri);

                    if (attachFile != null) {
                        String u = attachFile.getAbsolutePath();
                        if (files_todo.length() == 0) {
                            Logger.e("Resize->After", "" + new File(u).length());
                            files_todo = u;
                        } else {
                            files_todo += ("|||" + u);
                        }
                    }
                }
            }

            if (!files_todo.isEmpty()) {

                String[] imagesPathList = files_todo.split("\\|\\|\\|");
                String finalFileList = files_todo;
                // Starts the sequential chain at index 0 with an empty id list. Because uploads
                // never overlap, the ids come back in file order.
                sendImage(0, new ArrayList<String>(), imagesPathList, new UploadCompleted() {
                    @Override
                    public void onUploadCompleted(ArrayList<String> res_list) {

                        String response_csv_list = "";
                        for (String file_id : res_list) {
                            if (response_csv_list.length() == 0) {
                                response_csv_list = file_id;
                            } else {
                                response_csv_list += ("|||" + file_id);
                            }
                        }

                        // Set before sendImageMsg so its success check already sees the image side
                        // as done.
                        is_image_uploaded = true;
                        sendImageMsg(finalFileList, response_csv_list, true, false, null);
                    }
                });
            } else {
                // With no images the image side counts as done, so videos alone can complete the
                // share.
                is_image_uploaded = true;
            }


            ArrayList<Uri> upload_vid_list = new ArrayList<Uri>();

            for (Uri uri : share.uris) {

                if (isVideo(uri)) {
                    upload_vid_list.add(uri);
                }
            }


            if (upload_vid_list.size() > 0) {

                Logger.e("sendImageMsg=size", "" + upload_vid_list.size());

                for (int i = 0; i < upload_vid_list.size(); i++) {

                    Uri uri = upload_vid_list.get(i);


                    if (isVideo(uri)) {

                        String vid = MediaFileUtils.getFilePath(uri, getApplicationContext());
                        // The size check happens before transcoding. An oversized video shows a
                        // dialog and is counted as done without being uploaded.
                        boolean is_video_ok = MediaFileUtils.checkFileSize(uri);

                        if (is_video_ok) {

                            MediaFileUtils.getVidInfo(vid);

                            // Each video gets its own id list because the uploads for different
                            // videos may run at the same time.
                            final ArrayList<String> upload_vid_list1 = new ArrayList<String>();

                            // Transcoding is asynchronous, so several videos can be compressed at
                            // once and their callbacks can arrive in any order.
                            processVideo(uri, i, new CompressCallback() {
                                @Override
                                public void onCompressDone(String file, int index) {

                                    String[] vid_upload = {file};

                                    sendImage(0, upload_vid_list1, vid_upload, new UploadCompleted() {
                                        @Override
                                        public void onUploadCompleted(ArrayList<String> res_list) {

                                            String response_csv_list = "";
                                            for (String file_id : res_list) {
                                                if (response_csv_list.length() == 0) {
                                                    response_csv_list = file_id;
                                                } else {
                                                    response_csv_list += ("|||" + file_id);
                                                }
                                            }

                                            // The flag is set once every video of the list is sent
                                            // or refused for its size, in whatever order they end.
                                            // Each video gets its own id list and message.
                                            if (++videos_done == upload_vid_list.size()) {
                                                is_video_uploaded = true;
                                            }

                                            Logger.e("sendImageMsg=res_list", response_csv_list);
                                            sendImageMsg("", response_csv_list, false, false, uri);

                                        }
                                    });

                                }
                            });

                        } else {
                            showErrorFileSizeDialog();
                            videos_done++;
                        }
                    }
                }
            } else {
                // With no videos the video side counts as done, so images alone can complete the
                // share.
                is_video_uploaded = true;
            }
            // Files that are neither images nor videos can't be sent, so the screen closes.
            if (files_todo.isEmpty() && upload_vid_list.isEmpty()) {
                Toast.makeText(context, "Unknown Type.", Toast.LENGTH_SHORT).show();
                finish();
            }

        } else {
            // With no URIs only text can be shared. Null or whitespace-only text finishes without
            // sending anything.
            String share_text = share.text;
            if (share_text != null && !share_text.trim().isEmpty()) {
                sendImageMsg("", "", false, true, null);
            } else {
                finish();
            }

        }

    }


    /**
     * Resolves each index-parallel contact/account pair into a conversation and collects its bare
     * JID. If any account is not found or either JID is invalid, the method returns before sending
     * and does not finish. Media messages look like "image_send_request id:11|||12 title:". Text
     * always finishes afterwards, but media finishes only once both upload flags are set.
     */
    private void sendImageMsg(String file_path, String response_csv_list, boolean is_image, boolean is_text, Uri uri) {

        ArrayList<String> sendToList = new ArrayList<String>();

        for (int i = 0; i < share.contacts.length; i++) {
            String send_to_con = share.contacts[i];
            String send_to_acc = share.accounts[i];


            Account send_from_account = null;
            try {
                send_from_account = xmppConnectionService.findAccountByJid(Jid.fromString(send_to_acc));
            } catch (InvalidJidException e) {

            }

            if (send_from_account == null) {
                return;
            }

            Conversation send_to_conversation;

            try {
                send_to_conversation = xmppConnectionService.findOrCreateConversation(send_from_account, Jid.fromString(send_to_con), false);
            } catch (InvalidJidException e) {
                return;
            }

            // toBareJid drops any resource part, so each recipient is addressed by account address
            // only.
            sendToList.add(send_to_conversation.getJid().toBareJid().toString());
        }


        if (is_text) {
            sendMessage(share.text, sendToList);
        } else {

            String message = (is_image ? "image_send_request id:" : "video_send_request id:") + response_csv_list + " " + "title:";
            sendMessage(message, sendToList);

        }

        if (is_text) {

            Toast.makeText(activity, "Text Shared Successfully.", Toast.LENGTH_SHORT).show();
            finish();

        } else if (is_video_uploaded && is_image_uploaded) {
            Toast.makeText(activity, "Media Shared Successfully.", Toast.LENGTH_SHORT).show();
            finish();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Posts a form to AppUrl.SEND_SHARE_MESSAGE with the uploader's bare JID and password, the
     * message, and one repeated send_to[] field per recipient. A retCode other than "0", or a
     * failed call, only shows a toast. The response never affects finishing, which may already
     * have happened.
     */
    private void sendMessage(String content_to_send, ArrayList<String> sendToList) {
        try {

            String url = AppUrl.SEND_SHARE_MESSAGE;

            FormBody.Builder inputBuilder = new FormBody.Builder();
            inputBuilder.add("vid", account.getJid().toBareJid().toString());
            inputBuilder.add("vpasswd", account.getPassword());
            inputBuilder.add("message", content_to_send);

            for (int i = 0; i < sendToList.size(); i++) {
                inputBuilder.add("send_to[]", sendToList.get(i));
            }

            OkHttpAsync okHttpAsync = new OkHttpAsync();
            okHttpAsync.callAsJsonReq(url, null, inputBuilder.build(), new ResponseCallback() {
                @Override
                public void onSuccess(JsonObject results) {

                    if (results != null) {
                        try {
                            if (!results.get("retCode").getAsString().equals("0")) {
                                Toast.makeText(activity, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailed(Exception ex) {
                    Toast.makeText(activity, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the source read-only, prepares the output path from FileBackend.getUploadFileName, and
     * transcodes with the 720p preset. Every listener outcome calls back exactly once. Completion
     * picks the smaller of the two files, while cancel or failure fall back to the original.
     */
    public void processVideo(Uri uri, final int index, final CompressCallback callback) {

        try {

            Logger.d("Video Transcode", "Starting .. ");

            String filePath = MediaFileUtils.getFilePath(uri, getApplicationContext());

            final File vidFile = new File(filePath);

            final ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(vidFile, ParcelFileDescriptor.MODE_READ_ONLY);

            Logger.d("Video Transcode", "Starting .. Got parcel - File size " + vidFile.length());

            final FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

            Logger.d("Video Transcode", "Starting .. Got file des ");

            File outFile = new File(FileBackend.getUploadFileName(filePath));

            // An existing output is deleted so the transcoder writes a fresh file.
            if (outFile.exists()) {
                outFile.delete();
            }

            // the media folder is made by the first capture or recording; a shared video may come first
            outFile.getParentFile().mkdirs();
            if (!outFile.exists()) {
                outFile.createNewFile();
            }


            Logger.d("Video Transcode", "Starting .. Created out file " + outFile);


            final File vid_file = outFile;

            MediaTranscoder.Listener listener1 = new MediaTranscoder.Listener() {
                @Override
                public void onTranscodeProgress(double progress) {

                    // Progress runs from 0 to 1. For example, 0.123 rounds to 12, which is logged
                    // only if it is more than five points above the last logged value.
                    int percentage = (int) Math.round(progress * 100);

                    if (percentage > (currentVideoCompressionProgress + 5)) {
                        currentVideoCompressionProgress = percentage;
                        Logger.d("Video Transcode", "Progress " + progress);
                    }

                    Logger.d("Video Transcode", "Progress " + progress);

                }

                @Override
                public void onTranscodeCompleted() {
                    Logger.d("Video Transcode", "COMPLETE " + vid_file.getPath() + " Size " + vid_file.length());
                    currentVideoCompressionProgress = 0;

                    long file_size = vid_file.length();


                    // keep the original when compression did not make it smaller
                    if (file_size < vidFile.length()) {
                        callback.onCompressDone(vid_file.getAbsolutePath(), index);
                    } else {
                        callback.onCompressDone(vidFile.getAbsolutePath(), index);
                    }
                }

                @Override
                public void onTranscodeCanceled() {
                    Logger.d("Video Transcode", "CANCEL ");
                    callback.onCompressDone(vidFile.getAbsolutePath(), index);
                }

                @Override
                public void onTranscodeFailed(Exception e) {
                    Logger.d("Video Transcode", "FAIL ");
                    callback.onCompressDone(vidFile.getAbsolutePath(), index);
                }
            };

            // Bitrate is in kbps and is multiplied by 1000 below to give bits per second. Above
            // 100,000,000 bytes it uses 1000, above 50,000,000 it uses 2000, and otherwise 4000.
            // For example, a 75,000,000-byte file transcodes at 2,000,000 bps.
            int bitrate_num = 4000;

            if (vidFile.length() > 100 * 1000 * 1000) {
                Logger.d("Video Transcode", " Changing bit rate to 2000 ");
                bitrate_num = 1000;
            } else if (vidFile.length() > 50 * 1000 * 1000) {
                Logger.d("Video Transcode", " Changing bit rate to 2000 ");
                bitrate_num = 2000;
            }

            MediaTranscoder.getInstance().transcodeVideo(fileDescriptor, vid_file.getAbsolutePath(),
                    MediaFormatStrategyPresets.createAndroid720pStrategy(bitrate_num * 1000)
                    , listener1);

        } catch (Exception ex) {
            Logger.d("Video Transcode", "Exception ");
            ex.printStackTrace();
        }
    }

    /**
     * Dismissing the spinner triggers its dismiss listener, so leaving the screen during an upload
     * finishes the activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Recursive sequential upload. Each successful upload appends its id and starts the next
     * index, and when the index reaches the array length, completed1 receives all ids. Example:
     * three files upload as 0, 1, 2, and then the callback gets three ids. A null MIME type shows
     * a toast and stops the chain.
     */
    public void sendImage(int current_index, ArrayList<String> upload_list, String[] files_to_upload, UploadCompleted completed1) {

        if (current_index < files_to_upload.length) {

            String filePath1 = files_to_upload[current_index];
            File file = new File(filePath1);
            String filename = file.getName();


            String mime_type = getMimeType(Uri.fromFile(new File(files_to_upload[current_index])));


            if (mime_type != null) {
                xmppConnectionService.uploadForSharing(account, mime_type, "", filename, file, new UploadCallBack() {
                    @Override
                    public void complete(String file_type, String file_id) {

                        upload_list.add(file_id);

                        sendImage(current_index + 1, upload_list, files_to_upload, completed1);

                    }

                    // No further upload is started from here, so completed1 is not reached for
                    // this batch: the error is shown and the spinner's dismissal closes the screen.
                    @Override
                    public void error() {
                        Toast.makeText(context, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });
            } else {

                Toast.makeText(context, "Unknown Type.", Toast.LENGTH_SHORT).show();

            }
        } else {
            completed1.onUploadCompleted(upload_list);
        }

    }


    /**
     * Holds the incoming share and the picked recipients. accounts[i] is the sending account for
     * contacts[i]. The singular account and contact fields are only read by the log line in start.
     */
    private class Share {
        public String account;
        public String[] accounts;
        public String contact;
        public String[] contacts;
        ArrayList<Uri> uris = new ArrayList<Uri>();
        public String text;

    }

    /**
     * Posted to the current thread's looper so the dialog shows after the calling callback
     * returns.
     */
    private void showProgress() {
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });

    }

    /**
     * Receives the uploaded file ids in the same order as the files passed to sendImage.
     */
    interface UploadCompleted {
        void onUploadCompleted(ArrayList<String> file_ids_upload);
    }


    /**
     * Receives the path to upload, either compressed or original, and the video's position in the
     * upload list.
     */
    interface CompressCallback {
        void onCompressDone(String compressed_file, int index);
    }

    /**
     * Not cancelable, so only the OK button closes it. Closing it does not affect the remaining
     * videos.
     */
    private void showErrorFileSizeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error_video_too_large_title);
        builder.setMessage(R.string.error_video_too_large);

        builder.setPositiveButton(R.string.btn_ok,
                null);

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Forwarding to EasyPermissions is what makes onPermissionsGranted and onPermissionsDenied
     * fire.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * On a permanent denial the app settings screen is offered, and its return reaches
     * onActivityResult with DEFAULT_SETTINGS_REQ_CODE. After an ordinary denial nothing further
     * happens.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Re-checks the full set because this callback can report a partial grant.
        if (EasyPermissions.hasPermissions(this, PermissionUtil.PermissionList.readMedia())) {
            start();
        }
    }
}
