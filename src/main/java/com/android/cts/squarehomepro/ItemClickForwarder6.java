/*
 * List item click listener that forwards each click to BaseTile.handleResizeChoice, passing the
 * options, WorkspaceHost, mode and position fixed at construction ahead of the adapter view,
 * clicked view, clicked position and row id.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

/** Functional interface forwarder for void AdapterView.OnItemClickListener.onItemClick(AdapterView, View, int, long). */
public final class ItemClickForwarder6 implements AdapterView.OnItemClickListener {
    public final BaseTile launcher;
    public final Integer[] options;
    public final WorkspaceHost listener;
    public final int mode;
    /**
     * Set at construction and separate from the clicked itemPosition passed to onItemClick.
     */
    public final int position;

    public ItemClickForwarder6(final BaseTile launcher, final Integer[] options, final WorkspaceHost listener, final int mode, final int position) {
        this.launcher = launcher;
        this.options = options;
        this.listener = listener;
        this.mode = mode;
        this.position = position;
    }

    @Override
    public final void onItemClick(final AdapterView parent, final View view, final int itemPosition, final long id) {
        this.launcher.handleResizeChoice(this.options, this.listener, this.mode, this.position, parent, view, itemPosition, id);
    }
}
