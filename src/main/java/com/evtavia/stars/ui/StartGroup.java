/*
 * Collects a group name and passes it on to contact selection. The create action trims the input
 * and requires at least three characters before it launches SelectGroupContacts. The untrimmed
 * name is sent in the conf_name extra. Back and Up both go through backPress, which returns to
 * StartConversationNewActivity without animation when the screen was opened with the
 * start_conversation extra.
 */
package com.evtavia.stars.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;

public class StartGroup extends AppCompatActivity
{
	/**
	 * Holds the group-name input; its TextInputLayout shows the validation error.
	 */
	private EditText conf_name;
	TextInputLayout group_name_layout;

	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(StarsApplication.createLocaleConfiguration(newBase));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_group);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		conf_name = findViewById(R.id.enter_group_name);
		group_name_layout = findViewById(R.id.group_name_layout);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_start_conference, menu);
		return true;
	}

	/**
	 * Opened from the start-conversation screen, it re-launches that screen; otherwise it simply
	 * finishes.
	 */
	private void backPress() {

		if (getIntent().getBooleanExtra("start_conversation", false)) {
			finish();
			Intent intent = new Intent(StartGroup.this, StartConversationNewActivity.class);

			// The flag and the zero transitions together suppress the switch animation.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			overridePendingTransition(0, 0);
			startActivity(intent);
		}
		else finish();
	}

	@Override
	public void onBackPressed()
	{
		backPress();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_create_group) {

			// Clears any earlier error so a valid retry does not keep the old message.
			group_name_layout.setError(null);

			// Length is checked after trimming; for example "  ab " trims to "ab", length 2, which
			// shows the error and keeps focus in the field.
			if (conf_name.getText().toString().trim().length() < 3) {
				group_name_layout.setError(getString(R.string.enter_group_name_error));
				conf_name.requestFocus();
				return false;
			}
			// The item is disabled only while startActivity is called, then enabled again.
			item.setEnabled(false);
			displayToast(conf_name.getText().toString());

			Intent sendIntent = new Intent(StartGroup.this, SelectGroupContacts.class);
			// The untrimmed text is sent, so surrounding spaces reach SelectGroupContacts.
			sendIntent.putExtra("conf_name", conf_name.getText().toString());
			startActivity(sendIntent);
			item.setEnabled(true);
			return true;
		}

		// After backPress this case also falls through to the superclass handler.
		if (id == android.R.id.home) {
			this.backPress();
		}

		return super.onOptionsItemSelected(item);
	}

	private void displayToast(final String conf_name) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(StartGroup.this,
						getString(R.string.creating_group_s, conf_name),
						Toast.LENGTH_SHORT).show();

			}
		});
	}
}
