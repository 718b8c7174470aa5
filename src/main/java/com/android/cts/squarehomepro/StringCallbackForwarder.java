package com.android.cts.squarehomepro;

/**
 * Path callback that stores the picked path as the tile's full image path.
 */
public final class StringCallbackForwarder implements MainActivity.PathCallback {
    public final AppTile tileItemView;

    public StringCallbackForwarder(AppTile tileItemView) {
        this.tileItemView = tileItemView;
    }

    @Override
    public final void onPathPicked(String str) {
        this.tileItemView.setFullImagePath(str);
    }
}
