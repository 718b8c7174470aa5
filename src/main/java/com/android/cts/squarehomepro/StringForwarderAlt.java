/*
 * A path callback that stores the picked path as the flashlight tile's off-state icon, mirroring
 * StringForwarder for the on state.
 */
package com.android.cts.squarehomepro;

public final class StringForwarderAlt implements MainActivity.PathCallback {
    public final FlashlightTile flashlightTile;

    public StringForwarderAlt(FlashlightTile flashlightTile) {
        this.flashlightTile = flashlightTile;
    }

    @Override
    public final void onPathPicked(String str) {
        this.flashlightTile.setOffIcon(str);
    }
}
