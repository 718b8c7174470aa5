/*
 * Key listener that passes each key event from its view to the drawer screen's search key handling
 * and returns that result.
 */
package com.android.cts.squarehomepro;

import android.view.KeyEvent;
import android.view.View;

public final class KeyForwarder2 implements View.OnKeyListener {
    public final AppDrawerView screen;

    public KeyForwarder2(AppDrawerView screen) {
        this.screen = screen;
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        return screen.onSearchKeyEvent(view, i, keyEvent);
    }
}
