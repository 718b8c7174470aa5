/*
 * View click listener that passes the clicked view to the owner's onPraiseClick; each instance is
 * bound to one owner at construction.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class MainClickListener implements View.OnClickListener {
    public final MainActivity.PraiseDialog owner;

    public MainClickListener(MainActivity.PraiseDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.onPraiseClick(view);
    }
}
