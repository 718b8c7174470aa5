/*
 * A path callback that sets the picked path as the flashlight tile's on-state icon, while
 * StringForwarderAlt sets the off-state one.
 */
package com.android.cts.squarehomepro;

public final class StringForwarder implements MainActivity.PathCallback {
    public final FlashlightTile flashlightTile;

    public StringForwarder(FlashlightTile flashlightTile) {
        this.flashlightTile = flashlightTile;
    }

    @Override
    public final void onPathPicked(String str) {
        this.flashlightTile.setOnIcon(str);
    }
}
