/*
 * Shows a test screen whose card starts hidden and is revealed by a circular animation. The reveal
 * runs after 4000 ms, or whenever onShow is called from the view.
 */
package com.evtavia.stars.ui;

import android.animation.Animator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.evtavia.stars.R;

public class TestActivity extends XmppActivity {
	CardView cardView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		cardView = findViewById(R.id.cardView);
		cardView.setVisibility(View.GONE);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				// Skips the reveal if the activity has been destroyed during the 4000 ms delay.
				if (!isDestroyed())
					show();
			}
		}, 4000);

	}

	public void onShow(View view) {
		show();
	}

	private void show() {
		// get the center for the clipping circle
		cardView.setVisibility(View.VISIBLE);
		// The reveal circle is centred on the card, using its current laid-out size.
		int centerX = cardView.getWidth() / 2;
		int centerY = cardView.getHeight() / 2;

		// get the final radius for the clipping circle
		int startRadius = 0;
		// The distance from centre to corner covers the whole card; a 200×100 card gives centre
		// (100, 50) and a radius of about 111.8.
		float endRadius = (float) Math.hypot(centerX, centerY);


		// create the animator for this view (the start radius is zero)
		Animator anim = ViewAnimationUtils.createCircularReveal(cardView, centerX, centerY, startRadius, endRadius);

		anim.setDuration(500);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		// start the animation
		anim.start();
	}


	/**
	 * Empty, so backend connection needs no handling on this screen.
	 */
	@Override
	void onBackendConnected() {

	}
}
