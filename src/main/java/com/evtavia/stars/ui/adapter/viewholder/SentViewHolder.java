/*
 * Binds one chat message to a reused bubble row, choosing among a deleted-message notice, a
 * link-preview card, an outgoing media upload strip, an incoming media download strip, or a text,
 * info or button body. onBind is the entry point. It sets the avatar and status line through
 * setAvatar and displayStatus, colours the anchor line, and lets processDate decide timestamp and
 * avatar visibility by comparing the message with the adapter's next item; it then branches on the
 * message type. Media tiles are inflated into linearLayoutImagesCollection. That view's tags (a
 * message uuid or adapter position, plus uploading and downloading flags) survive rebinds of a
 * recycled holder and decide whether tiles are rebuilt. Each file is drawn by showContent, and
 * setClickEventForImageView attaches full-screen viewing once the resources are known.
 */
package com.evtavia.stars.ui.adapter.viewholder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.glidebitmappool.GlideBitmapFactory;
import com.glidebitmappool.GlideBitmapPool;
import com.google.gson.JsonSyntaxException;
import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Downloadable;
import com.evtavia.stars.entities.DownloadableFile;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.ui.ConversationActivity;
import com.evtavia.stars.ui.ConversationFragment;
import com.evtavia.stars.ui.PicFullViewActivity;
import com.evtavia.stars.ui.VideoPlayerActivity;
import com.evtavia.stars.ui.XmppActivity;
import com.evtavia.stars.ui.adapter.MessageAdapter;
import com.evtavia.stars.ui.fragment.AudioDialogFragment;
import com.evtavia.stars.utils.DownloadCallBack;
import com.evtavia.stars.utils.GeoHelper;
import com.evtavia.stars.utils.ImageCache;
import com.evtavia.stars.utils.MediaFileUtils;
import com.evtavia.stars.utils.MetadataParser;
import com.evtavia.stars.utils.MyStyle;
import com.evtavia.stars.utils.UIHelper;
import com.evtavia.stars.utils.UploadCallBack;
import com.evtavia.stars.utils.sharedFileHandler;
import com.brivania.common.Logger;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONObject;
import org.xml.sax.XMLReader;

/**
 * Holds child views looked up once in the constructor. The int type passed by the adapter is not
 * the message type: it picks whose avatar is drawn (0 the account, 1 the contact) and whether
 * tapping the avatar can open a profile.
 */
public class SentViewHolder extends BaseViewHolder<Message> {
    /**
     * Link-preview card and deleted-message notice. onBind sets the visibility of both on each
     * bind, because a recycled holder may still show them from another message.
     */
    CardView youtube_layout, msgDeletedLayout;
    private final LinearLayout message_box;
    private final Button btnDownload;
    private final ImageView ivProfilePicture;
    private final ImageView ivIndicator;
    private final ImageView wait_indicator, msg_indicator;
    private final ImageView ivPlayVideo, ivIndicatorReceived;
    private final TextView tvTime;
    private final TextView tvMessageBody;
    private final LinearLayout linearLayoutImagesCollection;
    private final RelativeLayout layoutImageHost;
    private final LinearLayout layoutMessageAnchorLine;
    private final View.OnLongClickListener openContextMenu;
    private final TextView tvMediaCount;
    private final TextView tvMediaCaption;
    private final ProgressBar circularProgressBar;
    FrameLayout readReceiptLayout;
    private final ProgressBar progress_indicator;
    LayoutInflater inflater;
    /**
     * Holder variant from the adapter; 0 and 1 are the values tested here. Inside the upload
     * branch of onBind a local int named type shadows it.
     */
    private final int type;
    MessageAdapter adapter;
    /**
     * The most recently bound message. setAvatar reads the contact from this field, and the
     * picture-viewer click handler reads the timestamp and sender from it when tapped, so it sees
     * whichever message was bound last.
     */
    Message message;


    /**
     * Resolves every child view once, so onBind only toggles visibility and content. The inflater
     * fetched from the activity is later handed to addMarkers together with readReceiptLayout.
     */
    public SentViewHolder(View itemView, ConversationActivity activity, View.OnLongClickListener openContextMenu, int type, MessageAdapter messageAdapter) {
        super(itemView, activity);

        youtube_layout = itemView.findViewById(R.id.youtube_layout);
        this.openContextMenu = openContextMenu;
        this.type = type;
        adapter = messageAdapter;
        message_box = itemView.findViewById(R.id.message_box);
        LinearLayout msgBg = itemView.findViewById(R.id.message_box_bg);
        ivProfilePicture = itemView.findViewById(R.id.message_photo);
        btnDownload = itemView.findViewById(R.id.download_button);
        ivIndicator = itemView.findViewById(R.id.security_indicator);
        linearLayoutImagesCollection = itemView.findViewById(R.id.message_image_collection);
        layoutImageHost = itemView.findViewById(R.id.message_image_host);
        tvMessageBody = itemView.findViewById(R.id.message_body);
        tvTime = itemView.findViewById(R.id.message_time);
        ivIndicatorReceived = itemView.findViewById(R.id.indicator_received);
        layoutMessageAnchorLine = itemView.findViewById(R.id.message_anchor_line);
        wait_indicator = itemView.findViewById(R.id.wait_indicator);
        progress_indicator = itemView.findViewById(R.id.progress_indicator);
        msg_indicator = itemView.findViewById(R.id.msg_indicator);
        tvMediaCaption = itemView.findViewById(R.id.media_caption);
        tvMediaCount = itemView.findViewById(R.id.media_count);
        ivPlayVideo = itemView.findViewById(R.id.media_playback);
        circularProgressBar = itemView.findViewById(R.id.all_media_progress);
        msgDeletedLayout = itemView.findViewById(R.id.msg_deleted_layout);
        readReceiptLayout = itemView.findViewById(R.id.read_receipt_layout);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBind(int position, Message item) {
        // Assigned before anything else because setAvatar reads the contact from this field rather
        // than from its arguments.
        message = item;
        // Final local copy that the anonymous callbacks created below can capture; inside onBind
        // it shadows the field.
        final Message message = item;
        final Conversation conversation = message.getConversation();

        setAvatar(message.getConversation().getAccount(), conversation);

        displayStatus(position, message);

        // Anchor line colour follows status: red for received; gray for waiting, unsent or failed;
        // green for every other status. displayTextMessage applies the same mapping again.
        if (message.getStatus() == Message.STATUS_RECEIVED) {
            layoutMessageAnchorLine.setBackgroundColor(conversationActivity.getResources().getColor(R.color.red));
        } else {
            if (message.getStatus() == Message.STATUS_WAITING ||
                    message.getStatus() == Message.STATUS_UNSEND ||
                    message.getStatus() == Message.STATUS_SEND_FAILED) {
                layoutMessageAnchorLine.setBackgroundColor(conversationActivity.getResources().getColor(R.color.gray));
            } else
                layoutMessageAnchorLine.setBackgroundColor(conversationActivity.getResources().getColor(R.color.green));
        }

        layoutMessageAnchorLine.setVisibility(View.VISIBLE);

        // True for the adapter's last row, which has no following item to compare against.
        boolean lastItem = position == adapter.getCount() - 1;

        // Rows with a successor pass the item at position + 1 so processDate can group consecutive
        // bubbles. The last row passes null with isLatestMessage true, so its time and avatar are
        // always shown.
        if(position != adapter.getCount() - 1) {
            processDate(position, tvTime, ivProfilePicture, message, adapter.getItem(position + 1), false, lastItem);
        }else {
            processDate(position, tvTime, ivProfilePicture, message, null, true, lastItem);
        }

        ivProfilePicture.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The profile opens only for holder variant 1 in a single-mode
                        // conversation; any other tap on the avatar does nothing.
                        if ((type == 1) && conversation.getMode() == Conversation.MODE_SINGLE) {
                            conversationActivity.openProfileActivity(conversation);
                        }
                    }
                }
        );


        // Negative message types mark deleted messages. -99 gets the plain notice, and -98, -96
        // and -97 each put a different symbol before the same sentence. Any other negative type
        // shows an empty notice.
        if(message.getType() < 0) {
            String text = "";
            if(message.getType() == -99) {
                text = "Message has been deleted.";
            }else if(message.getType() == -98)
                text = "\uD83D\uDCF7 Message has been deleted.";
            else if(message.getType() == -96)
                text = "\uD83D\uDD0A Message has been deleted.";
            else if(message.getType() == -97)
                text = "\uD83C\uDFA5 Message has been deleted.";

            TextView txtMsgDeleted = msgDeletedLayout.findViewById(R.id.txt_msg_deleted);
            txtMsgDeleted.setText(text);
            msgDeletedLayout.setVisibility(View.VISIBLE);
            tvMessageBody.setVisibility(View.GONE);
            layoutMessageAnchorLine.setVisibility(View.VISIBLE);
            layoutImageHost.setVisibility(View.GONE);
            youtube_layout.setVisibility(View.GONE);
            readReceiptLayout.setVisibility(View.GONE);
            // The early return skips addMarkers and all media handling. Tiles a recycled holder
            // already held stay in the collection, hidden only because layoutImageHost is GONE.
            return;
        }

        // Read-receipt markers are added only for messages that are not deleted.
        addMarkers(inflater, message, conversation, readReceiptLayout);

        List<String> foundUrls = new ArrayList<>();

        // URLs are looked for only while no metadata is cached on the message; once metadata is
        // stored, the body is not scanned again.
        if(message.urlMetaData == null) {
            foundUrls = MetadataParser.extractUrls(message.getMergedBody());
        }

        // Only the first URL is previewed; a body with two links fetches metadata for the first.
        // The card stays hidden until the callback stores a result.
        if (foundUrls.size() > 0 && message.urlMetaData == null) {
            youtube_layout.setVisibility(View.GONE);
            final String url = foundUrls.get(0);
            // The callback ignores null metadata. It stores the result only when the returned id
            // equals the remote id of the message the request was made for, persists it through
            // updateMetadata, and calls notifyDataSetChanged so the next bind takes the
            // cached-metadata branch.
            MetadataParser.fetchMetadata(message.getRemoteMsgId(), url, new MetadataParser.MetadataCallback() {
                @Override
                public void onFetched(String messageId, JSONObject metadata) {
                    if(metadata != null) {
                        Logger.d("onfetchedResult", metadata.toString());
                        if (message.getRemoteMsgId().equals(messageId)) {
                            message.setUrlMetaData(metadata);
                            activity.xmppConnectionService.databaseBackend.updateMetadata(message);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        } else if(message.urlMetaData != null) {
            // getString throws if the "url" or "description" key is missing; the outer catch then
            // hides the whole card.
            try {
                youtube_layout.setVisibility(View.VISIBLE);

                ImageView youtubeThumbImageView = youtube_layout.findViewById(R.id.img_youtube_thumb);
                TextView txtYoutubeTitle = youtube_layout.findViewById(R.id.txt_youtube_title);
                TextView txtYoutubeUrl = youtube_layout.findViewById(R.id.txt_youtube_url);
                TextView watchYoutube = youtube_layout.findViewById(R.id.watch_youtube);

                // Reset first because the holder may have shown a watch button or thumbnail for an
                // earlier message.
                watchYoutube.setVisibility(View.GONE);
                youtubeThumbImageView.setVisibility(View.GONE);
                txtYoutubeUrl.setVisibility(View.VISIBLE);

                JSONObject data = message.urlMetaData;
                final String urlString = data.getString("url");
                final String metadata = data.getString("description");

                try {
                    URL url = new URL(urlString);
                    String baseurl = url.getHost();
                    String protocol = url.getProtocol();

                    txtYoutubeUrl.setText(protocol + "://" + baseurl);
                } catch (Exception e) {
                    e.printStackTrace();
                    txtYoutubeUrl.setText(urlString);
                }

                txtYoutubeTitle.setText(metadata);

                watchYoutube.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.sendVideoInvite(true, true, urlString);
                    }
                });

                // The watch button appears only when MetadataParser accepts the URL as a YouTube
                // link and can extract a video id from it.
                if (MetadataParser.isYoutubeUrl(urlString) && MetadataParser.getYoutubeVideoId(urlString) != null) {
                    watchYoutube.setVisibility(View.VISIBLE);
                }

                // Tapping the card hands the full URL to an ACTION_VIEW intent. A failure such as
                // a missing handler app or an unparsable URI is caught and shown as a toast.
                youtube_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent iwebview = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                            activity.startActivity(iwebview);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "Something went wrong.", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

                // A thumbnail is loaded only when the "image" key exists and is non-empty. Glide
                // uses the empty drawable as both placeholder and error image, and thumbnail(0.5f)
                // first shows a half-size load.
                if (data.has("image") && !data.getString("image").isEmpty()) {
                    youtubeThumbImageView.setVisibility(View.VISIBLE);
                    String thumbUrl = data.getString("image");
                    RequestBuilder<Drawable> thumbnailRequest = Glide
                            .with(activity)
                            .load(thumbUrl)
                            .placeholder(R.drawable.empty)
                            .error(R.drawable.empty);
                    thumbnailRequest.thumbnail(0.5f).into(youtubeThumbImageView);
                } else {
                    youtubeThumbImageView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                youtube_layout.setVisibility(View.GONE);
            }
        } else {
            youtube_layout.setVisibility(View.GONE);
        }


        Logger.d("SentViewHolderType", "type  = " + message.getType() + " = " + message.getMergedBody());

        // When the body is nothing but a URL and metadata exists, the preview card stands in for
        // the text, so the body and media host are hidden.
        if(message.urlMetaData != null && isUrlOnly(message.getMergedBody())){
            msgDeletedLayout.setVisibility(View.GONE);
            tvMessageBody.setVisibility(View.GONE);
            layoutMessageAnchorLine.setVisibility(View.VISIBLE);
            layoutImageHost.setVisibility(View.GONE);
        }else {
            msgDeletedLayout.setVisibility(View.GONE);
            // For media types 5, 6 and 7, a collection tagged with anything other than this
            // message's uuid (for example, after recycling) is emptied and its downloading flag
            // reset, so tiles from another message are not reused.
            if ((message.getType() == 5 || message.getType() == 7 || message.getType() == 6)) {
                if (linearLayoutImagesCollection.getTag() == null || !linearLayoutImagesCollection.getTag().equals(message.getUuid())) {
                    linearLayoutImagesCollection.removeAllViewsInLayout();
                    linearLayoutImagesCollection.setTag(R.id.file_downloading, "false");
                }
    
                // A media message with no downloadable and no tiles gets a fresh
                // sharedFileHandler. That way it reaches the download branch below, which requires
                // a downloadable, instead of the fallback that only logs.
                if (message.getDownloadable() == null && linearLayoutImagesCollection.getChildCount() == 0) {
    
                    message.setDownloadable(new sharedFileHandler());
                }
            }
    
            // Read after the possible assignment above, so media messages see the new handler.
            final Downloadable downloadable = message.getDownloadable();

            // Outgoing media: types TYPE_UPLOAD and 9 build tiles from local paths and start or
            // resume an upload.
            if (message.getType() == StarsConnect.TYPE_UPLOAD || message.getType() == 9) {
                Object isUploading = linearLayoutImagesCollection.getTag(R.id.file_uploading);
                layoutImageHost.setVisibility(View.VISIBLE);
                layoutMessageAnchorLine.setVisibility(View.VISIBLE);
                tvMessageBody.setVisibility(View.GONE);

                Logger.d("SentViewHolder", "isUploading = " + isUploading);

                // Tiles are rebuilt when no upload is flagged and the collection is not already
                // tagged with this uuid. They are also rebuilt whenever the send has failed, which
                // sends the message through uploadMediasOfMessage again. Otherwise the existing
                // tiles and their progress bars are left untouched.
                if (((isUploading == null || isUploading.equals("false")) &&
                        (linearLayoutImagesCollection.getTag() == null || !linearLayoutImagesCollection.getTag().equals(message.getUuid())))
                        || message.getStatus() == Message.STATUS_SEND_FAILED) {

                    linearLayoutImagesCollection.setTag(message.getUuid());
                    linearLayoutImagesCollection.removeAllViewsInLayout();

                    circularProgressBar.setVisibility(View.GONE);
                    tvMediaCount.setVisibility(View.GONE);

                    Logger.d("SentViewHolder", "getRelativeFilePath = " + message.getRelativeFilePath());

                    // Local paths are joined by three pipes; "a|||b" gives two paths and a count
                    // of 2, while "a||||||b" gives "a", an empty entry and "b".
                    String[] paths = message.getRelativeFilePath().split("\\|{3}");

                    if (paths.length >= 0) {

                        if (paths.length > 1) {
                            tvMediaCount.setText("" + paths.length);
                        } else {
                            tvMediaCount.setVisibility(View.GONE);
                        }

                        // The caption is the second colon-separated field of the body, so
                        // "x:hello" gives "hello". A caption that contains ':' keeps only its text
                        // before the first colon. An uploaded message's body ("image_send_request
                        // id:a|||b title:hello") is read from its "title:" on.
                        String[] body = message.getBody().replaceFirst("^\\w+_send_request id:\\S* ", "").split("[:]{1}");

                        String caption;
                        if (body.length >= 2 && body[1] != "") {
                            caption = body[1];
                            tvMediaCaption.setText(caption);
                            tvMediaCaption.setVisibility(View.VISIBLE);
                        } else {
                            caption = null;
                            tvMediaCaption.setVisibility(View.GONE);
                        }

                        // Declared outside the loop, so after it they hold the values from the
                        // last non-empty path, and the whole batch is uploaded with them. A mime
                        // that matches no branch leaves type at the previous path's value, or 0.
                        String mime_type = null;
                        int type = 0;

                        for (int i = 0; i < paths.length; i++) {
                            Uri d = null;

                            // Each path gets its own inflated tile holding an image view and a
                            // progress bar.
                            View fileItem = conversationActivity.getLayoutInflater().inflate(R.layout.mediaupload, null, false);
                            final ImageView imageView = fileItem.findViewById(R.id.ivUploadItem);
                            final ProgressBar progressBar = fileItem.findViewById(R.id.progressBarUploadItem);
                            // The plain tag starts as the disk-cache hash of the thumbnail name
                            // plus ".0". showContent can overwrite it for video and audio, and
                            // setClickEventForImageView later replaces it with the collection's
                            // tag.
                            final String res_id = ImageCache.hashKeyForDisk(MediaFileUtils.getThumbnailName(null, Uri.parse(paths[i]), conversationActivity) + ".0");
                            imageView.setTag(res_id);

                            imageView.setPadding(3, 3, 3, 3);

                            String res = paths[i];

                            if (res.length() > 0) {
                                Logger.d("resourceCheck", " res_id " + res);

                                // Strings containing "content:/" or "external" are treated as
                                // URIs: their mime comes from the ContentResolver, with image/jpg
                                // when it reports none, and d keeps the parsed URI. Other strings
                                // are file paths; sharedFileHandler supplies their mime and d
                                // stays null.
                                if (res.contains("content:/") || res.contains("external")) {
                                    d = Uri.parse(res);
                                    mime_type = conversationActivity.getContentResolver().getType(d);
                                    if (mime_type == null) {
                                        mime_type = "image/jpg";
                                    }
                                } else {
                                    mime_type = sharedFileHandler.getMimeType(res);
                                }

                                Logger.d("resourceCheck", " mime_type " + mime_type);

                                File f = new File(res);

                                // The tile's progress bar is kept in the activity-wide map keyed
                                // by path, so it outlives this bind; a later bind with the same
                                // path replaces the entry.
                                conversationActivity.ongoingMessageMediaUploadProgressBarsHashMap.put(res, progressBar);

                                // Maps the mime family to the media type that showContent
                                // understands: image to 5, video to 6, audio to 7. Video and audio
                                // hide the count, audio also hides the caption, and its mime is
                                // normalised to audio/m4a.
                                if (mime_type != null) {
                                    if (mime_type.contains("image/")) {
                                        type = 5;
                                    } else if (mime_type.contains("video/")) {
                                        tvMediaCount.setVisibility(View.GONE);
                                        type = 6;
                                    } else if (mime_type.contains("audio/")) {
                                        tvMediaCount.setVisibility(View.GONE);
                                        tvMediaCaption.setVisibility(View.GONE);
                                        mime_type = "audio/m4a";
                                        type = 7;
                                    }
                                }

                                imageView.setTag(R.id.res_tag, res);

                                imageView.setVisibility(View.VISIBLE);

                                linearLayoutImagesCollection.addView(fileItem);

                                // Draws the tile immediately from the local file or URI; no
                                // network access is needed for an outgoing file.
                                showContent(type, f, progressBar, imageView, d, conversationActivity);

                            } else {
                                // Reached for empty segments between separators, such as the
                                // middle of "a||||||b"; no tile is added for them.
                                Logger.d("SentViewHolder", "Line 390");
                            }
                        }

                        // The uploading flag is set unless the message is still waiting, so a
                        // waiting message can be rebuilt on a later bind. The flag goes back to
                        // "false" when the upload callback reports complete.
                        if (message.getStatus() != Message.STATUS_WAITING) {
                            linearLayoutImagesCollection.setTag(R.id.file_uploading, "true");
                        }

                        Logger.d("SentViewHolder", "Line 392");

                        XmppActivity activity = conversationActivity;

                        // With a service available, the batch goes to uploadMediasOfMessage along
                        // with the caption, the last derived type and mime, the disk-cache
                        // directory and the activity's shared status maps. Without one, the tiles
                        // are only made clickable.
                        if (activity.xmppConnectionService != null) {
                            activity.xmppConnectionService.uploadMediasOfMessage(
                                    activity.ongoingMessageMediaUploadStatusGSON,
                                    activity.imageCacheParams.diskCacheDir.getPath(),
                                    conversation.getAccount(),
                                    caption,
                                    type,
                                    mime_type,
                                    conversationActivity.ongoingMessageMediaUploadStatusHashMap,
                                    paths,
                                    message,
                                    new UploadCallBack() {
                                        @Override
                                        public void complete(String res, String fileUrl) {
                                            // Clears the uploading flag. The tiles are still kept
                                            // on later binds while the collection stays tagged
                                            // with this message's uuid.
                                            linearLayoutImagesCollection.setTag(R.id.file_uploading, "false");
                                        }

                                        @Override
                                        public void error() {
                                            Logger.d("Stars Log", "in UploadCallBack error");
                                        }
                                    });

                        } else {
                            // The position replaces the uuid tag. setClickEventForImageView copies
                            // it to each child, and the click handler parses it back as the
                            // clicked row. A later bind then sees a tag mismatch and rebuilds the
                            // tiles.
                            linearLayoutImagesCollection.setTag(position);
                            setClickEventForImageView(linearLayoutImagesCollection,
                                    caption,
                                    MediaFileUtils.getThumbFileNames(conversationActivity, paths),
                                    message.getBody());
                        }

                    }

                }

            } else if (message.getType() != 5 && message.getType() != 6 && message.getType() != 7) {
                // Non-media types with a downloadable that is not uploading show a download button
                // for an offer, a size-check button for a size check, or an italic preview for any
                // other status.
                if (downloadable != null
                        && downloadable.getStatus() != Downloadable.STATUS_UPLOADING) {
                    if (downloadable.getStatus() == Downloadable.STATUS_OFFER) {
                        displayDownloadableMessage(message, conversationActivity.getString(R.string.download_x_file, UIHelper.getFileDescriptionString(conversationActivity, message)));
                    } else if (downloadable.getStatus() == Downloadable.STATUS_OFFER_CHECK_FILESIZE) {
                        displayDownloadableMessage(message, conversationActivity.getString(R.string.check_image_filesize));
                    } else {
                        displayInfoMessage(UIHelper.getMessagePreview(conversationActivity, message).first);
                    }
                } else {
                    // Without a downloadable, or while uploading, the body depends on type and
                    // encryption. Unencrypted types 1 and 2 go to image display (type 2 only with
                    // a positive width, otherwise an open-file button). Encryption 1 shows a
                    // notice, encryption 4 a decryption failure, geo URIs a location button, and
                    // everything else text.
                    if (message.getType() == 1
                            && message.getEncryption() != 1
                            && message.getEncryption() != 4) {
                        displayImageMessage(message);
                    } else if (message.getType() == 2
                            && message.getEncryption() != 1
                            && message.getEncryption() != 4) {

                        if (message.getImageParams().width > 0) {
                            displayImageMessage(message);
                        } else {
                            displayOpenableMessage(message);
                        }
                    } else if (message.getEncryption() == 1) {
                        // With the key app present only a notice is shown; otherwise the notice
                        // asks to install it and tapping the bubble opens the install dialog.
                        if (conversationActivity.hasPgp()) {
                            displayInfoMessage(conversationActivity.getString(R.string.encrypted_message));
                        } else {
                            displayInfoMessage(conversationActivity.getString(R.string.install_openkeychain));
                            if (message_box != null) {
                                message_box.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        conversationActivity.showInstallPgpDialog();
                                    }
                                });
                            }
                        }

                    } else if (message.getEncryption() == 4) {
                        displayDecryptionFailed();
                    } else if (GeoHelper.isGeoUri(message.getBody())) {
                        displayLocationMessage(message);
                    } else {
                        displayTextMessage(message);
                    }
                }
            } else {
                // Incoming media types 5, 6 and 7: no download button or text body, only the media
                // host with tiles.
                layoutMessageAnchorLine.setVisibility(View.VISIBLE);
                if (btnDownload != null) btnDownload.setVisibility(View.GONE);
                tvMessageBody.setVisibility(View.GONE);
                layoutImageHost.setVisibility(View.VISIBLE);

                if (downloadable != null) {
                    Object isDownloading = linearLayoutImagesCollection.getTag(R.id.file_downloading);
                    // Tiles are built once per download, only when no download is flagged and the
                    // collection is empty. A rebind while tiles exist leaves them and their live
                    // progress bars as they are.
                    if ((isDownloading == null || isDownloading.equals("false")) && linearLayoutImagesCollection.getChildCount() == 0) {
                        linearLayoutImagesCollection.setTag(R.id.file_downloading, "true");
                        linearLayoutImagesCollection.setTag(message.getUuid());

                        String relativeFilePath = message.getRelativeFilePath();
                        if (relativeFilePath != null) {
                            try {
                                // For received media, relativeFilePath holds a JSON map from
                                // resource id to local path, written by the download callback
                                // below. A null or malformed value becomes an empty map, so every
                                // resource is downloaded.
                                message.resourcePaths = conversationActivity.ongoingMessageMediaUploadStatusGSON.fromJson(relativeFilePath, HashMap.class);
                            } catch (JsonSyntaxException e) {
                                message.resourcePaths = new HashMap<>();
                            }
                        } else {
                            message.resourcePaths = new HashMap<>();
                        }

                        // body format: "<x>:<y>:<ids separated by |||>:<z>:<caption>"
                        String[] bodyParts = message.getBody().split("[ :]+", 5);
                        if (bodyParts.length >= 3) {
                            String[] resIds = bodyParts[2].split("\\|{3}");

                            final String caption;
                            // Audio (type 7) shows neither caption nor count; other types show the
                            // count only when there is more than one id.
                            if (message.getType() != 7) {
                                if (bodyParts.length >= 5) {
                                    caption = bodyParts[4];
                                } else {
                                    caption = null;
                                }

                                if (resIds.length > 1) {
                                    tvMediaCount.setText("" + resIds.length);
                                    tvMediaCount.setVisibility(View.VISIBLE);
                                } else {
                                    tvMediaCount.setVisibility(View.GONE);
                                }

                                if (TextUtils.isEmpty(caption)) {
                                    tvMediaCaption.setVisibility(View.GONE);
                                } else {
                                    tvMediaCaption.setText(caption);
                                    tvMediaCaption.setVisibility(View.VISIBLE);
                                }
                            } else {
                                tvMediaCaption.setVisibility(View.GONE);
                                tvMediaCount.setVisibility(View.GONE);
                                caption = null;
                            }

                            if (resIds.length >= 0) {
                                // counts the resources still to be shown before the click handlers are set
                                final HashMap<String, Integer> remaining = new HashMap<>();
                                // The counter lives in a map so the anonymous download callbacks
                                // can decrement it. With three ids already on disk it goes 3, 2,
                                // 1, 0, and the handlers are attached on reaching 0.
                                remaining.put("resources", resIds.length);

                                for (int i = 0; i < resIds.length; i++) {
                                    Logger.e("MessageAdapter->Images", resIds[i]);

                                    View fileItem = conversationActivity.getLayoutInflater().inflate(R.layout.mediadownload, null, false);
                                    final ImageView imageView = fileItem.findViewById(R.id.ivDownloadItem);
                                    final ProgressBar progressBar = fileItem.findViewById(R.id.progressBarDownloadItem);

                                    // The first tile gets one more pixel of left padding than the
                                    // ones after it.
                                    if (i == 0) {
                                        imageView.setPadding(3, 3, 3, 3);
                                    } else {
                                        imageView.setPadding(2, 3, 3, 3);
                                    }

                                    final String res_id = resIds[i];

                                    String localPath;
                                    try {
                                        // Gson may deliver non-string values; anything that is not
                                        // a String counts as no local path, which leads to a
                                        // download.
                                        if (message.resourcePaths.get(res_id) instanceof String) {
                                            localPath = (String) message.resourcePaths.get(res_id);
                                        } else {
                                            localPath = null;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        localPath = null;
                                    }

                                    boolean available = false;
                                    File f;
                                    Uri d;
                                    // A content URI counts as available without being checked. A
                                    // plain path counts only if the file exists, and a missing or
                                    // null path starts a download.
                                    if (localPath != null && localPath.contains("content:/")) {
                                        d = Uri.parse(localPath);
                                        available = true;
                                        f = new File(localPath);
                                    } else {
                                        if (localPath != null) {
                                            f = new File(localPath);
                                            if (f.exists()) {
                                                available = true;
                                            }
                                        } else {
                                            f = null;
                                        }
                                        d = null;
                                    }

                                    // Local resources are shown at once and counted off. available
                                    // implies a non-null path, so f is set here and the catch only
                                    // logs.
                                    if (available) {
                                        try {
                                            progressBar.setVisibility(View.GONE);
                                            imageView.setVisibility(View.VISIBLE);
                                            Logger.d("Stars Log", "ImageCollection Setting tag booo 2 locally downloaded ".concat(f.getName()));
                                            // The plain tag becomes the file name and the keyed
                                            // res_tag the resource id; setClickEventForImageView
                                            // overwrites the plain tag later.
                                            imageView.setTag(f.getName());
                                            imageView.setTag(R.id.res_tag, res_id);
                                            linearLayoutImagesCollection.addView(fileItem);
                                            showContent(message.getType(), f, progressBar, imageView, d, conversationActivity);
                                        } catch (Exception e) {
                                            Logger.d("Stars Log", "file not found ".concat(f.getAbsolutePath()));
                                        }

                                        int left = remaining.get("resources") - 1;
                                        remaining.put("resources", left);
                                        // When the last resource is accounted for, image messages
                                        // get their full-screen click handlers from the stored
                                        // paths. The downloading flag is cleared for every media
                                        // type.
                                        if (left == 0) {
                                            if (message.getType() == 5) {
                                                Logger.d("Stars Log", "ImageCollection Came here boo 2 downloaded".concat(message.getRelativeFilePath()));
                                                linearLayoutImagesCollection.setTag(position);
                                                setClickEventForImageView(linearLayoutImagesCollection,
                                                        caption,
                                                        parseResourceList(message.getRelativeFilePath()),
                                                        message.getBody());
                                            }
                                            linearLayoutImagesCollection.setTag(R.id.file_downloading, "false");
                                        }
                                    } else {
                                        // Tiles still to be downloaded get a placeholder, a
                                        // progress of 1 and the resource id as tag until the
                                        // callback draws them.
                                        progressBar.setProgress(1);
                                        imageView.setVisibility(View.VISIBLE);
                                        imageView.setTag(res_id);
                                        imageView.setTag(R.id.res_tag, res_id);
                                        linearLayoutImagesCollection.addView(fileItem);
                                        Logger.d("Stars Log", "ImageCollection Came here booo 3 Downloading resource id ".concat(res_id));

                                        // Without the required permissions the user is told to
                                        // grant them and no download starts for this tile.
                                        if (!StarsConnect.checkAppPermissions(conversationActivity)) {
                                            Toast.makeText(conversationActivity, R.string.grant_permission, Toast.LENGTH_LONG).show();
                                        } else {
                                            StarsConnect service = conversationActivity.xmppConnectionService;
                                            if (service != null) {
                                                // Each callback is built with its own id, progress
                                                // bar and image view, and updates only that tile
                                                // through the downloadCallBack fields.
                                                service.downloadMedia(message, conversation.getAccount(), res_id,
                                                        new DownloadCallBack(res_id, progressBar, imageView) {
                                                            @Override
                                                            public void onDownloadProgressUpdated(Long progress) {
                                                                downloadCallBackProgressBar.setProgress(progress.intValue());
                                                                downloadCallBackProgressBar.refreshDrawableState();
                                                                Logger.d("Stars Log", progress.toString());
                                                            }

                                                            @Override
                                                            public void onDownloadCompleted(File file) {
                                                                try {
                                                                    showContent(message.getType(), file,
                                                                            downloadCallBackProgressBar, downloadCallBackImageView,
                                                                            null, conversationActivity);
                                                                    downloadCallBackImageView.setVisibility(View.VISIBLE);
                                                                } catch (Exception e) {
                                                                    Logger.d("Stars Log", "error in DownloadCallBack onComplete ---" + e.getMessage());
                                                                }
                                                                downloadCallBackProgressBar.setVisibility(View.GONE);

                                                                // Completions for several ids of one message share
                                                                // its resourcePaths map and the counter, so they
                                                                // synchronise on the message. Each adds id to
                                                                // absolute path, rewrites relativeFilePath as JSON
                                                                // and saves the message, so a later bind finds the
                                                                // file locally.
                                                                synchronized (message) {
                                                                    if (message.resourcePaths == null) {
                                                                        message.resourcePaths = new HashMap<>();
                                                                    }
                                                                    message.resourcePaths.put(downloadCallBackResourceId, file.getAbsolutePath());
                                                                    message.setRelativeFilePath(conversationActivity.ongoingMessageMediaUploadStatusGSON.toJson(message.resourcePaths));
                                                                    conversationActivity.xmppConnectionService.databaseBackend.updateMessage(message);
                                                                    Logger.d("Stars Log", "in DownloadCallBack onComplete --- completed");

                                                                    int left = remaining.get("resources") - 1;
                                                                    remaining.put("resources", left);
                                                                    if (left == 0) {
                                                                        if (message.getType() == 5) {
                                                                            Logger.d("Stars Log", "ImageCollection Came here boo 3 Downloading".concat(message.getRelativeFilePath()));
                                                                            linearLayoutImagesCollection.setTag(position);
                                                                            setClickEventForImageView(linearLayoutImagesCollection,
                                                                                    caption,
                                                                                    parseResourceList(message.getRelativeFilePath()),
                                                                                    message.getBody());
                                                                        }
                                                                        linearLayoutImagesCollection.setTag(R.id.file_downloading, "false");
                                                                    }
                                                                }

                                                                // Asks the media scanner to index the new file so
                                                                // gallery apps can see it.
                                                                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                                                scanIntent.setData(Uri.fromFile(file));
                                                                conversationActivity.getApplicationContext().sendBroadcast(scanIntent);
                                                            }

                                                            @Override
                                                            public void onDownloadErrorOccurred() {
                                                                Logger.e("Stars Log", "in DownloadCallBack Error downloading resource res_id=" + downloadCallBackResourceId);
                                                            }
                                                        });
                                            }

                                            // Until a download completes, audio tiles show the
                                            // audio icon at wrap-content size and others show the
                                            // empty drawable.
                                            if (message.getType() == 7) {
                                                imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                imageView.setImageResource(R.drawable.ic_action_audio);
                                            } else {
                                                imageView.setImageResource(R.drawable.empty);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Media messages with no downloadable only reveal the media host, showing
                    // whatever tiles it already holds.
                    Logger.d("Stars Log", "downloadable is null, its a match bubble with pre-loaded content, this is rare");
                    layoutImageHost.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Patterns.WEB_URL must match the whole body, so text around a link makes this false. A null
     * body throws inside matcher and is reported as false.
     */
    private boolean isUrlOnly(String input) {
        try {
            return Patterns.WEB_URL.matcher(input).matches();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Variant 0 draws the account's avatar and variant 1 the contact's, both at getPixel(48). In a
     * multi-mode conversation without a contact the avatar comes from the display name; in single
     * mode without a contact the view is left unchanged.
     */
    private void setAvatar(Account account, Conversation conversation) {
        if (type == 0) {
            Bitmap bitmap = conversationActivity.avatarService().get(account, conversationActivity.getPixel(48));
            ivProfilePicture.setImageBitmap(bitmap);
        } else if (type == 1) {
            Contact contact = message.getContact();
            if (contact != null) {
                final Bitmap bm = conversationActivity.avatarService().get(contact, conversationActivity.getPixel(48));
                ivProfilePicture.setImageBitmap(bm);
            } else {
                if (conversation.getMode() == Conversation.MODE_MULTI) {
                    ivProfilePicture.setImageBitmap(conversationActivity.avatarService().get(UIHelper.getMessageDisplayName(message), conversationActivity.getPixel(48)));
                }
            }
        }
    }

    /**
     * Fills tvTime and the tick and wait indicators from the message status. Later statements
     * override earlier ones, so the final text and visibility come from the last block that
     * applies.
     */
    private void displayStatus(int position, Message message) {

        // The sender name is shown only in group chats for messages at or below STATUS_RECEIVED.
        int sender_name_visibility = (message.getConversation().getMode() == Conversation.MODE_MULTI && message.getMergedStatus() <= Message.STATUS_RECEIVED) ? View.VISIBLE : View.GONE;

        long file_size = 0;
        String file_size_readable = null;

        boolean warning = false;

        // Sizes above 1.5 MiB are shown in whole MiB and smaller positive sizes in whole KiB, both
        // by integer division: 2,000,000 bytes shows "1 MiB" and 500,000 shows "488 KiB". A size
        // of 0 leaves the text null.
        if (message.getType() == 1 || message.getType() == 2 || message.getDownloadable() != null) {
            file_size = message.getImageParams().size;
            if ((file_size > (1024 * 1024 * 1.5))) {
                file_size_readable = file_size / (1024 * 1024) + " MiB";
            } else if (file_size > 0) file_size_readable = file_size / 1024 + " KiB";
            // A failed downloadable turns on warning colouring and, in one case below, adds the
            // time to the sender text.
            warning = (message.getDownloadable() != null
                    && message.getDownloadable().getStatus() == Downloadable.STATUS_FAILED);
        }

        String senderName = null;

        // Sets the tick and wait icons per merged status; the blocks after the switch can hide
        // them again.
        switch (message.getMergedStatus()) {
            case Message.STATUS_RECEIVED:
                if (wait_indicator != null) {
                    wait_indicator.setVisibility(View.GONE);
                }
                if (msg_indicator != null) {
                    msg_indicator.setImageResource(R.drawable.ic_blue_double_tick);
                    msg_indicator.setVisibility(View.VISIBLE);
                }
                break;
            case Message.STATUS_UNSEND:
                Logger.e("MessageAdapter1", "Message.STATUS.UNSEND");
                if (wait_indicator != null) {
                    wait_indicator.setImageResource(R.drawable.ic_access_time);
                    wait_indicator.setVisibility(View.VISIBLE);
                }

                break;
            case Message.STATUS_SEND_FAILED:
                Logger.e("MessageAdapter1", "Message.STATUS.SEND_FAILED");
                if (ivIndicatorReceived != null) {
                    tvTime.setText("Pending");
                    wait_indicator.setImageResource(R.drawable.ic_exclamation_mark);
                    wait_indicator.setVisibility(View.VISIBLE);
                }
                break;
            case Message.STATUS_WAITING:
                if (wait_indicator != null) {
                    wait_indicator.setImageResource(R.drawable.ic_access_time);
                    wait_indicator.setVisibility(View.VISIBLE);
                }
                break;
            case 6:
                break;
            // Delivered and displayed messages hide both the tick and the time line.
            case Message.STATUS_SEND_RECEIVED:
            case Message.STATUS_SEND_DISPLAYED:
                if (msg_indicator != null) {
                    msg_indicator.setImageResource(R.drawable.ic_blue_double_tick);
                    msg_indicator.setVisibility(View.GONE);
                    tvTime.setVisibility(View.GONE);
                }
                break;
            default:
                if (sender_name_visibility == View.VISIBLE) {
                    senderName = UIHelper.getMessageDisplayName(message);
                    Logger.e("SenderName", senderName);
                }
                break;
        }

        // Recomputed after the switch, so a visible sender name is set whatever the status.
        if (sender_name_visibility == View.VISIBLE) {
            senderName = UIHelper.getMessageDisplayName(message);
        }

        // Unsent messages hide the wait and progress indicators. Statuses other than waiting and
        // failed hide the tick and time, undoing the received case's visible tick.
        if (message.getStatus() == Message.STATUS_UNSEND) {
            if (wait_indicator != null)
                wait_indicator.setVisibility(View.GONE);
            if (progress_indicator != null)
                progress_indicator.setVisibility(View.GONE);

        } else if (message.getStatus() != Message.STATUS_WAITING && message.getStatus() != Message.STATUS_SEND_FAILED) {
            if (ivIndicatorReceived != null)
                wait_indicator.setVisibility(View.GONE);
            if (msg_indicator != null) {

                msg_indicator.setImageResource(R.drawable.ic_blue_double_tick);
                msg_indicator.setVisibility(View.GONE);
                tvTime.setVisibility(View.GONE);

            }
        }

        if (warning) {
            tvTime.setTextColor(conversationActivity.getWarningTextColor());
        } else {
            tvTime.setTextColor(conversationActivity.getLightGray());
        }

        if (message.getStatus() == Message.STATUS_SEND_FAILED) {
            tvTime.setText("Pending");
            if (msg_indicator != null)
                msg_indicator.setVisibility(View.GONE);
        }

        // The security indicator appears for any encryption value other than 0.
        if (message.getEncryption() == 0) {
            ivIndicator.setVisibility(View.GONE);
        } else {
            ivIndicator.setVisibility(View.VISIBLE);
        }

        // Last word on the text: waiting shows "Pending", and failed shows "Unable to send",
        // replacing the "Pending" set earlier. Any other status composes the text from size,
        // sender and time.
        if (message.getStatus() == Message.STATUS_WAITING) {
            tvTime.setText("Pending");
            tvTime.setTextColor(conversationActivity.getLightGray());

            msg_indicator.setVisibility(View.GONE);

        } else if (message.getStatus() == Message.STATUS_SEND_FAILED) {

            tvTime.setText("Unable to send");
            tvTime.setTextColor(conversationActivity.getWarningTextColor());

            msg_indicator.setVisibility(View.GONE);

        } else {
            tvTime.setTextColor(conversationActivity.getLightGray());
            String time = UIHelper.readableTimeDifferenceFull(conversationActivity, message.getMergedTimeSent());

            // Above STATUS_RECEIVED the size or sender comes first; at or below it the time comes
            // first. With size "3 MiB" and no sender, the first gives "3 MiB · <time>" and the
            // second "<time> · 3 MiB".
            if (message.getStatus() > Message.STATUS_RECEIVED) {
                if (file_size_readable != null && senderName != null) {
                    tvTime.setText(file_size_readable + " · " + senderName);
                } else if (file_size_readable == null && senderName != null) {
                    if (warning) {
                        tvTime.setText(senderName + " · " + time);
                    } else {
                        tvTime.setText(senderName);
                    }
                } else if (file_size_readable != null && senderName == null) {
                    tvTime.setText(file_size_readable + " · " + time);
                } else {
                    tvTime.setText(time);
                }
            } else {
                if (file_size_readable != null && senderName != null) {
                    tvTime.setText(file_size_readable + " · " + senderName);
                } else if (file_size_readable == null && senderName != null) {
                    tvTime.setText(time + " · " + senderName);
                } else if (file_size_readable != null && senderName == null) {
                    tvTime.setText(time + " · " + file_size_readable);
                } else {
                    tvTime.setText(time);
                }

            }
        }
    }

    /**
     * Decides whether this row shows its time line and avatar. Each row is compared with the row
     * after it, so only the later bubble of a close pair from the same sender keeps them.
     */
    private void processDate( int position, TextView tv, ImageView profile, Message item, Message next, boolean isLatestMessage, boolean lastItem) {
        long timeSent = item.getTimeSent();
        long timeNext = 0;

        // Messages received in a group carry the sender's display name before the time, as "<name>
        // · <time>".
        boolean receivedInGroup = (item.getConversation().getMode() == Conversation.MODE_MULTI && item.getMergedStatus() <= Message.STATUS_RECEIVED);

        String time = UIHelper.readableTimeDifferenceFull(conversationActivity, timeSent);
        if (receivedInGroup) {
            time = UIHelper.getMessageDisplayName(item) + " · " + time;
        }

        // The newest row always shows its time and avatar; if setting them throws, both are hidden
        // instead.
        if (isLatestMessage) {
            try {
                tv.setText(time);
                tv.setIncludeFontPadding(false);
                tv.setVisibility(View.VISIBLE);
                profile.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                tv.setVisibility(View.GONE);
                profile.setVisibility(View.INVISIBLE);
            }
        } else {
            // The gap uses getTimeSent for this item and getMergedTimeSent1 for the next; up to
            // 120,000 ms counts as close. A next message 90 s later qualifies, one 3 minutes later
            // does not.
            timeNext = next.getMergedTimeSent1();

            final boolean sameContentType = adapter.getItemViewType(position) == adapter.getItemViewType(position + 1);
            final boolean withinTime = (timeNext - timeSent) <= (2 * 60000);
            final boolean sameDisplayedSender = UIHelper.getDisplayedMucSender(item).equals(UIHelper.getDisplayedMucSender(next));

            // Only the final branch and the newest-row case write the text. The other branches
            // keep the status line written by displayStatus and change only visibility.
            if(!sameContentType) {
                //show avatar and date
                profile.setVisibility(View.VISIBLE);
                tv.setVisibility(View.VISIBLE);
            } else if(withinTime && sameDisplayedSender && item.getStatus() <= Message.STATUS_RECEIVED && next.getStatus() <= Message.STATUS_RECEIVED) {
                //hide avatar and date
                profile.setVisibility(View.INVISIBLE);
                tv.setVisibility(View.GONE);
            } else if(withinTime && sameDisplayedSender && !sameContentType) {
                //show avatar and date
                profile.setVisibility(View.VISIBLE);
                tv.setVisibility(View.VISIBLE);
            } else  if(withinTime && sameDisplayedSender && sameContentType) {
                //hide avatar and date
                profile.setVisibility(View.INVISIBLE);
                tv.setVisibility(View.GONE);
            } else {
                // show avatar, show name/sender, show date
                tv.setIncludeFontPadding(false);
                tv.setVisibility(View.VISIBLE);
                tv.setText(time);
                profile.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Turns the stored JSON map of resource id to local path into an array of its paths, in the
     * map's iteration order; {"x":"/a","y":"/b"} gives two paths. A null, empty or malformed value
     * returns null, and the click handler then does nothing.
     */
    private String[] parseResourceList(String relativeFilePath) {
        HashMap<String, String> resourcePaths = null;

        if (relativeFilePath != null) {
            try {
                resourcePaths = conversationActivity.ongoingMessageMediaUploadStatusGSON.fromJson(relativeFilePath, HashMap.class);
            } catch (JsonSyntaxException e) {
                resourcePaths = new HashMap<>();
            }
        } else {
            resourcePaths = new HashMap<>();
        }
        if (resourcePaths.size() > 0) {
            String mediaPathsToShow[] = new String[resourcePaths.size()];
            int i = 0;
            for (String img : resourcePaths.values()) {
                mediaPathsToShow[i++] = img;
            }
            return mediaPathsToShow;
        }
        return null;
    }

    /**
     * Recurses through view groups, copying each parent's tag to its children first, so every
     * ImageView under the collection carries the collection's tag (the row position). Clicks on
     * them open the full-screen viewer.
     */
    private void setClickEventForImageView(final View view, final String caption, final String[] resourcesPath, final String messageBodyText) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;

            // The tapped view supplies its resource through res_tag, and the position comes from
            // the plain tag. A tag that does not parse as a number throws, the catch swallows it,
            // and no viewer opens.
            imageView.setOnClickListener(v -> {
                if (resourcesPath != null) {
                    try {
                        String resourcePath = (String) v.getTag(R.id.res_tag);
                        String tagSelected = imageView.getTag().toString();
                        String senderName = "";
                        // Variant 0 labels the sender as the user; otherwise the display name of
                        // the last bound message is used.
                        if (type == 0) {
                            senderName = activity.getString(R.string.me_sender);
                        } else {
                            senderName = UIHelper.getMessageDisplayName(message);
                        }
                        // The clicked position is published through a static on
                        // ConversationFragment before the viewer starts.
                        ConversationFragment.item_click_pos = Integer.parseInt(tagSelected);
                        Intent iPicFull = new Intent(conversationActivity, PicFullViewActivity.class);
                        iPicFull.putExtra("IMAGE_LIST", resourcesPath);
                        iPicFull.putExtra("CAPTION", caption);
                        iPicFull.putExtra("RES_CLICKED", resourcePath);
                        iPicFull.putExtra("MSG_BODY", messageBodyText);
                        iPicFull.putExtra("timestamp", message.getTimeSent());
                        iPicFull.putExtra("sender", senderName);
                        conversationActivity.startActivity(iPicFull);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                child.setTag(view.getTag());
                setClickEventForImageView(child, caption, resourcesPath, messageBodyText);
            }
        }
    }

    /**
     * start returning false is taken as not connected, and the user is asked to try again.
     */
    public void startDownloadable(Message message) {
        Downloadable downloadable = message.getDownloadable();
        if (downloadable != null) {
            boolean result = downloadable.start();
            if (!result) {
                Toast.makeText(conversationActivity, R.string.not_connected_try_again, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A button replaces the text and media; a tap starts the download and a long press opens the
     * context menu.
     */
    private void displayDownloadableMessage(final Message message, String text) {
        layoutImageHost.setVisibility(View.GONE);
        tvMessageBody.setVisibility(View.GONE);

        btnDownload.setVisibility(View.VISIBLE);
        btnDownload.setText(text);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownloadable(message);
            }
        });
        btnDownload.setOnLongClickListener(openContextMenu);
    }

    /**
     * Opens the stored file through ACTION_VIEW with its mime type. A missing file or no resolving
     * activity produces a toast instead of starting anything.
     */
    private void openDownloadable(Message message) {
        DownloadableFile file = conversationActivity.xmppConnectionService.getFileBackend().getFile(message);
        if (!file.exists()) {
            Toast.makeText(conversationActivity, R.string.file_deleted, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(Uri.fromFile(file), file.getMimeType());
        PackageManager manager = conversationActivity.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(openIntent, 0);
        if (infos.size() > 0) {
            conversationActivity.startActivity(openIntent);
        } else {
            Toast.makeText(conversationActivity, R.string.no_application_found_to_open_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same button layout as the download case, but the tap opens the existing file.
     */
    private void displayOpenableMessage(final Message message) {
        layoutImageHost.setVisibility(View.GONE);
        tvMessageBody.setVisibility(View.GONE);
        btnDownload.setVisibility(View.VISIBLE);
        btnDownload.setText(conversationActivity.getString(R.string.open_x_file, UIHelper.getFileDescriptionString(conversationActivity, message)));
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDownloadable(message);
            }
        });
        btnDownload.setOnLongClickListener(openContextMenu);
    }

    /**
     * Info text is italic, in the secondary colour and not selectable, so it reads differently
     * from normal bodies.
     */
    private void displayInfoMessage(String text) {
        if (btnDownload != null) btnDownload.setVisibility(View.GONE);
        layoutImageHost.setVisibility(View.GONE);
        tvMessageBody.setVisibility(View.VISIBLE);
        tvMessageBody.setText(text);
        tvMessageBody.setTextColor(conversationActivity.getSecondaryTextColor());
        tvMessageBody.setTypeface(null, Typeface.ITALIC);
        tvMessageBody.setTextIsSelectable(false);
    }

    /**
     * Decryption failure uses the warning colour with a normal typeface.
     */
    private void displayDecryptionFailed() {
        if (btnDownload != null) btnDownload.setVisibility(View.GONE);
        layoutImageHost.setVisibility(View.GONE);
        tvMessageBody.setVisibility(View.VISIBLE);
        tvMessageBody.setText(conversationActivity.getString(R.string.decryption_failed));
        tvMessageBody.setTextColor(conversationActivity.getWarningTextColor());
        tvMessageBody.setTypeface(null, Typeface.NORMAL);
        tvMessageBody.setTextIsSelectable(false);
    }

    /**
     * Tries each geo intent in order and starts the first one some app can handle; if none
     * resolves, a toast is shown.
     */
    private void showLocation(Message message) {
        for (Intent intent : GeoHelper.createGeoIntentsFromMessage(message)) {
            if (intent.resolveActivity(conversationActivity.getPackageManager()) != null) {
                conversationActivity.startActivity(intent);
                return;
            }
        }
        Toast.makeText(conversationActivity, R.string.no_application_found_to_display_location, Toast.LENGTH_SHORT).show();
    }

    private void displayLocationMessage(final Message message) {
        layoutImageHost.setVisibility(View.GONE);
        tvMessageBody.setVisibility(View.GONE);
        btnDownload.setVisibility(View.VISIBLE);
        btnDownload.setText(R.string.show_location);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocation(message);
            }
        });
        btnDownload.setOnLongClickListener(openContextMenu);
    }

    /**
     * Text bodies have three forms: private messages with a marker, /me messages, and formatted
     * HTML with a custom-font tag.
     */
    private void displayTextMessage(final Message message) {
        if (btnDownload != null) btnDownload.setVisibility(View.GONE);
        layoutImageHost.setVisibility(View.GONE);
        tvMessageBody.setVisibility(View.VISIBLE);

        if (message.getBody() != null) {
            final String nick = UIHelper.getMessageDisplayName(message);
            // A leading "/me " becomes the nick, so "/me waves" shows as "<nick> waves" and the
            // first nick.length() characters get the bold-italic span.
            String body = message.getMergedBody().replaceAll("^/me ", nick + " ");
            if (message.getType() == 4) {
                // Received private messages use the plain marker; sent ones name the counterpart's
                // resource, or an empty string when there is no counterpart.
                String privateMarker;
                if (message.getStatus() <= Message.STATUS_RECEIVED) {
                    privateMarker = conversationActivity.getString(R.string.private_message);
                } else {
                    String to;
                    if (message.getCounterpart() != null) {
                        to = message.getCounterpart().getResourcepart();
                    } else {
                        to = "";
                    }
                    privateMarker = conversationActivity.getString(R.string.private_message_to,
                            to);
                }

                Spannable span = new SpannableString(privateMarker + " " + body);
                span.setSpan(new ForegroundColorSpan(conversationActivity.getSecondaryTextColor()),
                        0, privateMarker.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new StyleSpan(Typeface.BOLD),
                        0, privateMarker.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (message.hasMeCommand()) {
                    // The /me span starts after the marker and its space; with a 7-character
                    // marker it covers positions 8 to 8 + nick.length().
                    span.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), privateMarker.length() + 1, privateMarker.length() + 1 + nick.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tvMessageBody.setText(span);


            } else if (message.hasMeCommand()) {
                Spannable span = new SpannableString(body);
                span.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, nick.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvMessageBody.setText(span);

            } else {

                String html = UIHelper.getFormattedText(conversationActivity, message).toString();

                // The image getter reads each img source as a resource id, returns a level-list
                // drawable holding it at level 0, and lets LoadImage swap in the decoded bitmap at
                // level 1.
                Spanned spanned = Html.fromHtml(html, new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
                        LevelListDrawable levelListDrawable = new LevelListDrawable();
                        Drawable empty = activity.getApplicationContext().getResources().getDrawable(Integer.parseInt(source));
                        levelListDrawable.addLevel(0, 0, empty);
                        levelListDrawable.setBounds(0, 0, empty.getIntrinsicWidth(), empty.getIntrinsicHeight());
                        new LoadImage().execute(source, levelListDrawable);

                        return levelListDrawable;
                    }
                }, new Html.TagHandler() {
                    @Override         
                    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader    ) {
                        // For the customfont tag, spans cover all output so far. Style font and
                        // colour apply, with size equal to font size times scaledDensity, when a
                        // style with attributes exists; otherwise the size is 20 times
                        // scaledDensity and received messages are grayed.
                        if(tag.equals("customfont")) {
                            float scale = activity.getApplicationContext().getResources().getDisplayMetrics().scaledDensity;
                            MyStyle msgStyle =  message.message_style;
                            if(msgStyle!= null && msgStyle.SelectedAttributes != null){
                                Float fontSize = msgStyle.getFontSize() * scale;
                                if(!message.message_style.isFontNull()) {
                                    output.setSpan(message.message_style.getFont(activity.getApplicationContext()), 0, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }

                                output.setSpan(new ForegroundColorSpan(message.message_style.getBackgroundColor()), 0, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                output.setSpan(new AbsoluteSizeSpan(fontSize.intValue()), 0, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                Float fontSize = 20 * scale;
                                if(message.getStatus() == Message.STATUS_RECEIVED){
                                    output.setSpan(new ForegroundColorSpan(conversationActivity._getColor(R.color.gray_d7)), 0, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }

                                output.setSpan(new AbsoluteSizeSpan(fontSize.intValue()), 0, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                            // Newline matches found in the merged body are shrunk to 10 times
                            // scaledDensity. The positions come from the raw body, and any span
                            // that cannot be placed is caught and logged.
                            Matcher matcher = UIHelper.NEW_LINE.matcher(message.getMergedBody());
                            Float fontSizeNL = 10 * scale;
                            try {
                                while (matcher.find()) {
                                    output.setSpan(new AbsoluteSizeSpan(fontSizeNL.intValue()), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            } catch(Exception e) { e.printStackTrace(); }
                        }
                    }
                });

                tvMessageBody.setText(spanned);

            }
        } else {
            // A null body clears the text so a recycled view does not keep an old message.
            tvMessageBody.setText("");
        }


        // Colours the anchor line by status once more, with the same mapping as onBind.
        if (message.getStatus() == Message.STATUS_RECEIVED) {
            layoutMessageAnchorLine.setBackgroundColor(conversationActivity.getResources().getColor(R.color.red));
        } else {
            if (message.getStatus() == Message.STATUS_WAITING ||
                    message.getStatus() == Message.STATUS_UNSEND ||
                    message.getStatus() == Message.STATUS_SEND_FAILED) {
                layoutMessageAnchorLine.setBackgroundColor(conversationActivity.getResources().getColor(R.color.gray));
            } else
                layoutMessageAnchorLine.setBackgroundColor(conversationActivity.getResources().getColor(R.color.green));

        }

        layoutMessageAnchorLine.setVisibility(View.VISIBLE);

    }

    /**
     * Draws one media tile: 5 as an image, 6 as a video frame that opens a player, 7 as an audio
     * icon that opens a dialog. Any other type only gets the long-press menu. d, when set, is the
     * content URI to hand to the player or dialog instead of the file path.
     */
    private void showContent(int type, File f, ProgressBar
            progress, ImageView imageView, Uri d, XmppActivity activity) {

        message_box.setOnLongClickListener(openContextMenu);
        imageView.setOnLongClickListener(openContextMenu);

        switch (type) {
            case 5:
                try {
                    Logger.d("ShowContent", " SV Take photo uri D  " + d + " File " + f);



                    // The thumbnail is looked up in a ".thumb" folder beside the file, so
                    // /x/pic.jpg uses /x/.thumb/pic.jpg. A null f throws here and the outer catch
                    // only logs.
                    File tF = new File(f.getParentFile(), ".thumb");
                    File thumb = new File(tF, f.getName());
                    if (thumb.exists() && !thumb.getName().endsWith(".gif")) {
                        try {
                            // The stored thumbnail is decoded at 150 by 150. If decoding fails,
                            // the bitmap pool is cleared and Glide loads the full file,
                            // centre-cropped.
                            Bitmap b = GlideBitmapFactory.decodeFile(thumb.getAbsolutePath(), 150, 150);
                            imageView.setImageBitmap(b);
                        } catch (Exception e) {
                            e.printStackTrace();
                            GlideBitmapPool.clearMemory();
                            RequestBuilder<Drawable> thumbnailRequest = Glide
                                    .with(conversationActivity)
                                    .load(f)
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .centerCrop();
                            thumbnailRequest.thumbnail(0.25f).into(imageView);
                        }

                    } else if (f.getName().endsWith(".gif")) {
                        // GIFs skip the thumbnail path and the disk cache so Glide loads the file
                        // itself.
                        Glide.with(conversationActivity).load(f)
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                                .into(imageView);
                    } else {
                        RequestBuilder<Drawable> thumbnailRequest = Glide
                                .with(conversationActivity)
                                .load(f)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .centerCrop();
                        thumbnailRequest.thumbnail(0.25f).into(imageView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e("ShowContent", "Image preview failed.");
                }

                ivPlayVideo.setVisibility(View.GONE);
                break;
            case 6:
                // Glide is given the video path and draws a frame from it; the tag is set to the
                // URI or path for the player click to read.
                Glide.with(conversationActivity)
                        .load(f.getPath())
                        .into(imageView);
                if (d != null) {
                    imageView.setTag(d.toString());
                } else if (f != null) {
                    imageView.setTag(f.getAbsolutePath());
                }
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            VideoPlayerActivity.startPlayer(activity, (String) v.getTag());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "Something went wrong.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                ivPlayVideo.setVisibility(View.VISIBLE);
                break;
            case 7:
                imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                imageView.setImageResource(R.drawable.ic_action_audio);
                // The tag is the path for downloaded or plain files and the URI string for content
                // URIs; the dialog receives it when the tile is tapped.
                if (d == null) {
                    imageView.setTag(f.getAbsolutePath());
                } else {
                    imageView.setTag(d.toString());
                }
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            AudioDialogFragment.show(activity, (String) v.getTag());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "Something went wrong.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                ivPlayVideo.setVisibility(View.GONE);
                break;
        }
    }

    private void displayImageMessage(Message message) {}


    /**
     * Decodes the img source, read as a resource id, on a background thread and upgrades the
     * placeholder level-list drawable once the bitmap is ready.
     */
    class LoadImage extends AsyncTask<Object, Void, Bitmap> {
        private LevelListDrawable mDrawable;

        @Override
        protected Bitmap doInBackground(Object... args) {
            String source = (String) args[0];
            mDrawable = (LevelListDrawable) args[1];
            try {
                // A source that is not a number, or an unknown id, is caught and returns null, so
                // the placeholder stays.
                return BitmapFactory.decodeResource(activity.getResources(),
                        Integer.parseInt(source));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                BitmapDrawable d = new BitmapDrawable(activity.getResources(), bitmap);
                // Adds the bitmap as level 1, resizes the bounds to it and switches levels.
                mDrawable.addLevel(1, 1, d);
                mDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                mDrawable.setLevel(1);
                // Setting the same text again makes the TextView lay out with the drawable's new
                // size.
                CharSequence t = tvMessageBody.getText();
                tvMessageBody.setText(t);
            }
        }
    }
}
