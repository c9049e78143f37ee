// Stand-in for AndExoPlayerView, which no registry here serves: only the members the app calls.
// Plays with the platform's VideoView and MediaController instead of ExoPlayer.
package com.potyvideo.library;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;
import java.util.HashMap;

public class AndExoPlayerView extends FrameLayout {
    private final VideoView videoView;
    private final MediaController controller;
    private boolean playWhenReady;
    private boolean prepared;
    private int showTimeOut = 3000;

    public AndExoPlayerView(Context context) {
        this(context, null);
    }

    public AndExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        controller = new MediaController(context);
        controller.setAnchorView(this);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(player -> {
            prepared = true;
            if (playWhenReady) {
                videoView.start();
            }
            if (isAttachedToWindow()) {
                controller.show(showTimeOut);
            }
        });
    }

    /** A file path or a URI string; the headers are sent when the source is fetched over HTTP. */
    public void setSource(String source, HashMap<String, String> extraHeaders) {
        prepared = false;
        Uri uri = source.startsWith("/") ? Uri.fromFile(new File(source)) : Uri.parse(source);
        videoView.setVideoURI(uri, extraHeaders);
    }

    /** How long, in milliseconds, the controls stay up when shown. */
    public void setShowTimeOut(int milliseconds) {
        showTimeOut = milliseconds;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (!prepared) {
            return;
        }
        if (playWhenReady) {
            videoView.start();
        } else {
            videoView.pause();
        }
    }
}
