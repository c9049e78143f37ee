/*
 * Shows a swipeable, full-screen pager of images whose paths arrive as an intent string array,
 * with a caption and a translucent action bar holding the sender and time. The paths sit in a
 * public static array, and each page fragment is created from its position only. In onCreate the
 * array may be reordered to match the order the image names appear in the message body. The
 * current page drives the menu: showHideMenu records the current path and decides whether "view"
 * or "save" is offered, and saving copies the file to the public directory and switches the menu
 * to "view".
 */
package com.evtavia.stars.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evtavia.stars.R;
import com.evtavia.stars.persistance.FileBackend;
import com.evtavia.stars.utils.UIHelper;
import com.brivania.common.Logger;

import java.io.File;

public class PicFullViewActivity extends FragmentActivity {


    /**
     * Replaced in each onCreate, either from IMAGE_LIST or by the reordered copy; pages and the
     * menu logic index into it by pager position.
     */
    public static String[] sImages;
    String caption, currentImg, startResource;
    /**
     * When true, the sender and time labels are hidden.
     */
    boolean own = false;
    TextView txt_sender_name;
    TextView txt_sent_time;
    /**
     * Chooses which of the two menu items is visible; it is set by showHideMenu and by a
     * successful save.
     */
    boolean showInGallery = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be requested before the content view is set; the overlay lets the pager draw
        // beneath the action bar.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_full_view);

        Logger.d("Starting", "In start ");
        Bundle b = getIntent().getExtras();
        if (b != null) {

            caption = b.getString("CAPTION");
            b.getIntArray("INT_IMAGE_LIST");
            sImages = b.getStringArray("IMAGE_LIST");
            startResource = b.getString("RES_CLICKED");
            own = b.getBoolean("own", false);
            try {
                // Strips the "image_send_request id:" and "title:" prefixes, trims, then splits on
                // three consecutive pipes. Example: "image_send_request id:a.jpg|||b.jpg" gives
                // ["a.jpg", "b.jpg"]; a single part leaves the order unchanged.
                String imageUrl = b.getString("MSG_BODY");
                Logger.e("msgBody", imageUrl);
                imageUrl = imageUrl.replace("image_send_request id:", "");
                imageUrl = imageUrl.replace("title:", "");
                imageUrl = imageUrl.trim();
                String[] arr_resource = imageUrl.split("\\|{3}");
                if (arr_resource.length > 1) {
                    for (String resource : arr_resource) {
                        Logger.e("Resources", resource);
                    }
                    // reorder the images to follow the order given in the message body
                    String[] updatedRes = new String[sImages.length];
                    // For each body part, in body order, the first path containing it fills the
                    // next slot. Example: paths ["/x/b.jpg", "/x/a.jpg"] with parts [a.jpg, b.jpg]
                    // become ["/x/a.jpg", "/x/b.jpg"]. More matches than slots throws, and the
                    // outer catch keeps the original order.
                    int nextSlot = 0;

                    for (String resource : arr_resource
                            ) {
                        for (String oldUrl : sImages
                                ) {
                            Logger.e("Loop_Compare" + resource, oldUrl);
                            if (oldUrl.contains(resource)) {
                                updatedRes[nextSlot] = oldUrl;
                                nextSlot++;
                                break;
                            }
                        }
                    }
                    // Only a completely filled array replaces the order; if any path matched no
                    // part, a slot stays null and the original order is kept.
                    if (updatedRes.length == sImages.length) {
                        boolean isItemNull = false;
                        for (int i = 0; i < updatedRes.length; i++) {
                            if (updatedRes[i] == null) {
                                isItemNull = true;
                                break;
                            }
                        }
                        if (!isItemNull) {
                            sImages = updatedRes;
                        }
                    }
                    for (String resource : updatedRes
                            ) {
                        Logger.e("Resources==New", resource);
                    }
                    for (String resource : sImages
                            ) {
                        Logger.e("Resources==Old", resource);
                    }
                }
            } catch (Exception e) {
                // Any exception while parsing the body leaves sImages exactly as read from
                // IMAGE_LIST.
                e.printStackTrace();
            }
        }
        ViewPager mPager = findViewById(R.id.view_pager);
        // The page count is fixed at construction from the array's length at this point.
        mPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager(), sImages.length));

        TextView textView = findViewById(R.id.gallery_imageView_dsc);
        textView.setText(caption);
        textView.setTextColor(Color.WHITE);


        // ARGB value: black with partial alpha, so the action bar stays see-through over the
        // image.
        int backgroundColor = 0x64000000;
        getActionBar().setBackgroundDrawable(new ColorDrawable(backgroundColor));
        getActionBar().setHomeButtonEnabled(true);


        // The custom toolbar layout is inflated without a parent and then installed as the action
        // bar's custom view.
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customNav = inflater.inflate(R.layout.custom_gallery_toolbar, null);


        txt_sender_name = customNav.findViewById(R.id.txt_sender_name);
        txt_sent_time = customNav.findViewById(R.id.txt_sent_time);


        getActionBar().setCustomView(customNav);
        getActionBar().setDisplayShowCustomEnabled(true);

        getActionBar().setTitle("");
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        String send_by = getIntent().getStringExtra("sender");
        txt_sender_name.setText(send_by);

        // A missing timestamp defaults to 0 before being formatted.
        long time = getIntent().getLongExtra("timestamp", 0);
        String senttime = UIHelper.readableTimeDifferenceFull(this, time);
        txt_sent_time.setText(senttime);

        // The view jumps to the tapped image only when there is more than one page.
        if (sImages.length > 1)
            mPager.setCurrentItem(getSelectedItem());

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            // Each newly selected page recomputes which menu item is offered for its image.
            public void onPageSelected(int position) {
                showHideMenu(sImages[position]);
                Logger.d("In View Pager", "Position  " + position);

            }
        });

        // Sets the initial menu state from the image shown first; the guard avoids indexing an
        // empty list.
        if (sImages.length > 0) {
            String imgPath = sImages[mPager.getCurrentItem()];
            showHideMenu(imgPath);
        }

        if (own) {
            txt_sender_name.setVisibility(View.GONE);
            txt_sent_time.setVisibility(View.GONE);
        } else {
            txt_sender_name.setVisibility(View.VISIBLE);
            txt_sent_time.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sets showInGallery to true when a file with the same name exists in the public image
     * directory, and to false when the path lies under the private directory. Otherwise it keeps
     * its previous value, so moving from a saved image to one that matches neither case still
     * offers "view". It then rebuilds the menu through onCreateOptionsMenu.
     */
    private void showHideMenu(String imgPath) {
        Logger.d("showHideMenu", FileBackend.getConversationsImageDirectory());
        this.currentImg = imgPath;

        String imageName = new File(currentImg).getName();

        if (new File(FileBackend.getConversationsPublicImageDirectoryWithUrl(imageName)).exists()) {
            showInGallery = true;
        } else {
            if (imgPath.startsWith(FileBackend.getConversationsPrivateImageDirectory())) {
                showInGallery = false;
            }
        }
        invalidateOptionsMenu();
        Logger.d("showHideMenu", imgPath);
        Logger.d("showHideMenu", FileBackend.getConversationsImageDirectory());

    }

    /**
     * Exactly one of view and save is made visible, driven by showInGallery.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.pic_view_menu, menu);

        if (showInGallery) {
            menu.findItem(R.id.action_view).setVisible(true);
            menu.findItem(R.id.action_save).setVisible(false);
        } else {
            menu.findItem(R.id.action_view).setVisible(false);
            menu.findItem(R.id.action_save).setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_view:
                try {
                    String imgName = new File(currentImg).getName();
                    imgName = FileBackend.getConversationsPublicImageDirectoryWithUrl(imgName);
                    Logger.d("Clicked", "file://" + imgName);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("file://" + imgName), "image/*");
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the first index whose path contains the tapped resource, or 0 when none was given or
     * none matches; example: "b.jpg" in ["/x/a.jpg", "/x/b.jpg"] gives 1.
     */
    private int getSelectedItem() {

        if (startResource == null) {
            return 0;
        }
        for (int ii = 0; ii < sImages.length; ii++) {
            Logger.d("In View Pager", "Resource List " + sImages[ii] + " Counter " + ii);
            Logger.d("In View Pager", "Tapped resource  " + startResource);
            if (sImages[ii].contains(startResource)) {
                return ii;
            }
        }
        return 0;
    }


    /**
     * The count is fixed at construction; each page fragment is created from its position alone.
     */
    public class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            return ImageDetailFragment.newInstance(position);
        }
    }

    /**
     * Home finishes the activity and returns true; every other item returns false after it is
     * handled.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            case R.id.action_save:
                // Copies the current file into the public directory under its own name, then
                // switches the menu to "view" and shows a toast; on an exception the state stays
                // unchanged.
                try {

                    String oldPath = currentImg;
                    String imageName = new File(currentImg).getName();
                    FileBackend.copyFile(oldPath, imageName, FileBackend.getConversationsPublicImageDirectory());
                    showInGallery = true;
                    invalidateOptionsMenu();
                    Toast.makeText(this, "Saved in Gallery", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case R.id.action_view:
                try {
                    String imgName = new File(currentImg).getName();
                    imgName = FileBackend.getConversationsPublicImageDirectoryWithUrl(imgName);
                    Logger.d("Clicked", "file://" + imgName);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("file://" + imgName), "image/*");
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
        return false;
    }

}
