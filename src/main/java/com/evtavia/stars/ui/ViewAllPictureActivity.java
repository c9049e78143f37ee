/*
 * Shows a swipeable full-screen gallery of the media items passed in the launching intent,
 * starting at the requested position. onCreate reads the list and start position, but the pager is
 * built only once the XMPP backend connects, because the headers need the account's own JID and
 * the contact database. Each page is a PictureDetailFragment that reports the local file path
 * after its download, and those paths are collected in resMapList. The forward action reads that
 * map to attach a local file to the message it hands to ForwardActivity.
 */
package com.evtavia.stars.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Gallery;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.ui.fragment.PictureDetailFragment;
import com.evtavia.stars.utils.OnDownloaded;
import com.evtavia.stars.utils.UIHelper;
import com.evtavia.stars.utils.sharedFileHandler;
import com.evtavia.stars.xmpp.jid.Jid;
import com.brivania.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewAllPictureActivity extends XmppActivity implements OnDownloaded {

    /**
     * Items shown by the pager, read from the intent's "list" extra; each pager index is an index
     * into this list.
     */
    ArrayList<Gallery> mediaList;

    ViewPager viewPager;
    ProgressBar progressBar;
    TextView txt_sender_name, txt_sent_time;
    int position = 0;
    /**
     * Maps a gallery resource id to the local file path reported by downloaded(); filled only for
     * pages whose download has finished.
     */
    HashMap<String, String> resMapList;
    boolean isFirstInstance = true;
    String myJid = "";

    @Override
    void onBackendConnected() {
        // Uses the first account only, so at least one account must exist; the local@domain form
        // is what setHeaders compares against each item's sender JID.
        Jid jid = this.xmppConnectionService.getAccounts().get(0).getJid();
        myJid = jid.getLocalpart() + "@" + jid.getDomainpart();
        // The backend may connect more than once, so the flag keeps the pager from being built
        // twice.
        if (isFirstInstance) {
            isFirstInstance = false;
            loadViewPager();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        mediaList = new ArrayList<>();
        resMapList = new HashMap<>();
        setContentView(R.layout.activity_view_picture);
        progressBar = findViewById(R.id.progressBar);
        setSupportActionBar(findViewById(R.id.toolbar));
        // ARGB colour: black with alpha 0x64 (100 of 255), so the overlaid toolbar is see-through.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0X64000000));
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mCustomView = mInflater.inflate(R.layout.custom_gallery_toolbar, null);
        txt_sender_name = mCustomView.findViewById(R.id.txt_sender_name);
        txt_sent_time = mCustomView.findViewById(R.id.txt_sent_time);
        getSupportActionBar().setCustomView(mCustomView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar.setVisibility(View.VISIBLE);
        // Replaces the empty list made above; if the extra is missing, mediaList becomes null.
        mediaList = (ArrayList<Gallery>) getIntent().getSerializableExtra("list");
        position = getIntent().getIntExtra("position", 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_forward:

                final int currentItem = viewPager.getCurrentItem();
                Gallery gallery = mediaList.get(currentItem);
                String res = gallery.getRes_id();
                // Null until the current page has reported its download, in which case the message
                // goes out without a relative file path.
                String localPath = resMapList.get(res);

                Message selectedForwardMsg = new Message(ConversationFragment.mConversation, "title:", 0);
                selectedForwardMsg.setDownloadable(new sharedFileHandler());
                selectedForwardMsg.setType(gallery.getType());
                if (localPath != null) {
                    selectedForwardMsg.setRelativeFilePath(localPath);
                    Logger.e("Forwarding File", "" + localPath);
                }

                // 5 = image, 6 = video
                if (gallery.getType() == 5)
                    selectedForwardMsg.setBody("image_send_request id:" + res);
                else if (gallery.getType() == 6)
                    selectedForwardMsg.setBody("video_send_request id:" + res);

                // The message is handed over through a static field rather than the intent.
                ConversationFragment.selectedForwardMsg = selectedForwardMsg;
                startActivity(new Intent(activity, ForwardActivity.class));

                // Falls through to the superclass result instead of consuming the event.
                break;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void loadViewPager() {
        viewPager = findViewById(R.id.view_pager);
        // Passing this activity as the callback lets every page fragment write its downloaded path
        // into resMapList.
        ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mediaList.size(), this);
        viewPager.setAdapter(pagerAdapter);
        progressBar.setVisibility(View.GONE);
        // Runs 100 ms later, after the page-change listener below is added. For example, with
        // position 3 the headers for item 0 appear first, then the jump fires onPageSelected(3)
        // and setHeaders(3).
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(position);

            }
        }, 100);

        // Headers for item 0 are shown right away, before the delayed jump; with a single item
        // no page change follows, so these are the only ones.
        if (mediaList.size() > 0) {
            viewPager.setCurrentItem(0);
            setHeaders(0);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                Logger.d("In View Pager", "Position  " + i);
                setHeaders(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });


    }

    /**
     * Resolves the sender label in this order: own JID gives the "me" string, then a stored
     * contact's display name, then in a group chat a nickname from GridPictureActivity.mucList,
     * and otherwise the raw sender JID.
     */
    private void setHeaders(int pos) {
        Gallery gallery = mediaList.get(pos);

        // The timestamp is stored as seconds in a string, so it is parsed and scaled to
        // milliseconds, e.g. "120" becomes 120000; a non-numeric value throws
        // NumberFormatException.
        String ts = UIHelper.readableTimeDifferenceFull(context, Long.parseLong(gallery.getTimestamp()) * 1000);
        txt_sent_time.setText(ts);
        if (gallery.getSenderJid().equals(myJid)) {
            txt_sender_name.setText(R.string.me_sender);
        } else {
            Contact contactFromJid = ViewAllPictureActivity.this.xmppConnectionService.databaseBackend.getContactFromJid(gallery.getSenderJid());
            if (contactFromJid != null) {
                txt_sender_name.setText(contactFromJid.getDisplayName());
            } else {
                // mode 1 = group chat
                if (ConversationFragment.mConversation.getMode() == Conversation.MODE_MULTI) {
                    if (GridPictureActivity.mucList.containsKey(gallery.getSenderJid())) {
                        String s = GridPictureActivity.mucList.get(gallery.getSenderJid());
                        txt_sender_name.setText(s);
                    } else {
                        txt_sender_name.setText("" + gallery.getSenderJid());
                    }
                } else {
                    txt_sender_name.setText("" + gallery.getSenderJid());
                }
            }
        }
    }

    @Override
    public void downloaded(String currentFilePath, String resId) {
        // A later report for the same resource id overwrites the earlier path.
        resMapList.put(resId, currentFilePath);
    }

    /**
     * FragmentStatePagerAdapter creates a fresh fragment per page through getItem and may destroy
     * pages that are off screen, saving their state.
     */
    public class ImagePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Fixed at the list size when the pager was built.
         */
        private final int mSize;
        OnDownloaded downloaded;

        public ImagePagerAdapter(FragmentManager fm, int size, OnDownloaded downloaded) {
            super(fm);
            mSize = size;
            this.downloaded = downloaded;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            PictureDetailFragment pictureDetailFragment = PictureDetailFragment.newInstance(position, mediaList.get(position));
            pictureDetailFragment.updateLocalPathList(downloaded);
            return pictureDetailFragment;
        }
    }

}
