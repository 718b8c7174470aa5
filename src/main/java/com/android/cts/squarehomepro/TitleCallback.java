/*
 * Sends the path chosen in a path picker to the TileGroup, which sets it as its icon path text.
 */
package com.android.cts.squarehomepro;

public final class TitleCallback implements MainActivity.PathCallback {
    public final TileGroup pane;

    public TitleCallback(final TileGroup pane) {
        this.pane = pane;
    }

    @Override
    public final void onPathPicked(final String str) {
        pane.setIconPathText(str);
    }
}
