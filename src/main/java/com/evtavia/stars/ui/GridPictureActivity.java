/*
 * Shows the images and videos shared in the current conversation as a three-column grid, using
 * locally cached gallery rows first and then pages fetched through the XMPP service. Once the
 * backend connects and read-media permission is held, getMediaFromDatabase shows the cache and
 * asks for anything newer than the newest cached item; with no cache it pages backward from now.
 * Every batch goes through processList, which sorts it newest first, turns each message body into
 * one Gallery item per URL and hands the growing mediaList to loadAdapter. Scrolling near the end
 * requests the page before the oldest loaded message, and group conversations also fetch a member
 * jid-to-name map into the static mucList.
 */
package com.evtavia.stars.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Gallery;
import com.evtavia.stars.entities.MediaEntity;
import com.evtavia.stars.ui.adapter.GalleryAdapter;
import com.evtavia.stars.utils.EndlessRecyclerGridOnScrollListener;
import com.evtavia.stars.utils.MediaMessageCallback;
import com.evtavia.stars.utils.PermissionUtil;
import com.brivania.common.Logger;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class GridPictureActivity extends XmppActivity implements EasyPermissions.PermissionCallbacks {

    TextView txt_img_title;
    TextView txt_no_media;

    RecyclerView recyclerView;
    /**
     * Filled from the "jid" extra in onCreate and passed with every history request.
     */
    String jid = "";
    /**
     * Grid items, one per media URL, so a message listing several URLs adds several entries; this
     * list only grows and is what the adapter shows.
     */
    ArrayList<Gallery> mediaList;
    GalleryAdapter adapter;
    ProgressBar progressBar;
    /**
     * Set false only once processList has put items on screen, so while the grid is still empty
     * each backend reconnect repeats the load and the member lookup.
     */
    boolean isFirstInstance = true;
    /**
     * Checked by the scroll listener before it asks for an older page; cleared when a backward
     * page comes back empty.
     */
    boolean hasMore = true;
    /**
     * Every message already turned into grid items, kept so the scroll listener can find the
     * oldest timestamp to page back from.
     */
    ArrayList<MediaEntity> entityArrayList;
    /**
     * Member jid to display name for a group conversation; static, so one map is shared by every
     * instance, reset by onCreate and replaced again by each member request.
     */
    public static HashMap<String, String> mucList;
    @Override
    void onBackendConnected() {
        // Permission checking and loading run only until the first batch is displayed.
        if (isFirstInstance) {
            loadMediaWithPermission();
            // mode 1: group conversation
            if (ConversationFragment.mConversation.getMode() == Conversation.MODE_MULTI) {
                // Member names are looked up only for group conversations.
                getMucMember();
            }
        }
    }

    /**
     * Posts the group's local name with the account's bare jid and encoded password, then fills a
     * fresh mucList from the reply's "members" array; the map is replaced before the request, so
     * it is empty until the reply arrives.
     */
    private void getMucMember() {
        mucList = new HashMap<>();
        String vid= ConversationFragment.mConversation.getAccount().getJid().toBareJid().toString();
        String group_jid = ConversationFragment.mConversation.getJid().toBareJid().getLocalpart();
        String vpassword= ConversationFragment.mConversation.getAccount().getEncodedPassword();
        String url = AppUrl.GET_GROUP_MEMBERS;

        HashMap<String, String> mparams = new HashMap<>();
        mparams.put("group_name", group_jid);
        mparams.put("vid", vid);
        mparams.put("vpasswd", vpassword);

        OkHttpAsync mHttpAsync = new OkHttpAsync();

        mHttpAsync.callAsJsonReq(url, null, null, mparams, new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                try {
                    if (result != null && !result.get("members").isJsonNull()) {
                        JsonElement obj = result.get("members").getAsJsonArray();
                        // The Gson array is turned into an org.json array through its string form
                        // so rows can be read with getJSONObject and getString.
                        JSONArray memberArray = new JSONArray(obj.toString());
                        Logger.e("members", memberArray.toString());
                        for (int index = 0; index < memberArray.length(); index++) {
                            JSONObject row = memberArray.getJSONObject(index);
                            // A repeated jid keeps the name from the later row.
                            mucList.put(row.getString("jid"), row.getString("name"));
                        }
                    }
                } catch (Exception e) {
                    // A malformed reply leaves mucList holding whatever rows were read before the
                    // error.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(Exception ex) {
                if (ex != null) {
                    Logger.d("Group Roster", "SV: Exception " + ex.toString());
                }
            }
        });
    }

    /**
     * Asks the service for up to 10 media messages between startTime and endTime for this
     * conversation's uuid, stores each new one in the gallery table and passes it to processList
     * on the UI thread. With checkingLatest it walks forward-filling pages until it reaches the
     * cached startTime; otherwise it is one backward page whose size sets hasMore.
     */
    private void fetchMediaHistory(String endTime, String startTime, boolean checkingLatest) {
        String uuid = ConversationFragment.mConversation.getUuid();
        // History is requested for the first account the service holds.
        Account mAccount = xmppConnectionService.getAccounts().get(0);
        xmppConnectionService.getMediaHistory(jid, mAccount, uuid, endTime, startTime, 10, new MediaMessageCallback() {
            @Override
            public void OnMediaMessageRetrieved(final ArrayList<MediaEntity> entities) {
                // Example: newest cached item is 1000 and the page returns 1500, 1200, 1000, 900;
                // 1500 and 1200 are stored and shown, and the loop stops at 1000 because it is
                // already cached.
                if (checkingLatest) {
                    Logger.e("GridPicture", "Fetching More Data CheckingLatest = true Size = " + entities.size());
                    final ArrayList<MediaEntity> filterList = new ArrayList<>();
                    boolean hasMore = true;
                    int newCount=0;
                    for (MediaEntity entity : entities) {
                        // Timestamps are compared as strings, so the cached value must match the
                        // server's text exactly for the walk to stop.
                        if (entity.getTimestamp().equals(startTime)) {
                            hasMore = false;
                            break;
                        } else {
                            filterList.add(entity);
                            newCount+=1;
                            xmppConnectionService.databaseBackend.addGallery(entity);
                        }
                    }
                    Logger.e("GridPicture", "Fetching More Data New Count = " + newCount);
                    // This local flag only decides whether to request the next page; the hasMore
                    // field read by the scroll listener is not touched here. A full page with no
                    // match, say 1500 down to 1100, repeats the request with 1100 as the new end.
                    if (hasMore && entities.size() > 0) {
                        Logger.e("GridPicture", "Fetching More Data hasMore = true");
                        // The next page lies between the cached start and the oldest item of
                        // this page, which comes newest first.
                        final String newEndTime = entities.get(entities.size() - 1).getTimestamp();
                        final String newStartTime = startTime;
                        fetchMediaHistory(newEndTime, newStartTime, true);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            processList(filterList);
                        }
                    });
                } else {
                    // An empty backward page ends scroll loading for the rest of this screen.
                    hasMore = entities.size() > 0;
                    for (MediaEntity entity : entities) {
                        xmppConnectionService.databaseBackend.addGallery(entity);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            processList(entities);
                        }
                    });
                }
            }
        });
    }

    /**
     * Appends a batch to both lists and refreshes the grid, or shows the empty-state text when the
     * batch is empty and nothing has been shown yet; an empty batch after earlier items changes
     * nothing on screen.
     */
    private void processList(ArrayList<MediaEntity> entities) {
        Logger.e("OnMediaMessageRetrieved", entities.toString());
        if (entities.size() > 0) {
            // Sorts the caller's list in place, newest first; getMediaFromDatabase relies on this
            // to read the newest cached timestamp from index 0.
            Collections.sort(entities, new Comparator<MediaEntity>() {
                @Override
                public int compare(MediaEntity t1, MediaEntity t2) {
                    // Every timestamp must parse as a long, or the sort throws out of this method.
                    long a = Long.parseLong(t1.getTimestamp());
                    long b = Long.parseLong(t2.getTimestamp());
                    return Long.compare(b, a);
                }
            });
            for (MediaEntity entity : entities) {
                Logger.e("TimeStampCompare", entity.getTimestamp() + "");
            }
            // Raw messages are kept before parsing, so a message whose body fails to parse still
            // counts when the oldest timestamp is chosen for paging.
            entityArrayList.addAll(entities);
            for (MediaEntity entity : entities) {
                try {
                    String body = entity.getBody();
                    Logger.e("msgBody", body);
                    // A body carrying neither request marker is treated as an image.
                    boolean isImage = true;
                    if (body.contains("image_send_request")) {
                        isImage = true;
                        body = body.replace("image_send_request id:", "");
                    } else if (body.contains("video_send_request")) {
                        body = body.replace("video_send_request id:", "");
                        isImage = false;
                    }
                    // Example: "image_send_request id:u1 a|||u2 b title:Hi" loses its prefix,
                    // yields the title "Hi", becomes "u1 a|||u2 b Hi", splits on the three bars
                    // into "u1 a" and "u2 b Hi", and gives the URLs u1 and u2.
                    String[] array = body.split("title:");
                    String title = "";
                    if (array.length > 1) {
                        title = array[1];
                    }
                    body = body.replace("title:", "");
                    body = body.trim();
                    String[] data = body.split("\\|{3}");
                    for (String image : data) {
                        // Only the text before the first space in each segment is taken as the
                        // URL.
                        String url = image.split(" ")[0];
                        // gallery type: 5 = image, 6 = video
                        Gallery gallery = new Gallery(isImage ? 5 : 6, url, title);
                        gallery.setTimestamp(entity.getTimestamp());
                        gallery.setSenderJid(entity.getSenderJid());
                        mediaList.add(gallery);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Logger.e("OnMediaMessageRetrieved", mediaList.toString());
            // The adapter and the flag are only touched on the UI thread, since batches can arrive
            // from the service callback.
            runOnUiThread(() -> {
                isFirstInstance = false;
                loadAdapter();
            });
        } else if (mediaList.size() == 0) {
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                txt_no_media.setVisibility(View.VISIBLE);
            });
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        mediaList = new ArrayList<>();
        entityArrayList = new ArrayList<>();
        // Reset on each create; getMucMember later replaces it with its own map.
        mucList = new HashMap<>();
        setContentView(R.layout.activity_grid_picture);
        progressBar = findViewById(R.id.progressBar);
        txt_img_title = findViewById(R.id.txt_img_title);
        txt_no_media = findViewById(R.id.txt_no_media);
        // set the custom toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);

        TextView txtTitle = findViewById(R.id.txt_title);
        txtTitle.setVisibility(View.GONE);

        // add back arrow to toolbar
        getSupportActionBar().setTitle("View Gallery");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        jid = getIntent().getStringExtra("jid");

        // The spinner stays until loadAdapter or the empty-state branch of processList hides it.
        progressBar.setVisibility(View.VISIBLE);
        Logger.d("Starting", "In start " + "");
    }

    private void loadMediaWithPermission() {
        // Request code 101 is handed back through onRequestPermissionsResult to the
        // EasyPermissions callbacks below.
        String[] perms = PermissionUtil.PermissionList.readMedia();
        if (EasyPermissions.hasPermissions(this, perms)) {
            getMediaFromDatabase();
        } else {
            EasyPermissions.requestPermissions(this, "File read/write access needed.", 101, perms);
        }
    }

    /**
     * Shows cached rows at once, then asks only for newer items; with no cache it fetches the
     * newest page from time 0 up to now.
     */
    private void getMediaFromDatabase() {
        String uuid = ConversationFragment.mConversation.getUuid();
        ArrayList<MediaEntity> dbList = xmppConnectionService.databaseBackend.getAllGallery(uuid);
        if (dbList.size() > 0) {
            processList(dbList);
            String endTime = System.currentTimeMillis() + "";
            // processList has already sorted dbList newest first, so index 0 holds the newest
            // cached timestamp that the forward walk stops at.
            String startTime = dbList.get(0).getTimestamp();
            fetchMediaHistory(endTime, startTime, true);
        } else {
            fetchMediaHistory(System.currentTimeMillis() + "", 0 + "", false);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Loads as soon as any requested permission is granted, not only when all are.
        if (perms.size() > 0) {
            // Some permissions have been granted
            getMediaFromDatabase();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Toast.makeText(activity, R.string.permission_denied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the grid and its scroll listener on the first call; later calls hand the shared
     * mediaList to the existing adapter through addData.
     */
    private void loadAdapter() {
        if (adapter == null) {
            adapter = new GalleryAdapter(this, mediaList);
            recyclerView = findViewById(R.id.recyclerView);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
            recyclerView.addOnScrollListener(new EndlessRecyclerGridOnScrollListener(gridLayoutManager) {
                @Override
                public void onLoadMore(int current_page) {
                    if (hasMore && entityArrayList.size() > 0) {
                        // Sorting newest first puts the oldest loaded message last, whose
                        // timestamp becomes the end of the next backward page, with 0 as its
                        // start.
                        Collections.sort(entityArrayList, new Comparator<MediaEntity>() {
                            @Override
                            public int compare(MediaEntity t1, MediaEntity t2) {
                                long a=Long.parseLong(t1.getTimestamp());
                                long b=Long.parseLong(t2.getTimestamp());
                                return Long.compare(b,a);
                            }
                        });
                        String newEnd = entityArrayList.get(entityArrayList.size() - 1).getTimestamp();
                        String newStart = 0+"";
                        fetchMediaHistory(newEnd, newStart, false);
                    }
                }

            });
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(adapter);

        } else {
            adapter.addData(mediaList);
        }
        // Refreshes the whole grid and hides both the spinner and the empty-state text on every
        // call.
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        txt_no_media.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar back arrow closes the screen and consumes the event; other items go to the
        // superclass.
        if (itemId == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
