// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh.library): a FrameLayout that
// starts its listener's refresh when pulled down (by a quarter of its height, at most 100dp) while its
// pullable children are at their top, shows a progress bar along its top while refreshing, and stops
// showing it on setRefreshComplete().
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

	private OnRefreshListener listener;
	private boolean allChildrenArePullable;
	private boolean refreshing;
	private boolean tracking;
	private float downY;
	private ProgressBar indicator;

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	void setUp(OnRefreshListener listener, boolean allChildrenArePullable) {
		this.listener = listener;
		this.allChildrenArePullable = allChildrenArePullable;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void setRefreshComplete() {
		refreshing = false;
		if (indicator != null) {
			indicator.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			tracking = canPull();
			return false;
		case MotionEvent.ACTION_MOVE:
			float pulled = event.getY() - downY;
			if (tracking && pulled > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				// From here on the pull is this layout's, not a child's.
				if (pulled > threshold()) {
					startRefresh();
				}
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			tracking = canPull();
			return tracking;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (tracking && event.getY() - downY > threshold()) {
				startRefresh();
			}
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				tracking = false;
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			return true;
		default:
			return tracking;
		}
	}

	private float threshold() {
		float limit = 100 * getResources().getDisplayMetrics().density;
		return getHeight() > 0 ? Math.min(getHeight() / 4f, limit) : limit;
	}

	/** A pull may start when there is a listener, no refresh is running and no pullable child can scroll up. */
	private boolean canPull() {
		if (listener == null || refreshing || !allChildrenArePullable) {
			return false;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != indicator && child.canScrollVertically(-1)) {
				return false;
			}
		}
		return true;
	}

	private void startRefresh() {
		tracking = false;
		if (refreshing) {
			return;
		}
		refreshing = true;
		if (indicator == null) {
			indicator = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
			indicator.setIndeterminate(true);
			addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
		}
		indicator.setVisibility(View.VISIBLE);
		indicator.bringToFront();
		listener.onRefreshStarted(this);
	}
}
