/*
 * A click listener that forwards every click, with the clicked view, to the overlay's main-menu
 * click handler.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class ClickDelegate implements View.OnClickListener {
    public final PageManagerOverlay overlay;

    public ClickDelegate(PageManagerOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public final void onClick(View view) {
        this.overlay.onMainMenuClick(view);
    }
}
