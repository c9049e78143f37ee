/*
 * Holds typed references to the video player layout: an AndExoPlayerView plus audio and back
 * images, under a RelativeLayout root. Both inflate overloads end in bind, which resolves three
 * ids in order and throws NullPointerException naming the first missing one.
 */
package com.evtavia.stars.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evtavia.stars.R;
import com.potyvideo.library.AndExoPlayerView;

public final class ActivityVideoPlayerBinding {
  /**
   * Typed RelativeLayout, unlike the LinearLayout roots of the other bindings, because bind casts
   * the root to it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AndExoPlayerView andExoPlayerView;

  @NonNull
  public final ImageView imgAudio;

  @NonNull
  public final ImageView imgBack;

  private ActivityVideoPlayerBinding(@NonNull RelativeLayout rootView,
      @NonNull AndExoPlayerView andExoPlayerView, @NonNull ImageView imgAudio,
      @NonNull ImageView imgBack) {
    this.rootView = rootView;
    this.andExoPlayerView = andExoPlayerView;
    this.imgAudio = imgAudio;
    this.imgBack = imgBack;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the returned view is this layout's root; attaching, if asked,
    // happens next and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_video_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoPlayerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // E.g. with img_audio missing, the player view is found, id becomes R.id.img_audio, and the
    // break hands that id to the resource-name lookup.
    missingId: {
      id = R.id.andExoPlayerView;
      AndExoPlayerView andExoPlayerView = rootView.findViewById(id);
      if (andExoPlayerView == null) {
        break missingId;
      }

      id = R.id.img_audio;
      ImageView imgAudio = rootView.findViewById(id);
      if (imgAudio == null) {
        break missingId;
      }

      id = R.id.img_back;
      ImageView imgBack = rootView.findViewById(id);
      if (imgBack == null) {
        break missingId;
      }

      // Reached only with all three views present; the cast fails if the top element is not a
      // RelativeLayout.
      return new ActivityVideoPlayerBinding((RelativeLayout) rootView, andExoPlayerView, imgAudio,
          imgBack);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
