/*
 * Adapts a LaunchTargetHelper.StringCallback result to ActionTile.applyTapTarget, passing the
 * received string unchanged to the tile given at construction.
 */
package com.android.cts.squarehomepro;

public final class StringValueListener implements com.android.cts.squarehomepro.LaunchTargetHelper.StringCallback {
    public final com.android.cts.squarehomepro.ActionTile target;

    public StringValueListener(com.android.cts.squarehomepro.ActionTile target) {
        super();
        this.target = target;
    }

    @Override
    public final void onResult(String value) {
        this.target.applyTapTarget(value);
    }

}
