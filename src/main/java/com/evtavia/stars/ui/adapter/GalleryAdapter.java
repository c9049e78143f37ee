/*
 * Shows gallery media in a RecyclerView grid, each cell filled once the connection service has the
 * file downloaded. Binding asks the service for the media by resource id. Its callback switches
 * the cell from progress bar to image, and on completion loads the file with Glide on the main
 * thread. Tapping a cell opens a full picture viewer with the whole list and the tapped position,
 * using a shared-element transition.
 */
package com.evtavia.stars.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evtavia.stars.R;
import com.evtavia.stars.entities.Gallery;
import com.evtavia.stars.ui.ViewAllPictureActivity;
import com.evtavia.stars.ui.XmppActivity;
import com.evtavia.stars.utils.GalleryDownloadCallBack;
import com.brivania.common.Logger;

import java.io.File;
import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {
    private XmppActivity activity;

    private ArrayList<Gallery> list;

    public GalleryAdapter(XmppActivity act, ArrayList<Gallery> list) {
        this.activity = act;
        this.list = list;
    }

    /**
     * Only swaps the list reference and never notifies the RecyclerView, so callers must do so
     * themselves.
     */
    public void addData(ArrayList<Gallery> list) {
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.media_image_grid_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Gallery gallery = list.get(position);
        // Only type 6 shows the img_video overlay, and every other type hides it, so recycled
        // cells lose a stale overlay.
        if (gallery.getType() == 6) {
            holder.img_video.setVisibility(View.VISIBLE);
        } else {
            holder.img_video.setVisibility(View.GONE);
        }

        final String resId = gallery.getRes_id();
        Logger.e("onBindView::" + position, resId);
        holder.txt_img_title.setVisibility(View.GONE);

        holder.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, ViewAllPictureActivity.class);
                // The full list and the index go to the viewer. The transition name "image" pairs
                // this ImageView with the viewer's shared element.
                i.putExtra("position", position);
                i.putExtra("list", list);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, holder.mImageView, "image");
                activity.startActivity(i, options.toBundle());
            }
        });
        // The callback is built with the resource id and the cell's views. Its methods refer to
        // the holder, so on a recycled cell they update whatever item that holder shows by then.
        activity.xmppConnectionService.checkAndDownloadMedia(resId, new GalleryDownloadCallBack(resId, holder.progressBar, holder.mImageView) {
            @Override
            public void onDownloadProgressUpdated(Long percentage) {
                // Progress only swaps the progress bar for the image view. Passing null skips the
                // Glide load.
                showUI(holder.progressBar, holder.mImageView, null);
            }

            @Override
            public void onDownloadCompleted(String refId, File downLoadedFile) {
                Logger.e("onDownloadCompleted " + position, downLoadedFile.getAbsolutePath());
                showUI(holder.progressBar, holder.mImageView, downLoadedFile);
            }
        });
    }

    /**
     * The view changes are posted with runOnUiThread, so they run on the main thread whichever
     * thread the download callback comes from.
     */
    private void showUI(final ProgressBar progressBar, final ImageView mImageView, final File downloadedFile) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                mImageView.setVisibility(View.VISIBLE);
                if (downloadedFile != null) {
                    // Caches the decoded, transformed resource on disk, then shows a 25% thumbnail
                    // first and the center-cropped full image when it is ready.
                    RequestBuilder<Drawable> thumbnailRequest = Glide
                            .with(activity.getApplicationContext())
                            .load(downloadedFile)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                    thumbnailRequest.centerCrop()
                            .thumbnail(0.25f)
                            .into(mImageView);
                }
            }

        });
    }

    @Override
    public int getItemCount() {
        // The count comes from the current list, so a list passed to addData is used once the
        // adapter is notified.
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mImageView;
        TextView txt_img_title;
        ProgressBar progressBar;
        ImageView img_video;

        public ViewHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.gallery_imageView);
            progressBar = view.findViewById(R.id.progressBar);
            txt_img_title = view.findViewById(R.id.txt_img_title);
            img_video = view.findViewById(R.id.img_video);
        }
    }
}
