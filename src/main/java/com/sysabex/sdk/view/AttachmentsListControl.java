package com.sysabex.sdk.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.sysabex.sdk.tools.DeviceSize;
import com.sysabex.sdk.view.adapters.AttachmentAdapter;
import com.sysabex.sdk.view.value.StringProvider;

/**
 * The attachments viewer's layout: the header (back button 38 and the alternative button), the
 * attachments side by side in a horizontal scroll with one page per device width (a released
 * scroll settles on the nearest page), and Edit and Delete buttons below.
 */
public class AttachmentsListControl extends LinearLayout {
	private final HeaderControl _header;
	private final HorizontalScrollView _scroll;
	private final LinearLayout _pages;
	private final Button _edit;
	private final Button _delete;
	private AttachmentAdapter _adapter;

	private final DataSetObserver _observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillPages();
		}
	};

	public AttachmentsListControl(Context context, OnClickListener editListener, OnClickListener deleteListener) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.BLACK);

		_header = new HeaderControl(context, StringProvider.attachmentsTitle());
		addView(_header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		_scroll = new HorizontalScrollView(context);
		_scroll.setHorizontalScrollBarEnabled(false);
		_pages = new LinearLayout(context);
		_pages.setOrientation(HORIZONTAL);
		_scroll.addView(_pages, new HorizontalScrollView.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT));
		_scroll.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					_scroll.post(new Runnable() {
						@Override
						public void run() {
							_scroll.smoothScrollTo(getCurrentIndex() * pageWidth(), 0);
						}
					});
				}
				return false;
			}
		});
		addView(_scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(HORIZONTAL);
		_edit = new Button(context);
		_edit.setText(StringProvider.edit());
		_edit.setOnClickListener(editListener);
		buttons.addView(_edit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		_delete = new Button(context);
		_delete.setText(StringProvider.delete());
		_delete.setOnClickListener(deleteListener);
		buttons.addView(_delete, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public HeaderControl getHeaderControl() {
		return _header;
	}

	public void setAttachmentAdapter(AttachmentAdapter adapter) {
		if (_adapter != null)
			_adapter.unregisterDataSetObserver(_observer);
		_adapter = adapter;
		_adapter.registerDataSetObserver(_observer);
		fillPages();
	}

	/**
	 * Rebuilds the pages from the adapter; after runs once the control has been laid out again.
	 */
	public void refreshView(Runnable after) {
		fillPages();
		post(after);
	}

	/**
	 * The width of the row of pages.
	 */
	public void setWidth(int width) {
		_pages.getLayoutParams().width = width;
		_pages.requestLayout();
	}

	/**
	 * Scrolls to x, after the pending layout so that a new width is in place.
	 */
	public void scrollTo(final int x) {
		_scroll.post(new Runnable() {
			@Override
			public void run() {
				_scroll.scrollTo(x, 0);
			}
		});
	}

	/**
	 * The page nearest to the scroll position, 0 when there are no pages.
	 */
	public int getCurrentIndex() {
		int count = _pages.getChildCount();
		int index = Math.round(_scroll.getScrollX() / (float) pageWidth());
		return Math.max(0, Math.min(index, count - 1));
	}

	private int pageWidth() {
		return Math.max(1, DeviceSize.get(getContext()).x);
	}

	/**
	 * Edit and Delete are disabled while there is nothing to show.
	 */
	private void fillPages() {
		_pages.removeAllViews();
		int count = _adapter != null ? _adapter.getCount() : 0;
		for (int i = 0; i < count; i++) {
			View page = _adapter.getView(i, null, _pages);
			_pages.addView(page, new LayoutParams(pageWidth(), LayoutParams.MATCH_PARENT));
		}
		_edit.setEnabled(count > 0);
		_delete.setEnabled(count > 0);
	}
}
