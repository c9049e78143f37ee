package com.evtavia.stars.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;

/**
 * Follows the download of one resource of a message, together with the views that show it.
 * Called on the main thread.
 */
public abstract class DownloadCallBack {

    protected final String downloadCallBackResourceId;
    protected final ProgressBar downloadCallBackProgressBar;
    protected final ImageView downloadCallBackImageView;

    public DownloadCallBack(String resourceId, ProgressBar progressBar, ImageView imageView) {
        this.downloadCallBackResourceId = resourceId;
        this.downloadCallBackProgressBar = progressBar;
        this.downloadCallBackImageView = imageView;
    }

    public abstract void onDownloadProgressUpdated(Long progress);

    public abstract void onDownloadCompleted(File file);

    public void onDownloadErrorOccurred() {
        downloadCallBackProgressBar.setVisibility(View.GONE);
    }
}
