/*
 * Path callback that writes each picked path string into the owning TileGroup through
 * setFullImagePathText.
 */
package com.android.cts.squarehomepro;

public final class StringCallbackAdapter2 implements MainActivity.PathCallback  {
    public final TileGroup owner;

    public StringCallbackAdapter2(final TileGroup owner) {
        this.owner = owner;
    }

    @Override
    public final void onPathPicked(final String text) {
        this.owner.setFullImagePathText(text);
    }
}
