/*
 * Lists the app's how-to questions and plays the matching video when one is tapped. onCreate
 * builds the toolbar and a list of twelve question and video-file pairs, and addView inflates one
 * cell per pair into the container and wires its title to start VideoPlayerActivity with the full
 * video address.
 */
package com.evtavia.stars.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.HelpModel;

import java.util.ArrayList;

public class HelpActivity extends AppCompatActivity {

    LinearLayout container;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is swapped before super so that resources, including the question strings
        // read in onCreate, come from the wrapped context.
        newBase = StarsApplication.createLocaleConfiguration(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // add back arrow to toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.help_header);
        }
        container = findViewById(R.id.container);
        ArrayList<HelpModel> list = new ArrayList<>();
        list.add(new HelpModel(getString(R.string.how_to_add_star), "add_friend.mp4"));
        list.add(new HelpModel(getString(R.string.how_to_use_stars_video_call), "video_call.mp4"));
        list.add(new HelpModel(getString(R.string.how_to_set_nick_name), "change_nickname.mp4"));
        list.add(new HelpModel(getString(R.string.how_to_add_style), "message_style.mp4"));
        list.add(new HelpModel(getString(R.string.how_to_use_quick_message), "quick_message.mp4"));
        list.add(new HelpModel(getString(R.string.how_to_join_group), "join_group.mp4"));
        list.add(new HelpModel(getString(R.string.how_to_invite_without_phone_and_email), "invite_without_phone.mp4"));
        list.add(new HelpModel(getString(R.string.how_to_invite), "invite_friend.mp4"));
        list.add(new HelpModel(getString(R.string.how_to_delete_group), "delete_group.mp4"));
        list.add(new HelpModel(getString(R.string.how_to_delete_contact), "delete_friend.mp4"));
        list.add(new HelpModel(getString(R.string.how_to_create_group), "create_group.mp4"));
        list.add(new HelpModel(getString(R.string.how_to_change_profile_info), "change_profile_info.mp4"));
        addView(list);
    }

    private void addView(ArrayList<HelpModel> list) {
        // Clearing first means a repeated call rebuilds the list instead of adding a second copy
        // of every cell.
        container.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (HelpModel model : list) {
            // Inflated without attaching so the cell gets the container's layout parameters, then
            // added once with addView.
            View view = inflater.inflate(R.layout.cell_help, container, false);
            TextView txt_question = view.findViewById(R.id.txt_title);
            txt_question.setText(model.getQuestion());
            container.addView(view);
            // Only the title text reacts to taps, not the rest of the cell.
            txt_question.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The address is a fixed base path with the model's file name appended, for
                    // example ending in "add_friend.mp4"; the base path does not change with the
                    // locale.
                    String url_path = "https://media.videohost.example/media/en/Android/" + model.getVideoId();
                    VideoPlayerActivity.startPlayer(HelpActivity.this, url_path);
                }
            });
        }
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
