/*
 * Displays one page of the picture pager, chosen by the path passed to newInstance. Paths ending
 * in ".mp4" show a frame from the video with a play button that opens VideoPlayerActivity. Any
 * other path is loaded straight into the gallery image view by Glide.
 */
package com.evtavia.stars.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.evtavia.stars.R;
import com.evtavia.stars.ui.VideoPlayerActivity;
import com.evtavia.stars.ui.XmppActivity;
import com.evtavia.stars.utils.ImageViewZoom;
import com.evtavia.stars.utils.MediaFileUtils;

public class PictureViewFragment extends Fragment {
    Context mContext;
    public PictureViewFragment() {
        // Required empty public constructor
    }

    /**
     * The path travels in the arguments bundle, and onCreateView reads it back from there.
     */
    public static PictureViewFragment newInstance(int pos,String path) {
        PictureViewFragment fragment = new PictureViewFragment();
        Bundle args = new Bundle();
        args.putInt("position", pos);
        args.putString("path", path);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext=context;
    }

    @Override
    public  View onCreateView(LayoutInflater inflater, ViewGroup container,

                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.picture_full_item, container, false);
        view.setBackgroundColor(Color.BLACK);
        String path = getArguments().getString("path");
        ImageView gallery_imageView=view.findViewById(R.id.gallery_imageView);
        ImageView video_imageview=view.findViewById(R.id.video_imageview);
        ImageView img_play=view.findViewById(R.id.img_play);
        // The listener is set in both branches, but the play button is visible only for video
        // paths.
        img_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayerActivity.startPlayer(mContext,path);
            }
        });
        // The check is case-sensitive: "clip.mp4" takes the video branch, while "clip.MP4" or
        // "photo.jpg" take the image branch.
        if (path.endsWith(".mp4")){
            gallery_imageView.setVisibility(View.GONE);
            video_imageview.setVisibility(View.VISIBLE);
            img_play.setVisibility(View.VISIBLE);
            Uri uri = Uri.parse(path);
            // Requires the host to be an XmppActivity, since the context is cast to it; the
            // returned frame bitmap is then shown through Glide with a placeholder.
            Bitmap bitmap=MediaFileUtils.getThumbnailforVideo((XmppActivity) getContext(), this.getContext(),null, uri);
            Glide.with(mContext).load(bitmap).placeholder(R.drawable.placeholder).into(video_imageview);
        }else{
            gallery_imageView.setVisibility(View.VISIBLE);
            video_imageview.setVisibility(View.GONE);
            img_play.setVisibility(View.GONE);
            Glide.with(mContext).load(path).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(gallery_imageView);
        }

        return view;
    }

}
