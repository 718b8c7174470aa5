/*
 * Click listener that forwards the clicked view to the overlay's onPageButtonTap; the owner is
 * fixed at construction.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class ViewClickListener implements View.OnClickListener {
    public final PageManagerOverlay owner;

    public ViewClickListener(PageManagerOverlay owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.onPageButtonTap(view);
    }
}
