/*
 * Passes each focus change, meaning the view and whether it gained focus, to the bound folder
 * view's redrawView.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class FocusChangeForwarder3 implements View.OnFocusChangeListener {
    public final FolderView2 target;

    public FocusChangeForwarder3(FolderView2 target) {
        this.target = target;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        target.redrawView(view, focused);
    }
}
