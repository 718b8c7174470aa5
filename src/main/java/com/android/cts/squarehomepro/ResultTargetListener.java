package com.android.cts.squarehomepro;

/**
 * Stores the chosen item as the tile view's long-click target.
 */
public final class ResultTargetListener implements LaunchTargetHelper.TargetCallback {
    public final TileItemView owner;

    public ResultTargetListener(TileItemView tileItemView) {
        owner = tileItemView;
    }

    @Override
    public final void onResult(BaseItem baseItem) {
        owner.setLongClickTarget(baseItem);
    }
}
