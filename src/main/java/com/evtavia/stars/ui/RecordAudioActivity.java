/*
 * Records microphone audio into an AAC file in an MPEG-4 container and hands its path and length
 * back to the calling activity. onCreate picks the output path and starts recording at once.
 * processRecordButton toggles between starting and the stop-and-send path, while a 30 second
 * CountDownTimer fills the progress bar and sends by itself when it runs out. The timer, the
 * buttons and onPause all share the mIsRecording flag, and saveFile decides in onDestroy whether
 * the file is kept.
 */
package com.evtavia.stars.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evtavia.stars.R;
import com.evtavia.stars.persistance.FileBackend;
import com.brivania.common.Logger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class RecordAudioActivity extends Activity
{
	/**
	 * Static, so every instance shares it; each onCreate overwrites it through setFileName, and it
	 * stays null when the directory cannot be created.
	 */
	private static String mFileName;

	private MediaRecorder mRecorder = null;

	private Button mRecord;

	private Button mCancel;

	private ImageButton mReset;

	private ProgressBar mProgBar;

	private Boolean mIsRecording = false;

	private void startRecording()
	{
		try
		{
			mRecorder = new MediaRecorder();

			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

			mRecorder.setOutputFile(mFileName);

			mRecorder.prepare();
			mRecorder.start();
		}
		catch (Exception e)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(
							RecordAudioActivity.this,
							"Sorry, there is an error with recording audio on this device",
							Toast.LENGTH_LONG).show();
				}
			});
			// On failure the caller receives the stack trace text under the EXCEPTION extra, and
			// the activity closes without any FILE extra.
			mIsRecording = false;
			Intent output = new Intent();
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			output.putExtra("EXCEPTION", errors.toString());
			Logger.d("AudioRecordTest", "prepare() failed " + errors.toString());

			setResult(Activity.RESULT_OK, output);
			finish();
		}
	}

	private void stopRecording()
	{
		try
		{
			// Null after a cancel, a reset or an earlier stop, so repeated calls do nothing; if
			// stop throws, the catch leaves mRecorder set and unreleased.
			if (mRecorder != null)
			{
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Grows by 250 per timer tick while recording, so it holds elapsed milliseconds;
	 * processRecordButton divides it by 1000.
	 */
	private int seconds = 0;

	private View.OnClickListener RecordListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.record_button:
				processRecordButton();
				break;

			case R.id.cancel_button:
				if (mRecorder != null)
				{
					mRecorder.release();
					mRecorder = null;
				}

				setResult(Activity.RESULT_CANCELED);
				finish();
				break;

			case R.id.reset_button:
				processResetButton();
				break;
			}

		}

	};

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.record_audio);

		mRecord = findViewById(R.id.record_button);
		mCancel = findViewById(R.id.cancel_button);
		mReset = findViewById(R.id.reset_button);

		mProgBar = findViewById(R.id.record_progress);

		mRecord.setOnClickListener(RecordListener);
		mCancel.setOnClickListener(RecordListener);
		mReset.setOnClickListener(RecordListener);

		setFileName();

		processRecordButton();

	}

	private void setFileName()
	{
		String timestamp = (Long.valueOf(System.currentTimeMillis() / 1000))
				.toString();
		String imageDir = FileBackend.getConversationsImageDirectory();
		File imgDir = new File(imageDir);
		boolean success = imgDir.exists();
		if (!success)
		{
			success = imgDir.mkdirs();
		}
		if (!success)
		{
			Logger.d("Record Audio", "failed to create directory");
			mFileName = null;
		}
		else
		{

			// The directory string is joined with no separator added, so the file lands inside it
			// only if that string ends with one; 5000 ms, for example, gives the name "5.m4a".
			mFileName = imageDir.concat(timestamp).concat(".m4a");
		}

	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The reset stops and releases the recorder; this second release covers the case where
		// stop threw and left mRecorder set.
		processResetButton();
		if (mRecorder != null)
		{
			mRecorder.release();
			mRecorder = null;
		}

	}

	private boolean saveFile = false;

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Logger.d("Audio", "onDestroy " + mIsRecording);
		// Only the send path sets saveFile, so a cancel or a recording failure removes the file.
		if ((saveFile == false))
		{
			deleteFileIfExists();
		}

	}

	private void deleteFileIfExists()
	{
		try
		{
			File check = new File(mFileName);
			if (check.exists())
			{
				check.delete();
			}
			Logger.d("Audio", "onDestroy - DELETED " + mFileName);
		}
		catch (Exception e)
		{

		}
	}

	private void processRecordButton()
	{
		if (mIsRecording)
		{
			mRecord.setText("Sending ..");
			mRecord.invalidate();
			mIsRecording = false;
			mReset.setVisibility(View.INVISIBLE);

			stopRecording();

			Intent output = new Intent();
			output.putExtra("FILE", mFileName);
			// Ticks add 250 each, so 10 ticks give 2500 and an extra of 2; integer division drops
			// the partial second.
			output.putExtra("SECONDS", (seconds / 1000));
			setResult(Activity.RESULT_OK, output);
			saveFile = true;
			finish();
		}
		else
		{
			mIsRecording = true;
			mRecord.setText("Send");
			mReset.setVisibility(View.VISIBLE);
			startRecording();
			updateProgBar();
		}
	}

	private void processResetButton()
	{
		mIsRecording = false;
		mReset.setVisibility(View.INVISIBLE);
		mProgBar.setProgress(0);
		mRecord.setText("Record");

		seconds = 0;
		stopRecording();
	}

	private void updateProgBar()
	{
		new CountDownTimer(30000, 250) // total time,
										// interval
										// for call
		{

			@Override
			public void onTick(long millisUntilFinished)
			{
				// Elapsed time in quarter seconds: with 29750 ms left, (30000 - 29750) / 250 gives
				// 1.
				int i = (int) (30000 - millisUntilFinished) / 250;
				if (mIsRecording)
				{
					mProgBar.setProgress(i);
					seconds = seconds + 250;
				}
				else
				{
					Logger.d("Counter", "Stopped");
					this.cancel();
				}
			}

			@Override
			public void onFinish()
			{
				// Reaching 30 seconds while still recording runs the send path, so a recording
				// never runs longer than the timer.
				if (mIsRecording)
					processRecordButton();
			}
		}.start();

	}
}
