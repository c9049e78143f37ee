/*
 * Plays a local media file whose path arrives as an Intent extra. startPlayer builds that Intent,
 * onCreate hands the path to the player view and shows an audio image for audio extensions, and
 * onResume and onStop toggle play-when-ready so playback follows the activity's visibility.
 */
package com.evtavia.stars.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.databinding.ActivityVideoPlayerBinding;

import java.io.File;
import java.util.HashMap;

public class VideoPlayerActivity extends AppCompatActivity {

    ActivityVideoPlayerBinding binding;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's locale configuration before the framework attaches
        // it.
        newBase = StarsApplication.createLocaleConfiguration(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityVideoPlayerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.imgBack.setOnClickListener((v) -> finish());
        String path = getIntent().getStringExtra("path");
        // A missing extra gives a null path, which new File rejects, so callers should go through
        // startPlayer with a real path.
        File file = new File(path);
        binding.andExoPlayerView.setSource(path, new HashMap<>());
        String name = file.getName();
        // The check is case-sensitive: "a.mp3" shows the audio image, but "a.MP3" hides it.
        if(name.endsWith(".mp3") || name.endsWith(".m4a") || name.endsWith(".wav"))
            binding.imgAudio.setVisibility(View.VISIBLE);
        else binding.imgAudio.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        binding.andExoPlayerView.setPlayWhenReady(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        binding.andExoPlayerView.setPlayWhenReady(false);
    }

    public static void startPlayer(Context context, String path){
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }
}
