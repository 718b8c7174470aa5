/*
 * Stateless touch listener, shared through one instance, that delegates every touch to
 * HeaderSelector.handleTouch. Its return value decides whether the event counts as consumed.
 */
package com.android.cts.squarehomepro;

import android.view.MotionEvent;
import android.view.View;

public final class MotionTouchListener implements View.OnTouchListener {

    public static final MotionTouchListener INSTANCE;
    private MotionTouchListener() {

    }

    static {
        INSTANCE = new MotionTouchListener();
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return HeaderSelector.handleTouch(view, event);
    }
}
