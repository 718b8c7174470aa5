/*
 * Adapts CommonUtils.TextResultListener to a FlashlightTile. The returned text becomes the tile's
 * label through setLabel.
 */
package com.android.cts.squarehomepro;

public final class StringCallbackAdapter3 implements CommonUtils.TextResultListener {
    public final FlashlightTile target;

    public StringCallbackAdapter3(FlashlightTile flashlightTile) {
        this.target = flashlightTile;
    }

    @Override
    public void onResult(String content) {
        this.target.setLabel(content);
    }
}
