/*
 * Menu style that never reports itself active, always reports ready, and leaves onStart, onStop
 * and draw as no-ops, so nothing is drawn over the content.
 */
package com.android.cts.squarehomepro;

import android.graphics.Canvas;
import android.view.View;

class BlankOverlay extends MenuStyle {
    @Override
    boolean isActive() {
        return false;
    }

    @Override
    boolean isReady() {
        return true;
    }

    @Override
    void draw(Canvas canvas, View content) {
    }

    @Override
    void onStart() {
    }

    @Override
    void onStop() {
    }
}
