/*
 * Binds a sticker message row for either side of a chat, with the side fixed at construction. The
 * row shows a coloured anchor line, the sender's avatar, a timestamp, read-receipt avatars from
 * the base class, and the sticker. The body must split on "|||" into exactly three parts, and the
 * third names the sticker. A file already recorded on the message is shown directly; otherwise the
 * sticker is downloaded and its path is saved on the message and in the database. The image view
 * carries the message uuid, so a late download draws only into a row still showing that message.
 */
package com.evtavia.stars.ui.adapter.viewholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.persistance.FileBackend;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.ui.ConversationActivity;
import com.evtavia.stars.utils.DownloadCallBack;
import com.evtavia.stars.utils.DownloadFile;
import com.evtavia.stars.utils.ProfileDownloadCallback;
import com.evtavia.stars.utils.UIHelper;
import com.brivania.common.Logger;

import java.io.File;

public class StickerViewHolder extends BaseViewHolder<Message> {
    private final ImageView ivProfilePicture;
    private final TextView tvTime;
    private final LinearLayout layoutMessageAnchorLine;
    ImageView img_sticker_view;
    ProgressBar progress_sticker;
    private FrameLayout readReceiptLayout;
    private LayoutInflater inflater;

    /**
     * True marks the user's own sticker, with a green line and the account avatar; false gives a
     * red line and the sender's avatar.
     */
    boolean isSenderType;

    public StickerViewHolder(@NonNull View parent, ConversationActivity conversationActivity,boolean isSenderType) {
        super(parent, conversationActivity);
        this.isSenderType = isSenderType;
        ivProfilePicture = parent.findViewById(R.id.message_photo);
        img_sticker_view = parent.findViewById(R.id.img_sticker_view);
        tvTime = parent.findViewById(R.id.message_time);
        layoutMessageAnchorLine = parent.findViewById(R.id.message_anchor_line);
        progress_sticker=parent.findViewById(R.id.progress_sticker);
        readReceiptLayout=parent.findViewById(R.id.read_receipt_layout);
        // Obtained once here and reused by addMarkers on every bind.
        inflater=(LayoutInflater)conversationActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBind(int position, Message message) {
        Conversation conversation = message.getConversation();
        Account account = conversation.getAccount();


        if (isSenderType) {

            layoutMessageAnchorLine.setBackgroundColor(conversationActivity.getResources().getColor(R.color.green));
        } else {
            layoutMessageAnchorLine.setBackgroundColor(conversationActivity.getResources().getColor(R.color.red));
        }
        layoutMessageAnchorLine.setVisibility(View.VISIBLE);


        //Set display picture
        setAvatar(message, account, conversation);

        //set Time Stamp
        tvTime.setVisibility(View.VISIBLE);
        String time = UIHelper.readableTimeDifferenceFull(conversationActivity, message.getMergedTimeSent());
        // A status at or below STATUS_RECEIVED counts as incoming; only incoming group stickers
        // get the sender's name in front of the time.
        Boolean isArrivedAndGroupMsg = (message.getConversation().getMode() == Conversation.MODE_MULTI && message.getMergedStatus() <= Message.STATUS_RECEIVED);
        //Show time with sender Display Name in-case of Group messages
        if (isArrivedAndGroupMsg) {
            // Yields "<sender name> · <time>", with a middle dot between spaced parts.
            time = UIHelper.getMessageDisplayName(message) + " " + '\u00b7' + " " + time;
        }
        tvTime.setText(time);
        tvTime.setTextColor(conversationActivity.getLightGray());


        addMarkers(inflater,message,conversation,readReceiptLayout);


        // A download finished after the row shows another message draws nothing into it.
        img_sticker_view.setTag(R.id.res_tag, message.getUuid());
        String decodedString = message.getBody();
        String arr[]=decodedString.split("\\|\\|\\|");

        // A body that does not split into exactly three parts is not handled as a sticker, and the
        // image is left untouched.
        if(arr.length!=3)
        {
            return;
        }

        String res_id = arr[2];
        String file_path=message.getRelativeFilePath();
        // An existing local file takes priority, so a sticker is downloaded again only if its
        // recorded file is missing.
        if(file_path!=null&&new File(file_path).exists())
        {
            displayImage(file_path);
        }
        else if(res_id.startsWith("gif_send_request id:"))
        {

            // Strips the prefix, so "gif_send_request id:abc" becomes "abc", the id handed to the
            // connection service.
            res_id=res_id.split("gif_send_request id:")[1];
            StarsConnect xmppConnectionService = conversationActivity.xmppConnectionService;
            // Without a connection service, no download starts and nothing is drawn.
            if (xmppConnectionService != null){
                xmppConnectionService.downloadMedia(message,conversation.getAccount(),res_id,new DownloadCallBack(res_id,progress_sticker,img_sticker_view) {
                    @Override
                    public void onDownloadProgressUpdated(Long progress) {
                        downloadCallBackProgressBar.setProgress(progress.intValue());
                        downloadCallBackProgressBar.refreshDrawableState();
                    }

                    @Override
                    public void onDownloadCompleted(File file) {

                        try{
                            // Draws only if the view still carries this message's uuid, meaning
                            // the holder has not been rebound to another message meanwhile.
                            if (message.getUuid().equals(downloadCallBackImageView.getTag(R.id.res_tag)))
                                displayImage(file.getAbsolutePath());
                            downloadCallBackImageView.setVisibility(View.VISIBLE);
                        }
                        catch (Exception e)
                        {
                            Logger.d("MEDIALOGS","error in DownloadCallBack onComplete ---"+e.getMessage());
                        }

                        downloadCallBackProgressBar.setVisibility(View.GONE);
                        // The path is stored and the message saved under the message's lock, so
                        // the next bind finds the file and shows it directly.
                        synchronized (message) {
                            message.setRelativeFilePath(file.getAbsolutePath());
                            conversationActivity.xmppConnectionService.databaseBackend.updateMessage(message);
                            Logger.d("MEDIALOGS","in DownloadCallBack onComplete --- completed "+downloadCallBackResourceId);
                        }
                    }
                    @Override
                    public void onDownloadErrorOccurred() {
                        Logger.e("MEDIALOGS","in DownloadCallBack Error downloading resource res_id="+downloadCallBackResourceId);
                    }
                });
            }
        }
        else
        {
            // Any other third part is used as the download source, and the file is stored under
            // its last path segment. For example "stickers/cat.png" lands as cat.png in the
            // private image directory.
            String path=FileBackend.getConversationsPrivateImageDirectory();
            File destinationFile=new File(path,new File(res_id).getName());
            DownloadFile.execute(res_id,destinationFile,new ProfileDownloadCallback(){

                @Override
                public void onDownloadCompleted(String absoluteFilePath) {
                    synchronized (message) {
                        message.setRelativeFilePath(absoluteFilePath);
                        // When the service is gone, the database write is skipped and the path is
                        // kept only on the message object.
                        if (conversationActivity.xmppConnectionService != null)
                            conversationActivity.xmppConnectionService.databaseBackend.updateMessage(message);
                        Logger.d("MEDIALOGS","in DownloadCallBack onComplete --- completed "+absoluteFilePath);
                    }
                    if (message.getUuid().equals(img_sticker_view.getTag(R.id.res_tag)))
                        displayImage(absoluteFilePath);
                }

                // Progress is not shown on this path.
                @Override
                public void onProgressUpdate(int progress) {

                }

                // A failed download here leaves the image view as it was.
                @Override
                public void onFailed() {

                }
            });

        }


    }

    /**
     * Loads the image at 200 by 200 with an empty drawable as placeholder and error image, and
     * skips Glide's disk cache.
     */
    private void displayImage(String file_path) {
        Glide.with(conversationActivity).load(file_path).override(200,200)
                .placeholder(R.drawable.empty)
                .error(R.drawable.empty)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(img_sticker_view);
    }

    /**
     * Sender rows use the account's avatar. Received rows use the message contact's avatar, or a
     * name-based one in group chats when there is no contact. A received one-to-one message with
     * no contact leaves the image unchanged.
     */
    private void setAvatar(Message message, Account account, Conversation conversation) {
        if (isSenderType) {
            Bitmap bitmap = conversationActivity.avatarService().get(account, conversationActivity.getPixel(48));
            ivProfilePicture.setImageBitmap(bitmap);
        } else {
            Logger.d("profile_pic", " Message " + message.getBody() +" "+message.getCounterpart().toString());
            Contact contact = message.getContact();
            if (contact != null) {
                Logger.d("profile_pic", " Message - getting image from contact "+ contact.getDisplayName());
                ivProfilePicture.setImageBitmap(conversationActivity.avatarService().get(contact, conversationActivity.getPixel(48)));
            } else {
                if (conversation.getMode() == Conversation.MODE_MULTI) {
                    Logger.d("profile_pic", " Message - getting image from non contact "+UIHelper.getMessageDisplayName(message));
                    ivProfilePicture.setImageBitmap(conversationActivity.avatarService().get(UIHelper.getMessageDisplayName(message), conversationActivity.getPixel(48)));
                }
            }
        }
    }
}
