/*
 * Loads the stored quick messages from the database into a plain list, and tapping one returns its
 * text as the "qm" extra with RESULT_OK and closes. The add button opens
 * AddNewQuickMessageActivity and passes on the caller's "vid" and "vpass" extras. A message it
 * returns as "added_qm" is appended to the list on screen without reloading from the database.
 */
package com.evtavia.stars.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.QuickMessage;
import com.evtavia.stars.persistance.DatabaseBackend;

import java.util.ArrayList;

/**
 * Lists the stored quick messages; the one tapped goes back as "qm". "+" adds a new one.
 */
public class SelectQuickMessageActivity extends Activity {

    /**
     * Request code that marks the add screen's result.
     */
    private static final int REQUEST_ADD = 1;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_quick_message);
        ArrayList<String> texts = new ArrayList<>();
        for (QuickMessage message : DatabaseBackend.getInstance(this).getQuickMessages()) {
            texts.add(message.getMessage());
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, texts);
        ListView list = findViewById(R.id.quick_message_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Reads from the adapter, so messages added during this visit can be picked too.
            setResult(RESULT_OK, new Intent().putExtra("qm", adapter.getItem(position)));
            finish();
        });
        findViewById(R.id.btn_add_quick_message).setOnClickListener(v -> {
            Intent add = new Intent(this, AddNewQuickMessageActivity.class);
            add.putExtra("vid", getIntent().getStringExtra("vid"));
            add.putExtra("vpass", getIntent().getStringExtra("vpass"));
            startActivityForResult(add, REQUEST_ADD);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD && resultCode == RESULT_OK) {
            // Only the text is kept, since the list holds strings, not QuickMessage objects.
            adapter.add(((QuickMessage) data.getSerializableExtra("added_qm")).getMessage());
        }
    }
}
