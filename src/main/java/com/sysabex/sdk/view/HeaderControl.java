package com.sysabex.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysabex.sdk.view.value.StringProvider;

/**
 * The header of the SDK's screens: the back button (id 38, which SysabexScreen wires to finish)
 * and the screen's title, which setAlternativeLogoByButton replaces by a button.
 */
public class HeaderControl extends LinearLayout {
	public static final int BACK_BUTTON_ID = 38;

	private final TextView _title;
	private final Button _alternativeButton;

	public HeaderControl(Context context, String title) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.rgb(0x37, 0x47, 0x4F));

		Button back = new Button(context);
		back.setId(BACK_BUTTON_ID);
		back.setText(StringProvider.back());
		addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		_title = new TextView(context);
		_title.setText(title);
		_title.setTextColor(Color.WHITE);
		_title.setTextSize(18);
		_title.setGravity(Gravity.CENTER);
		addView(_title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		_alternativeButton = new Button(context);
		_alternativeButton.setVisibility(GONE);
		addView(_alternativeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Shows a button with text in place of the title; listener gets its clicks.
	 */
	public void setAlternativeLogoByButton(OnClickListener listener, String text) {
		_alternativeButton.setText(text);
		_alternativeButton.setOnClickListener(listener);
		_alternativeButton.setVisibility(VISIBLE);
		_title.setText("");
	}
}
