/*
 * Inflates the about_us layout and closes the screen when its back button is tapped, with the
 * activity itself acting as the button's click listener.
 */
package com.minozo.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.minozo.R;

/**
 * The About screen opened from Settings; its back button returns to Settings.
 */
public class AboutUs extends Activity implements View.OnClickListener {

	ImageButton btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		// This lookup must come after setContentView; before it, findViewById finds no view and
		// the next line would throw.
		btnBack = (ImageButton) findViewById(R.id.about_us_btn_back);
		btnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back button's id is acted on, so clicks from any other view that gets this
		// listener do nothing.
		if (v.getId() == R.id.about_us_btn_back) {
			finish();
		}
	}
}
