package com.android.cts.squarehomepro;

import android.view.View;

/**
 * Sends clicks on the attached view to the overlay's onNextPageButtonClick.
 */
public final class ForwardClickListener implements View.OnClickListener {
    public final PageManagerOverlay handler;

    public ForwardClickListener(PageManagerOverlay overlay) {
        this.handler = overlay;
    }

    @Override
    public final void onClick(View view) {
        this.handler.onNextPageButtonClick(view);
    }
}
