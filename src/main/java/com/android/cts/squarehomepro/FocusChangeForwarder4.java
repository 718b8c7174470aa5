/*
 * Focus listener that hands each focus change, with the view and its new state, to
 * CloudSyncHelper.handleFocusChange.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class FocusChangeForwarder4 implements View.OnFocusChangeListener {
    public final CloudSyncHelper owner;

    public FocusChangeForwarder4(final CloudSyncHelper owner) {
        this.owner = owner;
    }

    @Override
    public final void onFocusChange(final View view, boolean b) {
        this.owner.handleFocusChange(view, b);
    }
}
