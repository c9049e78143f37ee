package com.evtavia.stars.utils;

import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;

/**
 * Follows the download of a gallery item. Called on the main thread; the views given are the
 * caller's own, which it updates itself.
 */
public abstract class GalleryDownloadCallBack {

    public GalleryDownloadCallBack(String resourceId, ProgressBar progressBar, ImageView imageView) {
    }

    public abstract void onDownloadProgressUpdated(Long progress);

    public abstract void onDownloadCompleted(String resourceId, File file);
}
