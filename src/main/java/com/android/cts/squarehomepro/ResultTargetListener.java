/*
 * Target callback that stores each returned PanelItem as the owning AppTile's long-click target
 * through setLongClickTarget.
 */
package com.android.cts.squarehomepro;

public final class ResultTargetListener implements LaunchTargetHelper.TargetCallback {
    public final AppTile owner;

    public ResultTargetListener(AppTile tileItemView) {
        owner = tileItemView;
    }

    @Override
    public final void onResult(PanelItem baseItem) {
        owner.setLongClickTarget(baseItem);
    }
}
