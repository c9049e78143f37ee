/*
 * Syncs an account's roster with contact data from HTTP endpoints, using credentials read from the
 * app's shared preferences. getContactFromServer pages through the contact list asynchronously and
 * hands each contact entry to fetchProfileInfo, which fills and stores the roster contact. When
 * paging stops, getContactFromServer signals a ContactSynced callback. fetchGroupContacts and
 * findAndSync read group member lists with blocking calls and request profile info only for
 * members with no contact in the database. fetchGroupContacts also records the groups it has
 * covered under the SYNCED_GROUP key so later runs skip them, and a static flag limits it to one
 * run.
 */
package com.evtavia.stars.network.contact;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.DownloadFile;
import com.evtavia.stars.utils.ProfileDownloadCallback;
import com.evtavia.stars.xmpp.jid.InvalidJidException;
import com.evtavia.stars.xmpp.jid.Jid;
import com.brivania.common.Logger;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.caller.OkHttpSync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllContactsUtil {
    /**
     * Set by the first call of fetchGroupContacts before its thread starts, so any later call
     * returns at once; nothing in this class sets it back to false.
     */
    protected static boolean isGroupContactFetched = false;

    /**
     * Requests page pageNum, then requests the next page from inside the response callback, so
     * pages are fetched one after another and never in parallel. For example, starting at page p,
     * if pages p and p+1 report count 20 and page p+2 reports 7, three requests run and
     * onSyncCompleted fires once, after the third. A nonzero retCode or a failed request also ends
     * the chain with the callback, and a null contactSynced is allowed.
     */
    public static void getContactFromServer(Account account, int pageNum, final StarsConnect xmppConnectionService, final ContactSynced contactSynced) {
        try {
            // Missing credentials default to empty strings and are still sent; the server's
            // retCode decides the outcome.
            String vid = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "");
            String vpasswd = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "");
            final String serverUrl = AppUrl.GET_CONTACTSV2;
            HashMap<String, String> conparam = new HashMap<>();
            conparam.put("vid", vid);
            conparam.put("vpasswd", vpasswd);
            conparam.put("page", String.valueOf(pageNum));
            Logger.e("GET_CONTACTS", serverUrl);
            OkHttpAsync okHttpAsync = new OkHttpAsync();
            okHttpAsync.callAsJsonReq(serverUrl, null, null, conparam, new ResponseCallback() {
                @Override
                public void onSuccess(JsonObject responseObj) {
                    try {
                        JSONObject jsonResponse = new JSONObject(responseObj.toString());
                        int retCode = jsonResponse.getInt("retCode");
                        if (retCode == 0) {
                            Iterator<String> keys = jsonResponse.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // Every top-level member whose value is a JSON object is taken as
                                // one contact entry: getString renders such a value as text
                                // starting with a brace, while numeric members such as retCode and
                                // count do not.
                                if (jsonResponse.getString(key).startsWith("{")) {
                                    // Each entry has its own catch, so a bad jid or a missing
                                    // field drops only that contact and the loop continues with
                                    // the next key.
                                    try {
                                        JSONObject contactResponse = jsonResponse.getJSONObject(key);
                                        String jidStr = contactResponse.getString("jid");
                                        Jid jid = Jid.fromString(jidStr);
                                        Contact mContact = account.getRoster().getContact(jid);
                                        mContact.setStatus("1");
                                        fetchProfileInfo(account, contactResponse, xmppConnectionService);
                                    } catch (Exception ec) {
                                        ec.printStackTrace();
                                    }
                                }

                            }
                            // a full page holds 20 contacts, so another page may follow
                            int count = jsonResponse.getInt("count");
                            // The page-size test uses the count the server reports, not the number
                            // of entries the loop processed.
                            if (count == 20) {
                                getContactFromServer(account, pageNum + 1, xmppConnectionService, contactSynced);
                            } else {
                                if (contactSynced != null)
                                    contactSynced.onSyncCompleted();

                            }
                        } else {
                            if (contactSynced != null)
                                contactSynced.onSyncCompleted();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailed(Exception e) {
                    if (contactSynced != null)
                        contactSynced.onSyncCompleted();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the roster's contact of the bare jid (keeping its subscription), then saves it to the database and the roster. This
     * happens right away, or once the avatar download succeeds or fails. A missing name or
     * stars_user_name throws, and the contact is not saved at all. A missing nick, show_as or
     * image falls back to "", 0 or "".
     */
    private static void fetchProfileInfo(Account account, JSONObject contactResponse, final StarsConnect xmppConnectionService) {
        try {
            String image = "";
            Logger.e("fetchProfileInfo", contactResponse.toString());
            // The contact is looked up again from this entry's jid, so the changes below land on
            // the object returned by the roster, which the download callbacks also modify.
            Jid jid = Jid.fromString(contactResponse.getString("jid"));
            Contact contact = account.getRoster().getContact(jid);
            contact.setStatus("1");
            contact.setGroupChatContact(0);
            // getProfileInfo stays true while the profile is being filled and is cleared just
            // before the contact is written, in each of the three save paths.
            contact.getProfileInfo = true;
            contact.setAccount(account);
            final String first_name = contactResponse.getString("name");
            final String stars_user_name = contactResponse.getString("stars_user_name");
            String nick = "";
            try {
                nick = contactResponse.getString("nick");
                nick = StringEscapeUtils.unescapeJava(nick);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int showAs = 0;
            try {
                showAs = contactResponse.getInt("show_as");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                image = contactResponse.getString("image");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The avatar file is named after the jid's local part, so a contact whose local part
            // is user1 is saved as user1.png under the backend's avatar path.
            String filepath = xmppConnectionService.getFileBackend().getAvatarPath(contact.getJid().getLocalpart() + ".png");
            Logger.d("ROSTERITEMS", "filepath profile info for " + filepath);

            // Nick and show_as are set before the branch, so every path applies them, including a
            // failed download.
            contact.setNick(nick);
            contact.setShowAs(showAs);
            // A download runs only for a non-empty image URL that differs from the stored profile
            // photo; an unchanged URL takes the else branch and saves at once without fetching the
            // file again.
            if (!TextUtils.isEmpty(image) && !TextUtils.isEmpty(image) && !TextUtils.isEmpty(filepath) && !image.equals(contact.getProfilePhoto())) {
                final String photoUri = image;
                final String avatarPath = filepath;
                DownloadFile.execute(image, new File(filepath), new ProfileDownloadCallback() {
                    @Override
                    public void onDownloadCompleted(String filePath) {
                        // The photo URI and avatar path are recorded only after the file is on
                        // disk, so a failed download keeps the previous photo fields.
                        contact.setPhotoUri(photoUri);
                        contact.setAvatar(avatarPath);
                        contact.setServerName(first_name);
                        contact.setSystemName(first_name);
                        contact.getProfileInfo = false;
                        contact.setStarsUsername(stars_user_name);
                        Logger.d("ROSTERITEMS", "Got profile info for " + first_name);
                        xmppConnectionService.databaseBackend.writeContact(contact);
                        account.getRoster().initContact(contact);
                    }

                    @Override
                    public void onProgressUpdate(int percentageDownloaded) {

                    }

                    @Override
                    public void onFailed() {
                        contact.setServerName(first_name);
                        contact.setSystemName(first_name);
                        contact.getProfileInfo = false;
                        contact.setStarsUsername(stars_user_name);
                        Logger.d("ROSTERITEMS", "Got profile info for " + first_name);
                        xmppConnectionService.databaseBackend.writeContact(contact);
                        account.getRoster().initContact(contact);
                    }
                });

            } else {
                // Reached when the image is empty, the avatar path is empty, or the URL matches
                // the stored photo.
                Logger.d("ROSTERITEMS", "No need to download photo for ");
                contact.setServerName(first_name);
                contact.setSystemName(first_name);
                contact.getProfileInfo = false;
                contact.setStarsUsername(stars_user_name);
                Logger.d("ROSTERITEMS", "Got profile info for " + first_name);
                xmppConnectionService.databaseBackend.writeContact(contact);
                account.getRoster().initContact(contact);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Runs the whole sync on a new thread because each group request blocks until the server
     * answers; the method itself returns right after starting that thread. The flag is checked and
     * set on the caller's thread before the thread starts.
     */
    public static void fetchGroupContacts(Account account, ArrayList<String> groupsList, final StarsConnect xmppConnectionService) {
        if (isGroupContactFetched)
            return;
        isGroupContactFetched = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                HashSet<String> memberList = new HashSet<>();
                // syncedGroups starts as every requested group and loses a group only when its
                // fetch fails, and it becomes the new SYNCED_GROUP value. For example, with a,b
                // stored and groupsList [b, c], b is skipped as done; if c's request returns null,
                // the saved value is b, and a is dropped because it is not in groupsList.
                ArrayList<String> syncedGroups = new ArrayList<>(groupsList);

                // SYNCED_GROUP holds a comma-separated list of group names, split here into a set
                // for membership tests.
                String oldSyncedG = AppData.getString(xmppConnectionService, "SYNCED_GROUP");

                Set<String> oldSyncedList = new HashSet<>(Arrays.asList(oldSyncedG.split(",")));

                for (String group_name : groupsList) {

                    if (!oldSyncedList.contains(group_name)) {

                        String vid = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "");
                        String vpasswd = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "");
                        HashMap<String, String> params = new HashMap<>();
                        params.put("group_name", group_name);
                        params.put("vid", vid);
                        params.put("vpasswd", vpasswd);
                        final String serverUrl = AppUrl.GET_GROUP_MEMBERS;

                        Logger.e("GroupMember", serverUrl);
                        OkHttpSync okHttpSync = new OkHttpSync();
                        JsonObject response = okHttpSync.call(serverUrl, null, null, params);
                        // A response that lacks members, or holds them as JSON null, adds no jids
                        // but keeps the group in syncedGroups, so the group counts as synced.
                        if (response != null && response.has("members") && !response.get("members").isJsonNull()) {

                            JSONArray tempJsonArray = null;
                            try {
                                tempJsonArray = new JSONArray(response.get("members").getAsJsonArray().toString());
                                for (int counter = 0; counter < tempJsonArray.length(); counter++) {
                                    JSONObject jsonObject = tempJsonArray.getJSONObject(counter);
                                    // memberList is a set, so a member shared by several groups is
                                    // requested only once below.
                                    memberList.add(jsonObject.getString("jid"));
                                }
                            } catch (JSONException e) {
                                // A malformed member list keeps the group out of SYNCED_GROUP,
                                // so a later process fetches it again.
                                e.printStackTrace();
                                syncedGroups.remove(group_name);
                            }
                        } else if (response == null) {
                            // A failed request likewise leaves the group to a later process.
                            syncedGroups.remove(group_name);
                        }
                    }
                }

                Set<String> finalList = new HashSet<>();

                // Without a service or database backend, no profiles are requested and
                // SYNCED_GROUP is not updated, so the same groups are fetched again by the next
                // process that gets this far.
                if (xmppConnectionService != null && xmppConnectionService.databaseBackend != null) {
                    //here is where we pick and append to list
                    for (String jid : memberList) {
                        // Only members with no contact in the database get a new Contact and a
                        // profile request; existing contacts are left as they are.
                        if (xmppConnectionService.databaseBackend.findContactByJid(jid) == null) {
                            finalList.add(jid);
                        }
                    }

                    for (String memberJid : finalList) {
                        Contact ct = null;
                        try {
                            ct = new Contact(Jid.fromString(memberJid));
                            ct.getProfileInfo = true;
                            ct.setAccount(account);
                            xmppConnectionService.getProfileInfo(account, ct, true);
                        } catch (InvalidJidException e) {
                            e.printStackTrace();
                        }
                    }
                    String newSyncedG = String.join(",", syncedGroups);
                    memberList.toString();
                    finalList.toString();
                    // Written after the loop has issued the profile requests, so an exception
                    // before this point leaves the old list in place.
                    AppData.save(xmppConnectionService, "SYNCED_GROUP", newSyncedG);
                }
            }
        });
        thread.start();
    }

    /**
     * Fetches one group's members and requests profile info for those with no database contact,
     * like one pass of fetchGroupContacts, but on the caller's thread and without the flag or
     * SYNCED_GROUP. The blocking request makes the caller wait for the server, and a failed
     * request or malformed list just yields no members.
     */
    public static void findAndSync(String group_name, StarsConnect xmppConnectionService) {
        HashSet<String> memberList = new HashSet<>();

        String vid = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "");
        String vpasswd = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "");
        HashMap<String, String> params = new HashMap<>();
        params.put("group_name", group_name);
        params.put("vid", vid);
        params.put("vpasswd", vpasswd);
        final String serverUrl = AppUrl.GET_GROUP_MEMBERS;

        Logger.e("GroupMember", serverUrl);
        OkHttpSync okHttpSync = new OkHttpSync();
        JsonObject response = okHttpSync.call(serverUrl, null, null, params);
        if (response != null && response.has("members") && !response.get("members").isJsonNull()) {

            JSONArray tempJsonArray = null;
            try {
                tempJsonArray = new JSONArray(response.get("members").getAsJsonArray().toString());
                for (int counter = 0; counter < tempJsonArray.length(); counter++) {
                    JSONObject jsonObject = tempJsonArray.getJSONObject(counter);
                    memberList.add(jsonObject.getString("jid"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        Set<String> finalList = new HashSet<>();

        if (xmppConnectionService != null && xmppConnectionService.databaseBackend != null) {
            //here is where we pick and append to list
            for (String jid : memberList) {
                if (xmppConnectionService.databaseBackend.findContactByJid(jid) == null) {
                    finalList.add(jid);
                }
            }

            // Profiles are attached to the first account in the service's list; get(0) throws when
            // that list is empty.
            Account account = xmppConnectionService.getAccounts().get(0);

            for (String memberJid : finalList) {
                Contact ct = null;
                try {
                    ct = new Contact(Jid.fromString(memberJid));
                    ct.getProfileInfo = true;
                    ct.setAccount(account);
                    xmppConnectionService.getProfileInfo(account, ct, true);
                } catch (InvalidJidException e) {
                    e.printStackTrace();
                }
            }

            memberList.toString();
            finalList.toString();

        }
    }
}
