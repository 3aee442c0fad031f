/*
 * Forwards each Window.Callback call unchanged to the callback it wraps and returns that
 * callback's answer, so installing it changes no behaviour by itself. Keys, touches, menus,
 * panels, action modes, focus and attach events all still reach the wrapped callback, normally the
 * activity. The class keeps no state beyond that one reference. A window holds only one callback,
 * so the wrapped one has to be the window's previous callback, or the activity would stop getting
 * its own events while the wrapper is set.
 */
package com.sysabex.sdk;

import android.app.Activity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

/**
 * Window callback that UTActivityLifecycle sets on a host activity's window while it is resumed.
 * Every call is passed on to the activity's own callback, which it wraps.
 */
class UTCallBack implements Window.Callback {

	/**
	 * The window's previous callback; every method calls it, so it must not be null or each
	 * forwarded call would throw a NullPointerException.
	 */
	private final Window.Callback _callback;

	/**
	 * The activity is the one whose window this wraps; passing calls on needs only its callback.
	 */
	public UTCallBack(Activity activity, Window.Callback callback) {
		_callback = callback;
	}

	/**
	 * The wrapped result goes back to the window as is: true tells it the key was consumed, and
	 * false lets it fall through to default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return _callback.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return _callback.dispatchKeyShortcutEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Whether a touch is handled is decided only by the wrapped callback and the view
		// hierarchy behind it.
		return _callback.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		return _callback.dispatchTrackballEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return _callback.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return _callback.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public View onCreatePanelView(int featureId) {
		// A null view from the wrapped callback lets the window build the panel's default view.
		return _callback.onCreatePanelView(featureId);
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		// The panel is shown only when this returns true, so menus appear exactly as they would
		// without the wrapper.
		return _callback.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return _callback.onPreparePanel(featureId, view, menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return _callback.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return _callback.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		_callback.onWindowAttributesChanged(attrs);
	}

	@Override
	public void onContentChanged() {
		_callback.onContentChanged();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		_callback.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onAttachedToWindow() {
		_callback.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		_callback.onDetachedFromWindow();
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		_callback.onPanelClosed(featureId, menu);
	}

	@Override
	public boolean onSearchRequested() {
		return _callback.onSearchRequested();
	}

	/**
	 * This overload exists from API 23 on; older systems call only the no-argument one above.
	 */
	@Override
	public boolean onSearchRequested(SearchEvent searchEvent) {
		return _callback.onSearchRequested(searchEvent);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		return _callback.onWindowStartingActionMode(callback);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		// The typed action mode variant is also called only from API 23 on.
		return _callback.onWindowStartingActionMode(callback, type);
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		_callback.onActionModeStarted(mode);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		_callback.onActionModeFinished(mode);
	}

	@Override
	public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
		// The wrapped callback adds its shortcut groups to data in place; nothing is returned.
		_callback.onProvideKeyboardShortcuts(data, menu, deviceId);
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
		// Pointer capture callbacks come only from API 26 on.
		_callback.onPointerCaptureChanged(hasCapture);
	}
}
