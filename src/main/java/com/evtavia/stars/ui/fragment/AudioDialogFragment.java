/*
 * Plays one audio file in a dialog that holds a media player view. show packs the path into the
 * arguments under "path", and onCreateView reads it and loads the player once. onResume starts
 * playback and onStop pauses it, so playback follows whether the dialog is on screen.
 */
package com.evtavia.stars.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.evtavia.stars.R;
import com.potyvideo.library.AndExoPlayerView;

import java.util.HashMap;

public class AudioDialogFragment extends DialogFragment {
    AndExoPlayerView andExoPlayerView;
    View view;

    public static void show(AppCompatActivity activity, String path) {
        Bundle b = new Bundle();
        b.putString("path", path);
        AudioDialogFragment fragment = new AudioDialogFragment();
        fragment.setArguments(b);
        // Shown under an empty tag, so no specific tag identifies this fragment in the manager.
        fragment.show(activity.getSupportFragmentManager(), "");
    }

    public AudioDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature is requested here, before the dialog's content is set, because
        // window features must be requested before content is added.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // hide the default title for Dialog
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in the field. A second onCreateView on the same instance
        // returns it without loading the source again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_audio_dialog, container, false);
            String path = getArguments().getString("path");
            andExoPlayerView = view.findViewById(R.id.andExoPlayerView);
            andExoPlayerView.setSource(path, new HashMap<>());
            andExoPlayerView.setShowTimeOut(3600000);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on the player set in onCreateView, which runs before onResume.
        andExoPlayerView.setPlayWhenReady(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check covers a stop that comes before any view was created.
        if (andExoPlayerView != null)
            andExoPlayerView.setPlayWhenReady(false);
    }
}
