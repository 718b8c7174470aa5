package com.android.cts.squarehomepro;

import android.view.View;

/**
 * Forwards every focus change, with its view and new state, to the owner's onSearchFocusChange.
 */
public final class FocusChangeForwarder2 implements View.OnFocusChangeListener {
    public final SearchBarView owner;

    public FocusChangeForwarder2(SearchBarView owner) {
        this.owner = owner;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        owner.onSearchFocusChange(view, z);
    }
}
