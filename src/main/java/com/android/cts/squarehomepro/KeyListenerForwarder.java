/*
 * Key listener that routes every key event on the view it is attached to through
 * AppDrawerView.onBtnKeyEvent and returns its result, so true marks the event as consumed.
 */
package com.android.cts.squarehomepro;

import android.view.KeyEvent;
import android.view.View;

/** Functional interface forwarder for boolean View.OnKeyListener.onKey(View, int, KeyEvent). */
public final class KeyListenerForwarder implements View.OnKeyListener {
    public final AppDrawerView screen;

    public KeyListenerForwarder(final AppDrawerView screen) {
        this.screen = screen;
    }

    @Override
    public final boolean onKey(final View view, final int keyCode, final KeyEvent event) {
        return this.screen.onBtnKeyEvent(view, keyCode, event);
    }
}
