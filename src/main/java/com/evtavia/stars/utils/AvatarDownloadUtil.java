/*
 * Fetches a contact's profile picture for a conversation in two steps. A JSON request,
 * authenticated with the account's JID and password in headers, returns an image id for the
 * conversation's bare JID. DownloadFile then saves the image under an avatar path named after that
 * JID. On completion the conversation is marked profile_fetched with its avatar path, stored, its
 * cached avatar cleared, the UI refreshed and the optional listener told. A success reply without
 * an image id still marks it fetched, while request failures, download failures and other retCodes
 * change nothing.
 */
package com.evtavia.stars.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.ui.XmppActivity;
import com.brivania.common.Logger;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;

import java.io.File;
import java.util.HashMap;

public class AvatarDownloadUtil extends ContextWrapper {
    public AvatarDownloadUtil(Context base) {
        super(base);
    }

    /**
     * conversationUpdated may be null; the activity must stay usable until the callbacks run,
     * since they reach its xmppConnectionService.
     */
    public void downloadAndUpdate(final XmppActivity activity, final Conversation conversation, ConversationUpdated conversationUpdated){
        try {
            final String jid = conversation.getJid().toBareJid().toString();
            final Account account = conversation.getAccount();
            final String url = AppUrl.VCLIK_PROFILE_IMAGE_ID;
            Logger.d("AvatarDownloadUtil", url);
            HashMap<String, String> header = new HashMap<>();
            header.put("i", jid);
            header.put("vid", account.getJid().toBareJid().toString());
            header.put("vpasswd", account.getPassword());
            new OkHttpAsync().callAsJsonReq(url, null, null, header, new ResponseCallback() {
                @Override
                public void onSuccess(JsonObject object) {
                    try {
                        Logger.d("AvatarDownloadUtil", object.toString());
                        // Only retCode "0" counts as success; a missing retCode throws here and is
                        // swallowed by the catch below.
                        String retCode = object.get("retCode").getAsString();
                        if (retCode.equals("0")) {
                            String imageId = "";
                            // A missing or non-string image_id leaves imageId empty, which takes
                            // the else branch and marks the profile fetched without an avatar.
                            try { imageId = object.get("image_id").getAsString();
                            } catch (Exception e) { e.printStackTrace(); }
                            if (!TextUtils.isEmpty(imageId)) {
                               if (activity.xmppConnectionService != null) {
                                    String avatarPath = activity.xmppConnectionService.getFileBackend().getAvatarPath(jid + ".png");
                                    File avatarFile = new File(avatarPath);
                                    // The id, account JID and password are URI-encoded so
                                    // characters such as & or = in them do not break the query
                                    // string.
                                    DownloadFile.execute(AppUrl.VCLIK_PROFILE_IMAGE + "?id=" + Uri.encode(imageId) + "&vid=" + Uri.encode(account.getJid().toBareJid().toString()) + "&vpass=" + Uri.encode(account.getPassword()), avatarFile, new ProfileDownloadCallback() {
                                        @Override
                                        public void onProgressUpdate(int percent) {

                                        }

                                        @Override
                                        public void onDownloadCompleted(String imagePath) {
                                            // Stores the locally computed avatar path rather than
                                            // the imagePath passed to this callback.
                                            conversation.setAttribute("profile_fetched", "1");
                                            conversation.setAttribute("avatar", avatarPath);
                                            activity.xmppConnectionService.updateConversation(conversation);
                                            // Clearing the avatar cache lets the new file show
                                            // instead of a cached image.
                                            activity.xmppConnectionService.getAvatarService().clear(conversation);
                                            activity.xmppConnectionService.updateConversationUi();
                                            if (conversationUpdated != null) conversationUpdated.onConversationUpdate(conversation);
                                        }

                                        @Override
                                        public void onFailed() {

                                        }
                                    });
                                }
                            } else {
                                // Marks the conversation fetched and stores it, with no avatar
                                // attribute set.
                                conversation.setAttribute("profile_fetched", "1");
                                activity.xmppConnectionService.updateConversation(conversation);
                                activity.xmppConnectionService.updateConversationUi();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(Exception ex) {

                }
            });
        }catch (Exception e){
            // Failures before the request is sent are printed and otherwise ignored.
            e.printStackTrace();
        }
    }
}
