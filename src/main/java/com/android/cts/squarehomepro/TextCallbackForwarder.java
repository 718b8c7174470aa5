/*
 * String callback that passes each result value to setTapActionText on the stored TileGroup.
 */
package com.android.cts.squarehomepro;

public final class TextCallbackForwarder implements LaunchTargetHelper.StringCallback {
    public final TileGroup host;

    public TextCallbackForwarder(TileGroup host) {
        this.host = host;
    }

    @Override
    public final void onResult(String value) {
        host.setTapActionText(value);
    }
}
