/*
 * Lets the user drag the popup window up and down. Touch down records the finger's start and the
 * popup's clamped offset, and each move shifts the window's y by the finger's travel. Release
 * saves the final y through PopupPrefs. A touch also pauses the monitor's auto-close by zeroing
 * lastActiveTime, and release restarts it.
 */
package com.cylavo.dialer.plugin.geocoder;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

class DragTouchListener implements View.OnTouchListener {
    final StateMonitor service;
    private final View view;
    private final WindowManager.LayoutParams params;
    private final WindowManager windowManager;
    boolean dragging;
    float downY;
    int startOffset;
    Rect visibleFrame;

    DragTouchListener(StateMonitor service, View view,
                      WindowManager.LayoutParams params, WindowManager windowManager) {
        this.service = service;
        this.view = view;
        this.params = params;
        this.windowManager = windowManager;
        dragging = false;
        visibleFrame = new Rect();
    }

    /**
     * Keeps y between 0 and the visible frame height minus the view height; e.g. a 1800 px frame
     * and a 200 px view allow 0 to 1600. It relies on visibleFrame having been filled in on touch
     * down.
     */
    int clampY(int y) {
        if (y < 0) {
            y = 0;
        } else {
            int maxY = visibleFrame.height() - view.getHeight();
            if (y > maxY) {
                y = maxY;
            }
        }
        return y;
    }

    void moveView(MotionEvent event) {
        // The new y is the start offset plus the raw vertical travel; e.g. offset 300, down at
        // 500, finger now at 650 gives 450.
        int y = Math.round(event.getRawY() + startOffset - downY);
        y = clampY(y);
        params.y = y;
        windowManager.updateViewLayout(view, params);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (action == MotionEvent.ACTION_DOWN) {
            // A zero time keeps TimeoutChecker polling, so the popup cannot close in the middle of
            // a drag.
            service.lastActiveTime = 0;
            v.getWindowVisibleDisplayFrame(visibleFrame);
            downY = event.getRawY();
            // Clamping the stored start position keeps a value outside the current frame from
            // making the first move jump.
            startOffset = clampY(params.y);
            dragging = true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (dragging) {
                moveView(event);
            }
        } else if (action == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            service.lastActiveTime = System.currentTimeMillis();
            if (dragging) {
                service.prefs.savePopY(params.y);
                dragging = false;
            }
        }
        // Consuming every event, including down, keeps the later move and up events coming to this
        // listener.
        return true;
    }
}
