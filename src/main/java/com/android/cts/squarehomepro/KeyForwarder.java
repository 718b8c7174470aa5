/*
 * View key listener that delegates to PageManagerOverlay.onPageKeyEvent and returns its result, so
 * the overlay decides whether the key event is consumed.
 */
package com.android.cts.squarehomepro;

import android.view.KeyEvent;
import android.view.View;

public final class KeyForwarder implements View.OnKeyListener {
    public final PageManagerOverlay overlay;

    public KeyForwarder(PageManagerOverlay pageManagerOverlay) {
        this.overlay = pageManagerOverlay;
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        return this.overlay.onPageKeyEvent(view, i, keyEvent);
    }
}
