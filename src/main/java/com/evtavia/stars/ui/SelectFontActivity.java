/*
 * Lets the user pick a font style from a list and returns the choice to the caller. Tapping a row
 * derives the font code from that row's view tag and highlights the row. Home, done and back all
 * end in onBackPressed, which hands back selected_font and index.
 */
package com.evtavia.stars.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectFontActivity extends AppCompatActivity {

    private ListView styles;
    private String selected_font_code;
    /**
     * Index of the last tapped row, sent back as the index extra; 0 until a row is tapped.
     */
    private int style_row_id = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context passes through StarsApplication.createLocaleConfiguration, so resources
        // resolve against the context it returns.
        super.attachBaseContext(StarsApplication.createLocaleConfiguration(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_font);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Select Font");
        styles = findViewById(R.id.add_style_listview);

        final styleListAdapter adapter = new styleListAdapter(this);
        styles.setAdapter(adapter);
        styles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int i, long arg3) {

                // The font code comes from the row view's tag, not from the adapter position.
                selected_font_code = get_font_code(arg1.getTag().toString());
                style_row_id = i;
                adapter.setSelection(i);
                adapter.notifyDataSetChanged();
            }
        });
        // The caller's index extra highlights a row on entry; it is -1 when absent.
        int index = getIntent().getIntExtra("index",-1);
        adapter.setSelection(index);
        adapter.notifyDataSetChanged();
    }

    /**
     * The tag is either the plain word system or JSON whose n field holds the code; unparsable
     * JSON yields an empty string.
     */
    private String get_font_code(String json_code) {

        if (json_code.equals("system")) {
            return "system";
        }

        try {
            JSONObject jsonObject = new JSONObject(json_code);
            return jsonObject.getString("n");
        } catch (JSONException e) {

            return "";
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent=new Intent();
        intent.putExtra("selected_font",selected_font_code);
        intent.putExtra("index",style_row_id);
        // RESULT_OK is set only after a row was tapped on this screen; otherwise finish returns
        // the activity's default cancelled result, so a preselected index alone sends nothing
        // back.
        if (selected_font_code != null)
            setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_done:
                onBackPressed();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items.
        return true;
    }

}
