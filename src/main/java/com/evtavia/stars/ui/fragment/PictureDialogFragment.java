/*
 * Shows a full-screen dialog that previews one or more media paths, lets the user page through
 * them, delete items and add a caption before sending. onCreateView builds the view once and reads
 * a path list, a request code and an optional extra uri from the arguments. setupViewPager and
 * setupThumbnails then render the shared all_path list. The pager and the thumbnail strip are kept
 * in step: selecting a page redraws the strip, and tapping a thumbnail moves the pager and redraws
 * the strip. Sending dismisses the dialog and passes the request code and trimmed caption to the
 * listener given to setListener, if one was set before the tap.
 */
package com.evtavia.stars.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.evtavia.stars.R;

import java.util.ArrayList;

public class PictureDialogFragment extends DialogFragment {
    ViewPager viewPager;
    ImagePagerAdapter adapter;
    /**
     * Paths shown by both the pager and the thumbnail strip; delete edits this list in place, so
     * both views are rebuilt from it after each removal.
     */
    ArrayList<String> all_path;
    EditText ed_caption;
    LinearLayout horizontal_thumb_container;
    ImageView img_back,img_delete;
    LinearLayout action_send;
    HorizontalScrollView horizontal_view;
    View view;
    Context mContext;
    String uri;
    /**
     * Read from the arguments and handed back unchanged in onSendAction, so the caller can match
     * the send to its request.
     */
    int requestCode;
    public PictureDialogFragment() {
    }
    /**
     * Callback fired by the send button with the request code from the arguments and the caption
     * text after trimming.
     */
    public interface SendAction{
        void onSendAction(int requestCode,String comment);
    }
    SendAction action;
    public void setListener(SendAction action){
        this.action=action;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the inflater and Glide calls in setupThumbnails.
        mContext=context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ConversationsTheme_NoActionBar);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here because by onStart the dialog and its window exist.
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once per fragment instance; a later onCreateView call returns the
        // cached view without re-reading the arguments or rebuilding the pager.
        if (view==null){
            view= inflater.inflate(R.layout.fragment_picture, container, false);
            viewPager = view.findViewById(R.id.viewPager);
            img_back=view.findViewById(R.id.img_back);
            img_delete=view.findViewById(R.id.img_delete);
            action_send=view.findViewById(R.id.action_send);
            ed_caption=view.findViewById(R.id.ed_caption);
            horizontal_thumb_container=view.findViewById(R.id.horizontal_thumb_container);
            horizontal_view=view.findViewById(R.id.horizontal_view);
            horizontal_thumb_container.removeAllViews();
            img_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            img_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting the only remaining item just closes the dialog and leaves the list
                    // unchanged.
                    if (all_path.size()==1){
                        dismiss();
                    }
                    else{
                        // The selection moves back one position so it stays in range: deleting
                        // index 3 of 5 selects index 2, while deleting index 0 stays at 0, which
                        // now holds the old second item.
                        int i= viewPager.getCurrentItem();
                        all_path.remove(i);
                        setupViewPager(i==0?0:i-1);
                        setupThumbnails(all_path,i==0?0:i-1);
                    }
                }
            });
            action_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes even when no listener is set; a listener gets the caption
                    // trimmed, so "  hi  " arrives as "hi".
                    dismiss();
                    if (action!=null){

                        String trim = ed_caption.getText().toString().trim();
                        action.onSendAction(requestCode,trim);

                    }
                }
            });
            // The "list" argument must be present unless a non-empty "uri" is given, because
            // all_path.size() is called on it below.
            all_path=(ArrayList<String>)getArguments().getSerializable("list");
            requestCode=getArguments().getInt("requestCode");
            this.uri=getArguments().getString("uri");
            // A non-empty uri is appended after any listed paths, so list [a, b] with uri c shows
            // a, b, c, starting at a.
            if (uri!=null && ! uri.isEmpty()){
                if (all_path==null){
                    all_path= new ArrayList<>();
                }
                all_path.add(uri);
                // The uri now lives in the list, so a recreated dialog doesn't add it again.
                getArguments().putSerializable("list", all_path);
                getArguments().remove("uri");
            }
            setupViewPager(0);
            setupThumbnails(all_path,0);
        }

        return view;
    }
    private void setupViewPager(int i)
    {
        // A fresh adapter over the same list is installed on each call so the pager reflects
        // removals; setCurrentItem then picks the starting page.
        adapter = new ImagePagerAdapter(getChildFragmentManager(),all_path);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(i);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                // highlight the thumbnail of the selected page
                setupThumbnails(all_path,position);
            }
        });
    }

    /**
     * Creates one PictureViewFragment per path on demand; the pages are child fragments of this
     * dialog through the child fragment manager.
     */
    public class ImagePagerAdapter extends FragmentStatePagerAdapter {
        ArrayList<String> all_path;
        public ImagePagerAdapter(FragmentManager fm,ArrayList<String> all_path) {
            super(fm);
            this.all_path=all_path;
        }

        @Override
        public int getCount() {
            return all_path.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives its index and path as arguments.
            return PictureViewFragment.newInstance(position,all_path.get(position));
        }
    }
    /**
     * Rebuilds the strip from scratch on every call, and only the cell at pos gets a visible
     * border.
     */
    private void setupThumbnails(ArrayList<String> all_path,int pos) {
        horizontal_thumb_container.removeAllViews();
        // A single item hides the strip entirely, and no thumbnails are built in that case.
        if (all_path.size()>1){
            horizontal_view.setVisibility(View.VISIBLE);
        }else{
            horizontal_view.setVisibility(View.GONE);
        }
        if (all_path.size()>1) {
            LayoutInflater inflater = (LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int i=0;
            for (String url:all_path){
                final View cell = inflater.inflate(R.layout.cell_image_picture, horizontal_thumb_container, false);
                View v_border=cell.findViewById(R.id.view_border);
                ImageView img=cell.findViewById(R.id.imagView);
                // Thumbnails load at 100x100, and the empty drawable shows while loading or on
                // failure.
                Glide.with(mContext)
                        .load(url)
                        .override(100, 100)
                        .placeholder(R.drawable.empty)
                        .error(R.drawable.empty)
                        .into(img);
                if (i==pos){
                    v_border.setVisibility(View.VISIBLE);
                }else{
                    v_border.setVisibility(View.GONE);
                }
                // The index is stored on the cell because the loop counter changes each pass and
                // so cannot be captured by the click handler.
                cell.setTag(i);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index=(int)v.getTag();
                        viewPager.setCurrentItem(index);
                        setupThumbnails(all_path,index);
                    }
                });
                horizontal_thumb_container.addView(cell);
                i++;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stretches the dialog window to fill the screen in both directions.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
