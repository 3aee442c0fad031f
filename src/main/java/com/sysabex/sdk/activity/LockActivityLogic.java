/*
 * Builds its layout in code: a white, centred column with the message text above a close button
 * that ends the app. Its padding of 24 dp is turned into pixels with the screen density.
 */
package com.sysabex.sdk.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysabex.sdk.SysabexScreen;
import com.sysabex.sdk.view.value.StringProvider;

/**
 * The lock screen: the server's message (the "com.sysabex.lib.Message" extra) and a button that
 * closes the app. Back does not leave it, and it has no back button 38.
 */
public class LockActivityLogic extends ActivityLogic {

	protected LockActivityLogic(SysabexScreen activity) {
		super(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		String message = _activity.getIntent().getStringExtra("com.sysabex.lib.Message");
		// An empty message counts as missing, so the screen never shows blank text.
		if (message == null || message.length() == 0)
			message = StringProvider.appLocked();

		// For example, at density 2.0 the padding is 48 px on each side.
		int padding = (int) (24 * _activity.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(_activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setPadding(padding, padding, padding, padding);
		root.setBackgroundColor(Color.WHITE);

		TextView text = new TextView(_activity);
		text.setText(message);
		text.setTextColor(Color.BLACK);
		text.setTextSize(18);
		text.setGravity(Gravity.CENTER);
		root.addView(text);

		Button close = new Button(_activity);
		close.setText(StringProvider.closeApp());
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// terminateApp is inherited from ActivityLogic.
				terminateApp();
			}
		});
		root.addView(close);

		_activity.setContentView(root);
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
