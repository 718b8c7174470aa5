/*
 * String callback that applies each received result as the long-click target of the captured
 * ActionTile.
 */
package com.android.cts.squarehomepro;

public final class TextForwarder implements LaunchTargetHelper.StringCallback {
    public final ActionTile at;

    public TextForwarder(ActionTile at) {
        this.at = at;
    }

    @Override
    public final void onResult(String result) {
        this.at.applyLongClickTarget(result);
    }
}
