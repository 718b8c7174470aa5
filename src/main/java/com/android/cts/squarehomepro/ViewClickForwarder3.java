/*
 * Click listener that hands each click, with the clicked view, to handleTileClick on the BaseTile
 * captured at construction.
 */
package com.android.cts.squarehomepro;

import android.view.View;

/** Functional interface forwarder for void View.OnClickListener.onClick(View). */
public final class ViewClickForwarder3 implements View.OnClickListener {
    public final BaseTile launcher;

    public ViewClickForwarder3(final BaseTile launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void onClick(final View view) {
        this.launcher.handleTileClick(view);
    }
}
