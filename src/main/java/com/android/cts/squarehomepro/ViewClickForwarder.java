/*
 * Click listener that forwards each click, with the clicked view, to the drawer view's
 * showMainMenuEvent.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class ViewClickForwarder implements View.OnClickListener {
    public final AppDrawerView target;

    public ViewClickForwarder(AppDrawerView target) {
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        this.target.showMainMenuEvent(v);
    }
}
