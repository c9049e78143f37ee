/*
 * Shows one gallery item full-screen, an image or a video frame with a play button. newInstance
 * puts an index and a Gallery into the arguments, and onCreate reads them back. onCreateView asks
 * the activity's xmppConnectionService to fetch the media by its res id, with a
 * GalleryDownloadCallBack that reports progress and completion. showUI moves each update to the UI
 * thread: it fills the progress bar, or it loads the finished file with Glide, stores its path and
 * passes it to the OnDownloaded listener. For type 6 items, the play button opens that stored path
 * in an external video player.
 */
package com.evtavia.stars.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.Gallery;
import com.evtavia.stars.ui.XmppActivity;
import com.evtavia.stars.utils.GalleryDownloadCallBack;
import com.evtavia.stars.utils.ImageViewZoom;
import com.evtavia.stars.utils.OnDownloaded;
import com.brivania.common.Logger;

import java.io.File;
import java.util.List;

/*
 * Shows the detail view of an image or video of the gallery.
 */
public class PictureDetailFragment extends Fragment {

    /**
     * Used only in the log tag; -1 when there are no arguments.
     */
    private int mImageNum;
    XmppActivity activity;
    String title,path;
    /**
     * Must be set through updateLocalPathList before a download completes with a non-null res id,
     * because showUI calls it without a null check.
     */
    OnDownloaded downloaded;
    Gallery gallery;
    /**
     * Set only on download completion. The play button stays hidden until then, so a tap always
     * sees the downloaded path.
     */
    String localPath = "";

    public static PictureDetailFragment newInstance(final int imageNum, Gallery gallery) {
        final PictureDetailFragment f = new PictureDetailFragment();
        final Bundle args = new Bundle();
        args.putInt("resId", imageNum);
        args.putSerializable("data", gallery);
        f.setArguments(args);
        return f;
    }


    public void updateLocalPathList(OnDownloaded downloaded) {
        this.downloaded = downloaded;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (XmppActivity) context;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageNum = getArguments() != null ? getArguments().getInt("resId") : -1;
        // Read without a null check, so the fragment must be built by newInstance or otherwise
        // given a "data" argument.
        gallery = (Gallery) getArguments().getSerializable("data");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The gallery res id is both the download key and the id given back to the listener.
        path = gallery.getRes_id();
        title = gallery.getTitle();
        final View v = inflater.inflate(R.layout.media_image_view, container, false);
        v.setBackgroundColor(Color.BLACK);
        final ImageViewZoom mImageView = v.findViewById(R.id.gallery_imageView);
        final ProgressBar progressBar = v.findViewById(R.id.progressBar);
        final ImageView img_video = v.findViewById(R.id.img_video);
        img_video.setVisibility(View.GONE);
        TextView txt_img_title = v.findViewById(R.id.txt_img_title);
        txt_img_title.setText(title);
        // With a max of 100, progress values act as percentages; 42 fills 42% of the bar.
        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE);
        img_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Type 6 is a video: open the downloaded file in an external player
                if(gallery.getType() == 6) {
                    try {

                        File file = new File(localPath);
                        // The authority is the package name plus ".provider" and must match a
                        // FileProvider declared in the app manifest.
                        Uri contentUri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".provider", file);
                        Intent intent = new Intent();
                        intent.setDataAndType(contentUri, "video/*");
                        intent.setAction(Intent.ACTION_VIEW);
                        // Read access alone is granted to every app that can handle the intent.
                        List<ResolveInfo> resolvedIntentActivities = activity.getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                            String packageName = resolvedIntentInfo.activityInfo.packageName;
                            activity.getApplicationContext().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // NEW_TASK is required because the intent is started from the application
                        // context, not an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        StarsApplication.getInstance().getApplicationContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "Something went wrong.", Toast.LENGTH_SHORT).show();
                    }
                }


            }
        });

        Logger.e("PictureDetailFrag:" + mImageNum, path);
        activity.xmppConnectionService.checkAndDownloadMedia(path, new GalleryDownloadCallBack(path, progressBar, mImageView) {
            @Override
            public void onDownloadProgressUpdated(Long progress) {
                // A null file sends showUI down its progress-only branch.
                showUI(null, progressBar, mImageView, null, progress, img_video);
            }

            @Override
            public void onDownloadCompleted(String res_id, File downloadedFile) {
                Logger.e("onDownloadCompleted", downloadedFile.getAbsolutePath());
                localPath = downloadedFile.getAbsolutePath();
                // The 0L progress is ignored here, because a non-null file takes the display
                // branch.
                showUI(res_id, progressBar, mImageView, downloadedFile, 0L, img_video);
            }
        });


        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setAdjustViewBounds(false);

         return v;
    }

    private void showUI(String res_id, ProgressBar progressBar, ImageViewZoom mImageView, File downloadedFile, long progress, ImageView img_video) {

        // Callbacks may arrive off the main thread, and views can only be touched on the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadedFile != null) {
                    img_video.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                    mImageView.setVisibility(View.VISIBLE);
                    String filePath = downloadedFile.getAbsolutePath();
                    Logger.d("PictureImage",filePath);
                    // Glide is bound to the application context, so the load doesn't follow the
                    // fragment's lifecycle. The decoded result is disk-cached, and
                    // R.drawable.empty shows if loading fails.
                    Glide.with(activity.getApplicationContext())
                            .load(filePath)
                            .apply(RequestOptions
                                    .diskCacheStrategyOf(DiskCacheStrategy.RESOURCE)
                                    .error(R.drawable.empty))
                            .placeholder(R.drawable.black_box)
                            .into(mImageView);

                    // Type 5 has no play button
                    if (gallery.getType() == 5) {
                        img_video.setVisibility(View.GONE);
                    } else {
                        img_video.setVisibility(View.VISIBLE);
                    }

                    // The callback always gives a null res id for progress updates, so only
                    // completions reach the listener.
                    if (res_id != null) {
                        downloaded.downloaded(filePath, res_id);
                    }
                } else {
                    img_video.setVisibility(View.GONE);
                    // The long progress is cast to int for the bar, whose max is 100.
                    progressBar.setProgress((int) progress);
                }
            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


}
