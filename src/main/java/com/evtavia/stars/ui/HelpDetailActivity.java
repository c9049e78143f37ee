/*
 * Shows one help question passed in the "data" extra and opens its video when the video area is
 * tapped. The video id goes to YoutubePlayerActivity when the package checked by
 * Util.isPackageInstalled is present, and to VideoWebViewActivity otherwise, both under the
 * "video_id" extra.
 */
package com.evtavia.stars.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.HelpModel;
import com.evtavia.stars.utils.Util;

public class HelpDetailActivity extends AppCompatActivity {

    RelativeLayout video_layout;
    HelpModel model;

    @Override
    protected void attachBaseContext(Context newBase) {
        newBase = StarsApplication.createLocaleConfiguration(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The "data" extra must hold a serialized HelpModel; without it getSerializableExtra gives
        // null and the title and question calls below fail.
        model = (HelpModel) getIntent().getSerializableExtra("data");
        // add back arrow to toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(model.getQuestion());
        }
        video_layout = findViewById(R.id.video_layout);
        TextView txt_question = findViewById(R.id.txt_question);
        txt_question.setText(model.getQuestion());
        video_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches pass the same video id; only the activity that plays it differs.
                if(Util.isPackageInstalled(HelpDetailActivity.this,"com.google.android.youtube")){
                    Intent intent = new Intent(HelpDetailActivity.this, YoutubePlayerActivity.class);
                    intent.putExtra("video_id", model.getVideoId());
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(HelpDetailActivity.this, VideoWebViewActivity.class);
                    intent.putExtra("video_id", model.getVideoId());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The back arrow closes the screen, and the event still falls through to the
            // superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
