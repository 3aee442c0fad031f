package com.sysabex.sdk.view;

import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysabex.sdk.view.value.StringProvider;

/**
 * The floating slider at the right edge of the top window: part A opens the SDK, part B takes a
 * screenshot. It can be dragged up and down. Its colour shows the SDK's state: 0 waiting for
 * authorization (grey), 1 authorized (green), 2 refused (red).
 */
public class Label extends LinearLayout {
	private static final int[] STATE_COLORS = { Color.GRAY, Color.rgb(0x2E, 0x7D, 0x32), Color.rgb(0xC6, 0x28, 0x28) };

	private IListener _listener;
	private final TextView _openPart;
	private final TextView _screenshotPart;
	private final int _touchSlop;
	private float _downY;
	private float _downTranslation;
	private boolean _isDragging;

	/**
	 * parent is the decor view (a FrameLayout) the label goes into; the label sets its own layout
	 * parameters, so the parent's addView(label) keeps them.
	 */
	public Label(ViewGroup parent) {
		super(parent.getContext());
		setOrientation(VERTICAL);
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		_touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		_openPart = addPart(StringProvider.labelOpen(), new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_listener != null)
					_listener.onOpenClick();
			}
		});
		_screenshotPart = addPart(StringProvider.labelScreenshot(), new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_listener != null)
					_listener.onScreenshotClick();
			}
		});
	}

	private TextView addPart(String text, OnClickListener listener) {
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		TextView part = new TextView(getContext());
		part.setText(text);
		part.setTextColor(Color.WHITE);
		part.setPadding(padding, padding, padding, padding);
		part.setOnClickListener(listener);
		addView(part);
		return part;
	}

	public void setListener(IListener listener) {
		_listener = listener;
	}

	public void setState(int state) {
		int color = state >= 0 && state < STATE_COLORS.length ? STATE_COLORS[state] : STATE_COLORS[0];
		_openPart.setBackgroundColor(color);
		_screenshotPart.setBackgroundColor(Color.argb(0xCC, Color.red(color), Color.green(color), Color.blue(color)));
	}

	/**
	 * A vertical move past the touch slop becomes a drag, and the parts get no click.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_downY = event.getRawY();
			_downTranslation = getTranslationY();
			_isDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			_isDragging = Math.abs(event.getRawY() - _downY) > _touchSlop;
			break;
		}
		return _isDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_downY = event.getRawY();
			_downTranslation = getTranslationY();
			return true;
		case MotionEvent.ACTION_MOVE:
			float limit = (((View) getParent()).getHeight() - getHeight()) / 2f;
			float translation = _downTranslation + event.getRawY() - _downY;
			setTranslationY(Math.max(-limit, Math.min(limit, translation)));
			return true;
		}
		return super.onTouchEvent(event);
	}

	public interface IListener {
		void onOpenClick();

		void onScreenshotClick();
	}
}
