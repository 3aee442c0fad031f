/*
 * Keeps a floating Label attached to the topmost window decor view, re-checked every 500 ms by a
 * Timer whose task posts setLabel to the Handler's thread. Each pass first hides every view with
 * the fixed id in all decor views. It then hides, shows or creates the label in the last decor
 * view, depending on the lock flag, the toast and screenshot state in Sysabex, and the stored
 * label state. Label clicks come back through Label.IListener: open goes to the registered
 * listener, and screenshot goes to Sysabex.
 */
package com.sysabex.sdk;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.sysabex.sdk.utility.ViewHelper;
import com.sysabex.sdk.view.Label;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

final class ViewInjector implements Label.IListener {

    private IUbertesterListener _listener;

    private boolean _isLocked;

    private ViewGroup _labelParent;
    private Label _label;
    /**
     * Fixed id used to find an existing label in any decor view, so each parent gets at most one
     * added.
     */
    final int _sliderId = 10304;

    private Timer _timer;
    private int _labelState = 0;
    /**
     * Bound to the looper of the constructing thread; timer ticks hop back through it because
     * views may only be touched there.
     */
    private Handler _handler = new Handler();

    private ViewHelper _viewHelper = new ViewHelper();

    public ViewInjector() {
        startTimer(500, 500);
    }

    public void setListener(IUbertesterListener listener) {
        _listener = listener;
    }

    public Label getLabel() {
        return _label;
    }


    /**
     * The TimerTask runs on the timer's own thread and only posts setLabel, keeping all view work
     * on the Handler's thread.
     */
    public void startTimer(final long delay, final long period) {
        _timer = new Timer();
        _timer.schedule(new TimerTask() {
            public void run() {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setLabel();
                    }
                });
            }
        }, delay, period);
    }

    public void setIsLocked(boolean isLocked) {
        _isLocked = isLocked;
    }

    public void terminate() {
        // Acts only once a label has been found or created; it then also stops the timer.
        if (_label != null) {
            _labelParent.removeView(_label);
            _timer.cancel();
            _timer = null;
        }
    }

    private void setLabel() {
        View[] views = _viewHelper.getWindowDecorViews();
        if (views == null || views.length == 0)
            return;

        ArrayList<View> decorViews = new ArrayList<View>();
        int i;
        for (i = 0; i < views.length; i++)
            if (views[i] instanceof ViewGroup)
                decorViews.add(views[i]);

        if (decorViews.size() == 0)
            return;

        _labelParent = (ViewGroup) decorViews.get(decorViews.size() - 1);

        // Hiding every copy first means labels left in lower windows stay hidden, and only the one
        // in the topmost window can reappear below.
        for (i = 0; i < decorViews.size(); i++) {
            View label = decorViews.get(i).findViewById(_sliderId);
            if (label != null)
                label.setVisibility(View.GONE);
        }

        // With a toast showing, the lock set, or the timer already cancelled, the pass ends with
        // every label hidden.
        if (Sysabex.hasToast() || _isLocked || _timer == null)
            return;

        // Reuses the label already in this parent rather than adding a second one.
        _label = (Label) _labelParent.findViewById(_sliderId);
        if (_label != null) {
            if (Sysabex.isLibraryActiveNow() || Sysabex.isTakeScreenshotNow())
                _label.setVisibility(View.GONE);
            else {
                _label.setVisibility(View.VISIBLE);
                _label.setState(_labelState);
            }
            return;
        }

        _label = new Label(_labelParent);
        _label.setListener(this);
        _label.setId(_sliderId);
        _label.setState(_labelState);
        _labelParent.addView(_label);
    }

    /**
     * Stored only; it takes effect on the next timer tick when the label is visible, or when a new
     * label is created.
     */
    public void setLabelState(int state) {
        _labelState = state;
    }

    @Override
    public void onOpenClick() {
        if (_listener != null)
            _listener.onOpen();
    }

    @Override
    public void onScreenshotClick() {
        Sysabex.takeScreenshot();
    }

    public void dispose() {
        try {
            // Clearing _timer before the final pass makes setLabel hide all labels and stop at the
            // _timer == null check. Any exception, such as when the timer is already null, is
            // ignored.
            _timer.cancel();
            _timer = null;
            setLabel();
        } catch (Exception e) {
        }
    }
}
