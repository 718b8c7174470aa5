/*
 * Shared stateless touch listener: each touch goes to HiddenGroupsView.consumeTouch, whose return
 * value decides whether the event counts as consumed.
 */
package com.android.cts.squarehomepro;

import android.view.MotionEvent;
import android.view.View;

public final class ForwardingTouchListener implements View.OnTouchListener {
    public static final ForwardingTouchListener INSTANCE = new ForwardingTouchListener();

    private ForwardingTouchListener() {}

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return HiddenGroupsView.consumeTouch(view, motionEvent);
    }
}
